/*
 * Plays the R.raw.alert sound each time a broadcast reaches this receiver. Before that, it stops
 * any sound this receiver instance is still playing.
 */
package br.com.telletec.taxion.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.util.Log;

import br.com.telletec.taxion.R;

public class BdcAlert extends BroadcastReceiver {
    MediaPlayer player;

    public void stopPlayer(){
        try {
            if (player != null) {
                if (player.isPlaying()) {
                    // The player is stopped and released only while it is playing; otherwise the
                    // reference is simply dropped.
                    player.stop();
                    player.release();
                }
                player = null;
            }
        }catch (Exception ex){
            Log.e("CtrAudio", "stop: " + ex.getMessage());
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            stopPlayer();
            // MediaPlayer.create returns null when it cannot build a player; start then throws,
            // and the catch ignores it.
            player = MediaPlayer.create(context, R.raw.alert);
            player.start();
        }catch (Exception ex){}
    }
}
