package unnamed;

/**
 * Load callback of the keyboard's Chinese dictionary. Kind 0 runs on the loader thread and posts
 * kind 1 to the keyboard's handler; kind 1 refreshes the composition through the bridge's
 * callback, unless the bridge was closed or holds another dictionary meanwhile.
 */
public final class PostTask implements LoadCallback, Runnable {
    public final CandidateDictionary bridge;
    public final ChineseDictionary dictionary;
    public final int kind;

    public PostTask(CandidateDictionary bridge, ChineseDictionary dictionary, int kind) {
        this.bridge = bridge;
        this.dictionary = dictionary;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (kind == 0) {
            bridge.handler.post(new PostTask(bridge, dictionary, 1));
            return;
        }
        synchronized (bridge) {
            if (bridge.closed || bridge.dictionary != dictionary) return;
        }
        bridge.callback.run();
    }
}
