/*
 * Shows text messages as centered toasts posted through TaskScheduler, optionally mirroring them
 * to the notifier the callback supplies while enabled. showToast posts the toast after delayMs and
 * reschedules one shared cancelToast at delayMs + lifeTimeMs, so a newer message moves the cancel
 * time of any toast still showing. Toast replacement and cancellation both synchronize on callback
 * so they do not interleave.
 */
package com.nokia.maps.nlp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import com.nokia.maps.ChangeNotifier;
import com.nokia.maps.Log2;
import com.nokia.maps.TaskScheduler;

public class ToastNotifier 
{
    ChangeNotifier listeners = new ChangeNotifier();
    private volatile IntentHandler callback = null;
    private volatile Toast toast = null;
    private Context context = null;
    private String lastText = null;
    private boolean enabled = false;
    /**
     * A single instance, so TaskScheduler.remove can drop the pending cancel before it is
     * rescheduled.
     */
    private final Runnable cancelToast = new Runnable() {
        
        @Override
        public void run() 
        {
            synchronized (callback) 
            {
                if(toast != null)
                    toast.cancel();
            }
        }
    };
 
    ToastNotifier(Context context, IntentHandler callback)
    {
        this.context = context;
        this.callback = callback;
    }
    
    private synchronized void showToast(final String text, 
                                        final boolean notify, 
                                        long delayMs, 
                                        final long lifeTimeMs)
    {
        TaskScheduler.postDelayed(new Runnable() {
            
            @Override
            public void run() 
            {
                synchronized (callback) 
                {
                    Log2.debug("here_nlp", "toast: " + text);
                    if(toast != null)
                        toast.cancel();
                    
                    // LENGTH_LONG is the longest built-in duration; the scheduled cancelToast can
                    // end it sooner.
                    toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    
                    listeners.notifyListeners(null, text);
                }
            }
        }, delayMs);
        
        if(notify && callback.getNotifier() != null)
            callback.getNotifier().show(text);
        
        TaskScheduler.remove(cancelToast);
        // Example: delay 500 ms and lifetime 3000 ms schedule the cancel 3500 ms from now.
        TaskScheduler.postDelayed(cancelToast, delayMs + lifeTimeMs);
    }

    public void show(String msg)
    {
        showFor(msg, 0, Settings.s_defaultToastLifeTimeMs);
    }
    
    @SuppressLint("DefaultLocale")
    public synchronized void showFor(String msg, long delayMs, long lifeTimeMs)
    {
        // A null message repeats the last shown text; if Checks.isValid rejects the result nothing
        // is shown and lastText is kept.
        if(msg == null)
            msg = lastText;
        
        if(!Checks.isValid(msg))
            return;
        
        lastText = msg;
        showToast(lastText, enabled, delayMs, lifeTimeMs);
    }
    
    public boolean isEnabled()
    {
        return enabled;
    }
    
    public boolean setEnabled(boolean enable)
    {
        // Only a change from enabled to disabled dismisses the notifier; the previous value is
        // returned.
        if(enabled != enable && !enable)
        {
            // Make sure we will destroy the notification
            if(callback != null && callback.getNotifier() != null)
                callback.getNotifier().dismiss();
        }
        
        boolean ret = enabled;
        enabled = enable;
        return ret;
    }
    
    public void showQuietly(final String text)
    {
        // Bypasses lastText and the enabled flag, so it never reaches the notifier.
        showToast(text, false, 0, Settings.s_defaultToastLifeTimeMs);
    }
}
