/*
 * Wraps a TextToSpeech engine: speak stores text in pendingText and, once the engine is ready,
 * queues it period-separated piece by piece, counting queued utterances in pendingCount. Progress
 * callbacks lower the count and pass hasPendingUtterances() to listeners so observers learn when
 * speech starts and finishes. pendingText, speechEnabled and speechRate are static and thus shared
 * by every instance; instance state is guarded by the instance monitor. Text given before init
 * completes is spoken from onInit.
 */
package com.nokia.maps.nlp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.nokia.maps.ChangeNotifier;
import com.nokia.maps.Log2;

import java.util.HashMap;
import java.util.Locale;

public class SpeechSynthesizer 
{
    public ChangeNotifier listeners = new ChangeNotifier();

    private static volatile String pendingText = null; 
    private static volatile boolean speechEnabled = true;    
    private static volatile float  speechRate = (float) Settings.s_normalSpeechRate;   
    private TextToSpeech tts = null; 
    private String enginePackage = "com.google.android.tts"; 
    private IntentHandler callback = null;
    /**
     * Utterances queued but not yet reported done or failed; decrements stop at zero.
     */
    private int pendingCount = 0;

    SpeechSynthesizer(Context context, IntentHandler callback)
    {
        this.callback = callback;
        initTts(context);
    }

    private final TextToSpeech.OnInitListener initListener = new TextToSpeech.OnInitListener() {

        @Override
        public void onInit(int result) 
        {
            synchronized (SpeechSynthesizer.this) 
            {
                // Language is set and pending text spoken only on a successful init; otherwise
                // pendingText stays set.
                if(result == TextToSpeech.SUCCESS && tts != null)
                {
                    tts.setLanguage(Locale.US);
                    speakPending();
                }
            } // synchronized
        } // onInit        
    };
    
    private synchronized void speakPending()
    {
        if(tts != null && speechEnabled && pendingText != null)
            {
                tts.setSpeechRate(speechRate);
                // Splits on literal periods: "Turn left. Go on." gives "Turn left" and " Go on",
                // each added with QUEUE_ADD so they play in order after anything queued; text
                // without a period is one utterance.
                String toSpeak[] = pendingText.split("\\.");
                for(String text : toSpeak) 
                {
                    HashMap<String,String> params = new HashMap<String,String>();
    
                    // The utterance id is the text itself, so identical pieces share an id.
                    params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, text);
                    if(tts.speak(text, TextToSpeech.QUEUE_ADD, params) == TextToSpeech.SUCCESS)
                        pendingCount++;
                }
            }
    }

    public void reset()
    {
        shutdown();
    }

    @SuppressLint("NewApi")
    private UtteranceProgressListener progressListener = new UtteranceProgressListener() {

        @Override
        public void onDone(String utteranceId) 
        {
            synchronized (SpeechSynthesizer.this) 
            {
                // Mark the last text has been spoken
                pendingText = null;
                
                // pendingText is cleared on the first finished utterance, so a later onInit after
                // restart does not repeat it.
                if(pendingCount > 0)
                    pendingCount--;
                
                Log2.debug("here_nlp", "TTS DONE. utteranceId : " + utteranceId + ":" +pendingCount);
                listeners.notifyListeners(null, hasPendingUtterances());
            } // synchronized            
        }

        @Override
        public void onError(String utteranceId) 
        {
            synchronized (SpeechSynthesizer.this) 
            {
                // Mark the last text has been spoken
                if(pendingCount > 0)
                    pendingCount--;
                pendingText = null;
                listeners.notifyListeners(null, hasPendingUtterances());
            } // synchronized            
        }

        @Override
        public void onStart(String utteranceId) 
        {
            synchronized (SpeechSynthesizer.this) 
            {
                listeners.notifyListeners(null, hasPendingUtterances());
            } // synchronized            
        }
    };    
    
    public synchronized void adjustSpeechRate(double speedDelta)
    {
        // Example: rate 1.0 with delta 0.25 becomes 1.25, then is clamped into the s_minSpeechRate
        // to s_maxSpeechRate range; the new rate takes effect at the next speakPending.
        speechRate += (float) speedDelta;
        if(speechRate < (float) Settings.s_minSpeechRate)
            speechRate = (float) Settings.s_minSpeechRate;
        else if(speechRate > (float) Settings.s_maxSpeechRate)
            speechRate = (float) Settings.s_maxSpeechRate;
    }
    
    public synchronized void setSpeechRate(float rate)
    {
        SpeechSynthesizer.speechRate = rate;
    }

    @SuppressLint("NewApi")
    public synchronized void initTts(Context context)
    {
        if(tts == null)
        {
            // Init is asynchronous and reported to initListener, which speaks whatever pendingText
            // holds by then.
            tts = new TextToSpeech(context, initListener, enginePackage);
            tts.setOnUtteranceProgressListener(progressListener);
        }
    }
    
    public void speak(String text)
    {
        if(speechEnabled && callback.getSpeechToTextProvider() != null)
            callback.getSpeechToTextProvider().stop();
        
        synchronized (SpeechSynthesizer.this) 
        {
            pendingText = text;
            // If the engine is not ready yet, speak does not succeed so pendingCount stays put,
            // and the text remains in pendingText for onInit.
            speakPending();
        }
    }
    
    public synchronized float getSpeechRate()
    {
        return speechRate;
    }
    
    /**
     * The new engine's onInit speaks any pendingText still set.
     */
    public void restart(Context context)
    {
        shutdown();
        initTts(context);
    }    
    
    public synchronized boolean hasPendingUtterances()
    {
        return pendingCount > 0;
    }
    
    public synchronized void stopSpeaking()
    {
        if (tts != null) 
        {
            // The count is reset and listeners told only when the engine is actually speaking;
            // otherwise pendingCount keeps its value.
            if(tts.isSpeaking())
            {
                tts.stop();
                pendingCount = 0;
                listeners.notifyListeners(null, hasPendingUtterances());
            }
        }
    }

    public synchronized void shutdown()
    {
        if(tts != null)
        {
            stopSpeaking();
            tts.shutdown();
            tts = null;
        }
    }
    
}
