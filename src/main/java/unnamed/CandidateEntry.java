package unnamed;

/**
 * One learned Chinese entry as stored by DictionaryLearner: script locale ("hans"/"hant", or ""
 * for old unscoped keys), type (py, t9, spelling, phrase), the typed reading, the hanzi code, its
 * use count and last use time, and the preference key it came from.
 */
public final class CandidateEntry {
    public final String locale;
    public final String type;
    public final String text;
    public final String code;
    public final int count;
    public final long time;
    public final String key;

    public CandidateEntry(String locale, String type, String text, String code, int count, long time, String key) {
        this.locale = locale;
        this.type = type;
        this.text = text;
        this.code = code;
        this.count = count;
        this.time = time;
        this.key = key;
    }
}
