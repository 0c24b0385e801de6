/*
 * Acts as the host app by hand: it builds the NLP engine on a fresh Map, subscribes to the
 * handler's speech output, sends one sys_time intention and checks that the spoken reply is the
 * current time string. The reply arrives through the main looper, so the test idles that looper
 * before reading the collected replies.
 */
package com.nokia.maps.nlp;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.here.android.mpa.mapping.Map;
import com.nokia.maps.ChangeNotifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The README's example: the host's part, done by hand. It builds the handler through the engine
 * stand-in, hands it one request and prints the reply.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VoiceCommandExample {

    @Test
    public void askTheTime() {
        NlpImpl engine = new NlpImpl(RuntimeEnvironment.getApplication(), new Map(), null, null);
        final List<String> replies = new ArrayList<String>();
        // Every text the handler speaks is recorded here.
        engine.getIntentHandler().getSpeechOutput().listeners.addListener(new ChangeNotifier.ChangeListener() {
            public boolean onChange(Object sender, Object text) {
                return replies.add((String) text);
            }
        });
        // The request is a list holding one intention as a JSON string; the second argument is
        // left null.
        engine.understand(new ArrayList<Object>(Arrays.asList("{\"function\":[\"sys_time\"]}")), null);
        // Runs the tasks posted to the main looper so that the spoken reply reaches the listener
        // before the assertion.
        ShadowLooper.idleMainLooper();
        System.out.println("Reply: " + replies);
        assertEquals(Arrays.asList(DeviceInfo.getCurrentTimeString()), replies);
    }
}
