/*
 * Plays the app's raw beep sound at low volume, using a new MediaPlayer for each call. The
 * activity constructor turns the beep on, routes the volume keys to the music stream and keeps the
 * application context. playBeep casts that context to Context to open the sound resource.
 */
package unnamed;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.journeyapps.barcodescanner.CaptureActivity;
import com.tortano.keyboard.demo.R;

import java.io.IOException;

public final class BeepPlayer {
    public boolean beepEnabled;
    public final Object context;

    public BeepPlayer(CaptureActivity activity) {
        beepEnabled = true;
        // The volume keys control the stream the beep uses.
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        context = activity.getApplicationContext();
    }

    public BeepPlayer(WordToken wordToken, boolean enabled) {
        this.beepEnabled = enabled;
        this.context = wordToken;
    }

    public BeepPlayer() {
        this(null, false);
    }

    /**
     * Each call builds its own player and attaches completion and error listeners before it
     * starts. beepEnabled is not read here, so callers check it first.
     */
    public void playBeep() {
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        mediaPlayer.setOnCompletionListener(new SoundCompletionListener());
        mediaPlayer.setOnErrorListener(new ReleasePlayerOnErrorListener());
        try {
            AssetFileDescriptor descriptor = ((Context) context).getResources().openRawResourceFd(R.raw.zxing_beep);
            try {
                mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            } finally {
                // The descriptor is closed whether or not setDataSource throws, because the player
                // only needs it while the data source is being set.
                descriptor.close();
            }
            // Setting both channels to 0.1 keeps the beep quiet relative to the stream volume.
            mediaPlayer.setVolume(0.1f, 0.1f);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
            // An IOException from opening, setting or preparing the resource lands here. The
            // player is reset and released so it does not hold on to its resources.
            mediaPlayer.reset();
            mediaPlayer.release();
        }
    }
}
