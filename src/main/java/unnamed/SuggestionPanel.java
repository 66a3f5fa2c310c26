package unnamed;

import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;

public final class SuggestionPanel {
	public final CameraSession owner;
	public boolean ready = false;
	public Handler workerHandler;
	public HandlerThread workerThread;
	public CandidateCollector listener;
	public final Object lock;
	public final Handler mainHandler;
	public final PanelTask showRunnable;
	public final MessageCodec hideRunnable;
	public Rect bounds;

	/**
	 * Must run on the main thread, as checkMainThread requires. ready starts false and the worker
	 * fields start null.
	 */
	public SuggestionPanel(CameraSession owner, CandidateCollector listener, Handler mainHandler) {
		ThreadChecks.checkMainThread();
		this.lock = new Object();
		// Each panel creates its show and hide runnables once.
		this.showRunnable = new PanelTask(1, this);
		this.hideRunnable = new MessageCodec(5, this);
		this.owner = owner;
		this.listener = listener;
		this.mainHandler = mainHandler;
	}
}
