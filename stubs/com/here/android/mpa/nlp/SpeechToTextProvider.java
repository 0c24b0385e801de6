/*
 * Stand-in for the map SDK's SpeechToTextProvider: the host's speech recognizer, which the voice
 * commands start and stop around their spoken replies.
 */
package com.here.android.mpa.nlp;

import android.content.Context;

public interface SpeechToTextProvider {

    void start();

    void stop();

    void pause();

    void resume(Context context);

    boolean isListening();
}
