/*
 * Stops, resets and releases the player on any playback error, so that player cannot be reused
 * afterwards.
 */
package unnamed;

import android.media.MediaPlayer;

public final class ReleasePlayerOnErrorListener implements MediaPlayer.OnErrorListener {

    @Override
    public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        mediaPlayer.stop();
        mediaPlayer.reset();
        mediaPlayer.release();
        // Returning true marks the error as handled, so the player does not go on to call its
        // completion listener.
        return true;
    }
}
