package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class DictionaryLearner {
  /**
   * When recordUsage trims, entries past this index in recency order are removed.
   */
  private static final int MAX_LEARNED_ENTRIES = 2000;
  private static final int MAX_LEARNED_SUGGESTIONS = 50;
  private static final String PREFIX_PINYIN = "py:";
  private static final String PREFIX_T9 = "t9:";
  private static final String PREFIX_SPELLING = "spelling:";
  private static final String PREFIX_PHRASE = "phrase:";
  private static final String DICT_HANS = "hans";
  private static final String DICT_HANT = "hant";
  /**
   * Splits the type:text header from the code in each stored key; parseEntry cuts at its first
   * occurrence.
   */
  private static final char LEARNED_KEY_SEPARATOR = '\u001f';

  /**
   * Static, so every instance shares it; it is incremented once after each applied batch of
   * learned-data writes in this class.
   */
  public static final java.util.concurrent.atomic.AtomicLong changeCounter =
      new java.util.concurrent.atomic.AtomicLong();

  public final SharedPreferences learnedPrefs;
  public final SharedPreferences settingsPrefs;

  public DictionaryLearner(Context context) {
    Context appContext = context.getApplicationContext();
    learnedPrefs = appContext.getSharedPreferences("murmurkeyboard_chinese_learning", Context.MODE_PRIVATE);
    settingsPrefs = appContext.getSharedPreferences("murmurkeyboard_settings", Context.MODE_PRIVATE);
    // Rewrite stored keys into their canonical form, keeping the highest count and the latest use time.
    Map<String, ?> all = learnedPrefs.getAll();
    SharedPreferences.Editor pending = null;
    HashMap<String, Integer> pendingCounts = new HashMap<>();
    HashMap<String, Long> pendingTimes = new HashMap<>();
    for (Map.Entry<String, ?> entry : all.entrySet()) {
      // Only Integer values are counts; the "@last:" longs are skipped and handled beside their
      // count key.
      if (!(entry.getValue() instanceof Integer)) continue;
      CandidateEntry item = parseEntry(entry.getKey(), (Integer) entry.getValue(), 0L);
      if (item == null) continue;
      String normalized = normalizeKey(item.type + ":" + item.text);
      // Unscoped keys stay unscoped, while a locale header passes through localeVariant, so
      // "HANT|" becomes "hant|" and any other value becomes "hans|".
      String targetKey = item.locale.isEmpty()
          ? normalized + LEARNED_KEY_SEPARATOR + item.code
          : localeVariant(item.locale) + '|' + normalized + LEARNED_KEY_SEPARATOR + item.code;
      // An editor is created, and changeCounter incremented, only when at least one key actually
      // needs rewriting.
      if (targetKey.equals(entry.getKey())) continue;
      if (pending == null) {
        pending = learnedPrefs.edit();
      }
      // Earlier merges in this loop are carried in pendingCounts and pendingTimes because the
      // editor's writes are not visible through learnedPrefs before apply. Two old keys with
      // counts 3 and 5 that map to one target leave it at 5, not 8.
      int mergedCount = Math.max(
          pendingCounts.getOrDefault(targetKey, learnedPrefs.getInt(targetKey, 0)),
          item.count);
      long mergedTime = Math.max(
          pendingTimes.getOrDefault(targetKey, learnedPrefs.getLong("@last:" + targetKey, 0L)),
          learnedPrefs.getLong("@last:" + entry.getKey(), 0L));
      pendingCounts.put(targetKey, mergedCount);
      pendingTimes.put(targetKey, mergedTime);
      // The old count and its "@last:" entry are removed in the same batch, so the whole rewrite
      // lands in one apply.
      pending.putInt(targetKey, mergedCount)
          .putLong("@last:" + targetKey, mergedTime)
          .remove(entry.getKey())
          .remove("@last:" + entry.getKey());
    }
    if (pending != null) {
      pending.apply();
    }
    if (pending != null) {
      changeCounter.incrementAndGet();
    }
  }

  /**
   * Splits at the first colon and keeps the prefix with its colon. py: and phrase: bodies go
   * through PinyinUtils.normalize, t9: and spelling: bodies through PinyinUtils.toT9Digits, and
   * other prefixes keep their body. A key with no colon is returned unchanged.
   */
  public static String normalizeKey(String key) {
    int separator = key.indexOf(':');
    if (separator < 0) return key;
    String prefix = key.substring(0, separator + 1);
    String body = key.substring(separator + 1);
    StringBuilder normalized = new StringBuilder(prefix);
    if (prefix.equals(PREFIX_PINYIN) || prefix.equals(PREFIX_PHRASE)) {
      normalized.append(PinyinUtils.normalize(body));
    } else if (prefix.equals(PREFIX_T9) || prefix.equals(PREFIX_SPELLING)) {
      normalized.append(PinyinUtils.toT9Digits(body));
    } else {
      normalized.append(body);
    }
    return normalized.toString();
  }

  /**
   * Maps "hant" in any letter case to "hant" and every other value, null included, to "hans".
   */
  public static String localeVariant(String locale) {
    return DICT_HANT.equalsIgnoreCase(locale) ? DICT_HANT : DICT_HANS;
  }

  public static CandidateEntry parseEntry(String key, int count, long lastUsedOverride) {
    if (key == null || key.startsWith("@last:")) return null;
    int separator = key.indexOf(LEARNED_KEY_SEPARATOR);
    if (separator <= 0 || separator == key.length() - 1) return null;
    String header = key.substring(0, separator);
    String code = key.substring(separator + 1);
    String locale = "";
    int localeSeparator = header.indexOf('|');
    if (localeSeparator >= 0) {
      // Any header with a '|' gets a non-empty locale, since even "" becomes "hans". Only keys
      // without '|' have an empty locale, which marks them unscoped.
      locale = localeVariant(header.substring(0, localeSeparator));
      header = header.substring(localeSeparator + 1);
    }
    int typeSeparator = header.indexOf(':');
    if (typeSeparator <= 0 || typeSeparator == header.length() - 1) return null;
    String type = header.substring(0, typeSeparator);
    if (!PREFIX_PINYIN.substring(0, 2).equals(type) && !PREFIX_T9.substring(0, 2).equals(type)
        && !PREFIX_SPELLING.substring(0, 8).equals(type)
        && !PREFIX_PHRASE.substring(0, 6).equals(type)) {
      return null;
    }
    String text = header.substring(typeSeparator + 1);
    return new CandidateEntry(locale, type, text, code, Math.max(0, count), Math.max(0L, lastUsedOverride), key);
  }

  /**
   * Returns phrase entries of the locale whose text is only lowercase a to z and whose T9 digits
   * equal digits, or start with them when exactMatch is false. The list is empty when learning is
   * off or digits is not one or more characters from 2 to 9. Unscoped and zero-count entries never
   * match.
   */
  public final ArrayList lookupWords(String locale, String digits, boolean exactMatch) {
    ArrayList matches = new ArrayList();
    if (!settingsPrefs.getBoolean("english_dictionary_learning", true)) return matches;
    if (!digits.matches("[2-9]+")) return matches;
    String variant = localeVariant(locale);
    for (Map.Entry<String, ?> entry : learnedPrefs.getAll().entrySet()) {
      if (!(entry.getValue() instanceof Integer) || (Integer) entry.getValue() <= 0) continue;
      CandidateEntry item = parseEntry(entry.getKey(), (Integer) entry.getValue(), 0L);
      if (item == null) continue;
      String word = item.text;
      if (!PREFIX_PHRASE.substring(0, 6).equals(item.type) || !variant.equals(item.locale)) {
        continue;
      }
      if (!word.matches("[a-z]+")) continue;
      String wordDigits = PinyinUtils.toT9Digits(word);
      if (exactMatch ? wordDigits.equals(digits) : wordDigits.startsWith(digits)) {
        matches.add(item);
      }
    }
    // Highest count first, ties broken by text and then code, before the list is cut to 50.
    matches.sort(Comparator
        .comparingInt((CandidateEntry candidate) -> candidate.count).reversed()
        .thenComparing((CandidateEntry candidate) -> candidate.text)
        .thenComparing((CandidateEntry candidate) -> candidate.code));
    if (matches.size() > MAX_LEARNED_SUGGESTIONS) {
      matches.subList(MAX_LEARNED_SUGGESTIONS, matches.size()).clear();
    }
    return matches;
  }

  /**
   * Writes each entry from loadSortedEntries as one UTF-8 line of type, text, code, count and
   * time, separated by tabs, with no locale. It flushes but does not close output, which the
   * caller still owns.
   */
  public final void exportEntries(OutputStream output, String requestedLocale) throws IOException {
    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(output, StandardCharsets.UTF_8));
    for (Object element : loadSortedEntries(requestedLocale)) {
      CandidateEntry item = (CandidateEntry) element;
      writer.write(item.type);
      writer.write('\t');
      writer.write(item.text);
      writer.write('\t');
      writer.write(item.code);
      writer.write('\t');
      writer.write(Integer.toString(item.count));
      writer.write('\t');
      writer.write(Long.toString(item.time));
      writer.write('\n');
    }
    writer.flush();
  }

  /**
   * Adds one use of reading under the normalized typedKey in the given locale. Nothing is stored
   * when learning is off, when the normalized key has an empty body or an unknown type, or when
   * reading is null or empty.
   */
  public final void recordUsage(String locale, String typedKey, String reading) {
    String prefix = normalizeKey(typedKey);
    if (!settingsPrefs.getBoolean("english_dictionary_learning", true)) return;
    if (prefix.endsWith(":") || !(prefix.startsWith(PREFIX_PINYIN) || prefix.startsWith(PREFIX_T9)
        || prefix.startsWith(PREFIX_SPELLING) || prefix.startsWith(PREFIX_PHRASE))) return;
    if (reading == null || reading.isEmpty()) return;
    String variant = localeVariant(locale);
    String scopedKey = variant + '|' + prefix + LEARNED_KEY_SEPARATOR + reading;
    int count = learnedPrefs.getInt(scopedKey, 0);
    String legacyKey = prefix + LEARNED_KEY_SEPARATOR + reading;
    // An unscoped count is carried over only while the scoped key has none. An unscoped count of 7
    // makes the scoped count 8, and the unscoped pair is removed in the same apply.
    boolean migrateLegacy = count == 0 && learnedPrefs.contains(legacyKey);
    if (migrateLegacy) {
      count = learnedPrefs.getInt(legacyKey, 0);
    }
    int nextCount = Math.min(10000, count + 1);
    SharedPreferences.Editor editor = learnedPrefs.edit()
        .putInt(scopedKey, nextCount)
        .putLong("@last:" + scopedKey, System.currentTimeMillis());
    if (migrateLegacy) {
      editor.remove(legacyKey).remove("@last:" + legacyKey);
    }
    editor.apply();
    changeCounter.incrementAndGet();
    // Drop the least recently used entries once storage grows large.
    if (count == 0 && learnedPrefs.getAll().size() > 4000) {
      // Most recently used entries come first, so those past index 2000 are the oldest. Only this
      // locale's and unscoped entries are considered, so other locales are not trimmed here.
      ArrayList entries = loadSortedEntries(variant);
      if (entries.size() > MAX_LEARNED_ENTRIES) {
        SharedPreferences.Editor trim = learnedPrefs.edit();
        for (int index = MAX_LEARNED_ENTRIES; index < entries.size(); index++) {
          CandidateEntry stale = (CandidateEntry) entries.get(index);
          trim.remove(stale.key).remove("@last:" + stale.key);
        }
        trim.apply();
        changeCounter.incrementAndGet();
      }
    }
  }

  public final ArrayList loadSortedEntries(String requestedLocale) {
    String variant = localeVariant(requestedLocale);
    ArrayList result = new ArrayList();
    for (Map.Entry<String, ?> entry : learnedPrefs.getAll().entrySet()) {
      String key = entry.getKey();
      if (key.startsWith("@last:")) continue;
      if (!(entry.getValue() instanceof Integer)) continue;
      long time = learnedPrefs.getLong("@last:" + key, 0L);
      CandidateEntry item = parseEntry(key, (Integer) entry.getValue(), time);
      if (item == null) continue;
      if (!item.locale.isEmpty() && !variant.equals(item.locale)) continue;
      result.add(item);
    }
    result.sort(Comparator
        .comparingLong((CandidateEntry candidate) -> candidate.time).reversed()
        .thenComparing(Comparator.comparingInt((CandidateEntry candidate) -> candidate.count).reversed())
        .thenComparing((CandidateEntry candidate) -> candidate.key));
    return result;
  }

  /**
   * Maps each code learned under the normalized reading to its count, skipping zero counts. Scoped
   * entries are gathered apart and put in last, so they override an unscoped entry with the same
   * code: unscoped 4 and scoped 2 give 2. The map is empty when learning is off.
   */
  public final LinkedHashMap collectSuggestions(String locale, String reading) {
    // Order follows getAll iteration, not count, and a code overridden by putAll keeps its first
    // position.
    LinkedHashMap suggestions = new LinkedHashMap();
    HashMap scoped = new HashMap();
    if (!settingsPrefs.getBoolean("english_dictionary_learning", true)) return suggestions;
    String normalizedReading = normalizeKey(reading);
    String scopedPrefix = localeVariant(locale) + '|' + normalizedReading + LEARNED_KEY_SEPARATOR;
    String legacyPrefix = normalizedReading + LEARNED_KEY_SEPARATOR;
    for (Map.Entry<String, ?> entry : learnedPrefs.getAll().entrySet()) {
      if (!(entry.getValue() instanceof Integer) || (Integer) entry.getValue() <= 0) continue;
      String key = entry.getKey();
      if (key.startsWith(scopedPrefix)) {
        scoped.put(key.substring(scopedPrefix.length()), (Integer) entry.getValue());
      } else if (key.startsWith(legacyPrefix)) {
        suggestions.put(key.substring(legacyPrefix.length()), (Integer) entry.getValue());
      }
    }
    suggestions.putAll(scoped);
    return suggestions;
  }

  /**
   * Only the codes, in collectSuggestions order, with no sorting by count.
   */
  public final ArrayList<String> getSuggestionKeys(String locale, String reading) {
    return new ArrayList<String>(collectSuggestions(locale, reading).keySet());
  }
}
