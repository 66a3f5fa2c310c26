/*
 * Releases a MediaPlayer once playback completes, so each player serves one playback.
 */
package unnamed;

import android.media.MediaPlayer;

public final class SoundCompletionListener implements MediaPlayer.OnCompletionListener {
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		mediaPlayer.stop();
		mediaPlayer.reset();
		mediaPlayer.release();
	}
}
