package com.nokia.maps.nlp;

import java.util.ArrayList;

/**
 * The user's contacts as the voice commands know them.
 */
class Contacts {

    static class ContactEntry {
        final ArrayList<String> names = new ArrayList<String>();
        final ArrayList<String> phones = new ArrayList<String>();
    }
}
