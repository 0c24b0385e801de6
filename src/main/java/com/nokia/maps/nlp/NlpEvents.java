package com.nokia.maps.nlp;

import com.nokia.maps.ChangeNotifier;

/**
 * Events the host sends to the voice commands.
 */
class NlpEvents {
    /** A pair of texts to confirm: (sender, key, value), e.g. a sender's phone number and a message. */
    static final ChangeNotifier confirmAlias = new ChangeNotifier();
}
