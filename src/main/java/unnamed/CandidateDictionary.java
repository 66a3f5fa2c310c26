/*
 * Holds a Chinese dictionary and a cached per-language scoring session, along with a single-thread
 * executor, a callback handler and a load callback. getSession returns the cached session only
 * when its language matches the one asked for, and null for any other language. releaseSession
 * detaches the session under the object's lock, bumps generation and clears pendingRequest, then
 * closes the session's resources outside the lock. close takes effect once: it marks the object
 * closed, releases the session, closes and clears the dictionary, then stops the executor.
 * populateDictionary fills a given dictionary with a fixed set of pinyin keys and their
 * characters.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;

import com.tortano.keyboard.ime.TortaNoImeService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class CandidateDictionary implements AutoCloseable {
    public final Context appContext;
    public final Handler handler;
    public final ImeActionTask callback;
    /**
     * A single-thread executor runs submitted tasks one at a time, in submission order.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor(new LoaderThreadFactory());
    public ChineseDictionary dictionary;
    /**
     * Volatile, so getSession and other lock-free readers see the latest value written under the
     * lock.
     */
    public volatile KeyboardLanguage pendingRequest;
    public volatile WordScorer cachedSession;
    /**
     * Changed only inside synchronized blocks in this class. It is incremented on every release,
     * so any value saved before a release no longer matches afterwards.
     */
    public int generation;
    public volatile boolean closed;

    public CandidateDictionary(TortaNoImeService service, Handler callbackHandler, ImeActionTask loadCallback) {
        this.appContext = service.getApplicationContext();
        this.handler = callbackHandler;
        this.callback = loadCallback;
    }

    public final WordScorer getSession(KeyboardLanguage language) {
        // The volatile field is read once into a local, so the null check and the language check
        // test the same object even if another thread swaps the session in between.
        WordScorer session = cachedSession;
        return session != null && session.language == language ? session : null;
    }

    public final void releaseSession() {
        WordScorer released;
        // Only the swap happens under the lock. The repository and places are closed after the
        // monitor is released, so a slow close does not block other synchronized callers.
        synchronized (this) {
            generation++;
            pendingRequest = null;
            released = cachedSession;
            cachedSession = null;
        }
        if (released == null) {
            return;
        }
        // Either resource may be null, and each one is closed on its own.
        if (released.repository != null) {
            released.repository.close();
        }
        if (released.places != null) {
            released.places.close();
        }
    }

    @Override
    public final void close() {
        // The check-and-set under the lock makes close idempotent: a second or concurrent call
        // sees closed already true and returns without touching anything.
        synchronized (this) {
            if (closed) return;
            closed = true;
        }
        // releaseSession takes the lock itself, so it is called between the two synchronized
        // blocks rather than inside one.
        releaseSession();
        synchronized (this) {
            ChineseDictionary toClose = dictionary;
            dictionary = null;
            if (toClose != null) toClose.close();
        }
        // shutdownNow interrupts a running task and drops queued ones, so no loader work runs
        // after close.
        executor.shutdownNow();
    }

    /**
     * Each addWord call passes a pinyin key, then one or more candidate characters in the order
     * given. Multi-syllable keys are entries of their own: "nihao" maps to 你好 separately from "ni"
     * and "hao".
     */
    public static void populateDictionary(ChineseDictionary dict) {
        // Common Mandarin Pinyin words
        dict.addWord("ni", "你", "尼", "呢");           // you
        dict.addWord("hao", "好", "号", "浩");          // good
        dict.addWord("nihao", "你好");                  // hello
        dict.addWord("wo", "我", "握", "窝");           // I/me
        dict.addWord("women", "我们");                  // we/us
        dict.addWord("mingtian", "明天");               // tomorrow
        dict.addWord("xiawu", "下午");                  // afternoon
        dict.addWord("san", "三", "散");                // three
        dict.addWord("dian", "点", "店", "电");         // point/o'clock
        dict.addWord("jian", "见", "间", "件");         // see/meet/room/piece
        dict.addWord("zaijian", "再见");                // goodbye
        dict.addWord("zai", "在", "再");               // at/in/again
        dict.addWord("jiudian", "酒店");                // hotel
        dict.addWord("weixin", "微信");                 // WeChat
        dict.addWord("qun", "群");                      // group
        dict.addWord("xiaoxi", "消息");                 // message
        dict.addWord("jiami", "加密");                  // encrypted
        dict.addWord("anquan", "安全");                 // secure/safe
        dict.addWord("ceshi", "测试");                  // test
        dict.addWord("qing", "请", "情");              // please/feeling
        dict.addWord("fasong", "发送");                 // send
        dict.addWord("keyi", "可以");                   // can/may
        dict.addWord("shi", "是", "时", "事");          // is/time/matter
        dict.addWord("de", "的", "得");                // possessive particle
        dict.addWord("bu", "不", "部");                // not/don't
        dict.addWord("le", "了", "乐");                // already (particle)
        dict.addWord("ma", "吗", "马");                // question particle/horse
        dict.addWord("jintian", "今天");                // today
        dict.addWord("wanshang", "晚上");               // evening/night
        dict.addWord("zaoshang", "早上");               // morning
        dict.addWord("zhongguo", "中国");               // China
        dict.addWord("jia", "家", "加");               // home/add
        dict.addWord("jiating", "家庭");                // family
        dict.addWord("pengyou", "朋友");                // friend
        dict.addWord("yuedu", "阅读");                  // read/reading
    }
}
