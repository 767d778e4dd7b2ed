/*
 * Plays the default notification sound for each start request that carries Playing=true, and stops
 * itself when playback ends or fails. A start without that flag just stops the service. The
 * service holds one MediaPlayer at a time and releases it before a new sound starts and when the
 * service is destroyed.
 */
package android.fly.com.flybigcustomer.inc;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.IBinder;

/**
 * 推送提示音
 */
public class SoundService extends Service {

    private MediaPlayer mediaPlayer = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getBooleanExtra("Playing", false)) {
            play();
        } else {
            stopSelf();
        }
        // The system does not restart the service after killing it, so a missed alert is not
        // replayed.
        return START_NOT_STICKY;
    }

    private void play() {
        try {
            // Releasing the previous player first makes a second push restart the sound instead of
            // overlapping it.
            stopPlaying();
            // MediaPlayer.create returns null when the sound cannot be prepared; the resulting
            // exception reaches the catch, which stops the service.
            mediaPlayer = MediaPlayer.create(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    stopSelf();
                }
            });
            mediaPlayer.start();
        } catch (Exception ex) {
            System.out.println("SoundService play Exception:" + ex);
            stopSelf();
        }
    }

    private void stopPlaying() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onDestroy() {
        stopPlaying();
        super.onDestroy();
    }
}
