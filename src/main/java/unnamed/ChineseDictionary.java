package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteClosable;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Holds the bundled SQLite dictionary plus in-memory indexes of words added at runtime, and
 * memoizes lookups in a size-limited cache.
 */
public final class ChineseDictionary implements AutoCloseable 
{
	/**
	 * Static so that every instance serializes copying and opening the one shared database file.
	 */
	public static final Object DATABASE_LOCK = new Object();
	public final DictionaryLearner learner;
	public volatile SQLiteDatabase t9Database;
	public final ObjectCache objectCache = new ObjectCache();        // cache for recently used objects (size limited)
	public final Object stateLock = new Object();
	public final TreeMap pinyinIndex = new TreeMap(); // added words keyed by pinyin
	public final TreeMap t9Index = new TreeMap(); // added words keyed by t9 digits
	public final TreeMap t9WordIndex = new TreeMap(); // added pinyin keyed by t9 digits
	public volatile Map prefixCache = Collections.emptyMap();
	public volatile boolean open;
	public volatile boolean closed;
	public final Context appContext;
	
	public ChineseDictionary(Context appContext) 
	{
		this.appContext = appContext.getApplicationContext();
		this.learner = new DictionaryLearner(this.appContext);
	}
	
	/**
	 * Runs the callback at once only if the database is already loaded. If loading has started or
	 * the dictionary is closed, nothing is called here.
	 */
	public final void openDictionary(LoadCallback callback) 
	{
		synchronized (stateLock) {
			if (closed) { // dictionary was closed
				return;
			}
			if (t9Database != null) { // database is already correctly loaded 
				callback.run();
				return;
			}
			if (open) {
				return; // loading has already started
			}
			// Set under the lock so that at most one loader thread is ever started.
			open = true;
		}
		Thread thread = new Thread(new DispatchTask(this, callback, 1), "ImeChineseDictionary");
		thread.start();
	}

	public final SQLiteDatabase getDatabase() throws IOException 
	{
		synchronized (DATABASE_LOCK) {
			return openOrCopyDatabase();
		}
	}

	public final SQLiteDatabase openOrCopyDatabase() throws IOException 
	{
		File file = new File(appContext.getFilesDir(),"dictionaries"); // trying to get the database file
		if (!file.exists() && !file.mkdirs()) { //making sure it exists
			throw new IOException("Could not create dictionary directory");
		}
		File dictionaryFile = new File(file, "chinese_ime_v1.db");
		// An existing file of the right version is reused; anything else is copied again from the
		// assets.
		SQLiteDatabase openValidDatabase = openValidDatabase(dictionaryFile); // get the contents
		if (openValidDatabase != null) {
			return openValidDatabase;
		}
		// The copy goes to a temporary file first, so a half-written file is never opened as the
		// dictionary.
		File temporaryFile = new File(file, "chinese_ime_v1.db.tmp");
		if (temporaryFile.exists() && !temporaryFile.delete()) {
			throw new IOException("Could not replace temporary Chinese dictionary");
		}
		// copy the bundled database from the assets
		try (InputStream stream = appContext.getAssets().open("chinese/chinese_ime_v1.db");
				FileOutputStream fos = new FileOutputStream(temporaryFile)) {
			byte[] buffer = new byte[65536];
			int read;
			while ((read = stream.read(buffer)) != -1) {
				fos.write(buffer, 0, read);
			}
			// Flushed to disk before the rename, so the renamed file holds the full contents.
			fos.getFD().sync();
		}
		// File.renameTo is not guaranteed to overwrite, so the old file is removed first.
		if (dictionaryFile.exists() && !dictionaryFile.delete()) {
			throw new IOException("Could not replace old Chinese dictionary");
		}
		if (!temporaryFile.renameTo(dictionaryFile)) {
			throw new IOException("Could not activate Chinese dictionary");
		}
		// A bundled asset whose version is not 2 ends in an exception rather than a retry loop.
		SQLiteDatabase opened = openValidDatabase(dictionaryFile);
		if (opened == null) {
			throw new IOException("Chinese dictionary version mismatch");
		}
		return opened;
	}

	/**
	 * For t9 prefixes of length 1 and 2, keeps the best score per pinyin prefix. An entry whose
	 * whole t9 has that length is lifted by 10000000. For example, score 5 becomes 10000005, while
	 * longer entries get max(score, 0).
	 */
	public static Map loadSyllableStats(SQLiteDatabase database) 
	{
		HashMap syllableStats = new HashMap();
		for (int i = 1; i <= 2; i++) 
		{
			try 
			{
				String t9Prefix = "substr(t9,1," + i + ")";
				String pinyinPrefix = "substr(pinyin,1," + i + ")";
				String query = "SELECT " + t9Prefix + "," + pinyinPrefix + ",MAX(score),MAX(CASE WHEN length(t9)=" + i + " THEN score ELSE -10000000 END) FROM entries WHERE length(t9)>=" + i +
						" GROUP BY " + t9Prefix + "," + pinyinPrefix;
				try (Cursor cursor = database.rawQuery(query, null)) 
				{
					while (cursor.moveToNext()) 
					{
						WordCounter wordCounter = (WordCounter) syllableStats.computeIfAbsent(cursor.getString(0), new MapFunction(0));
						String pinyin = cursor.getString(1);
						int maxScore = Math.max(cursor.getInt(2), cursor.getInt(3) + 10000000);
						wordCounter.addCount(maxScore, pinyin);
					}
				}
			}
			catch (RuntimeException e) {
				// A failing query in either pass drops everything, including results of the first
				// pass.
				return Collections.emptyMap();
			}
		}
		return syllableStats;
	}
	
	public static String keepDigits(String s) 
	{
		// Null gives "". Everything but 2-9 is dropped, so "2a3'0" gives "23".
		return s == null ? "" : s.replaceAll("[^2-9]", "");
	}

	/**
	 * Maps a-z to phone keys. Other characters such as apostrophes or capitals are dropped, so
	 * "ni'hao" gives "64426".
	 */
	public static String toT9(String pinyin)
	{
		StringBuilder output = new StringBuilder(pinyin.length());
		for (int i = 0; i < pinyin.length(); i++)
		{
			char pinyinChar = pinyin.charAt(i);
			if (pinyinChar >= 'a' && pinyinChar <= 'c')
			{
				output.append('2');
			}
			else if (pinyinChar >= 'd' && pinyinChar <= 'f')
			{
				output.append('3');
			}
			else if (pinyinChar >= 'g' && pinyinChar <= 'i')
			{
				output.append('4');
			}
			else if (pinyinChar >= 'j' && pinyinChar <= 'l')
			{
				output.append('5');
			}
			else if (pinyinChar >= 'm' && pinyinChar <= 'o')
			{
				output.append('6');
			}
			else if (pinyinChar >= 'p' && pinyinChar <= 's')
			{
				output.append('7');
			}
			else if (pinyinChar >= 't' && pinyinChar <= 'v')
			{
				output.append('8');
			}
			else if (pinyinChar >= 'w' && pinyinChar <= 'z')
			{
				output.append('9');
			}
		}
		return output.toString();
	}
	
	/**
	 * Left items keep their order first; a duplicate keeps its first position.
	 */
	public static String[] mergeUnique(String[] left, String[] right) 
	{
		LinkedHashSet uniques = new LinkedHashSet(Arrays.asList(left));
		uniques.addAll(Arrays.asList(right));
		return (String[]) uniques.toArray(new String[0]);
	}
	
	/**
	 * Empty prefix gives an empty counter. The exact key gets a 10000000 bonus and is then counted
	 * again with the other prefix keys, at most 250 keys in all.
	 */
	public static WordCounter collectPrefixMatches(TreeMap index, String prefix) 
	{
		WordCounter wordCounter = new WordCounter();
		if (prefix.isEmpty()) 
		{
			return wordCounter;
		}
		WordCounter counter = (WordCounter) index.get(prefix);
		if (counter != null) 
		{
			wordCounter.mergeFrom(counter, 10000000);
		}
		int i = 0;
		for (Map.Entry entry : (Set<Map.Entry>) index.subMap(prefix, true, prefix + '\uffff', true).entrySet()) 
		{
			if (!((String) entry.getKey()).startsWith(prefix)) 
			{
				return wordCounter;
			}
			wordCounter.mergeFrom((WordCounter) entry.getValue(), 0);
			if (++i >= 250) 
			{
				return wordCounter;
			}
		}
		return wordCounter;
	}
	
	/**
	 * Only parts followed by an apostrophe are checked, never the last part still being typed.
	 * Without an apostrophe the result is false.
	 */
	public static boolean containsValidSyllable(String text) 
	{
		String[] parts = text.split("'", -1);
		for (int i = 0; i < parts.length - 1; i++) 
		{
			if (PinyinUtils.isValidSyllable(parts[i])) 
			{
				return true;
			}
		}
		return false;
	}
	
	/* lookupSpellings: cached spellings for the input; returns a copy. */
	public final String[] lookupSpellings(String script, String input) 
	{
		// The \0 separators keep fields apart, so ("a","bc") and ("ab","c") get different keys.
		String key = "spellings\0" + script + "\0" + input; // unique key that is put into hashmap
		String[] result = (String[]) memoize(key, new CandidateSupplier(this, script, input, 4));
		// The cached array is shared, so callers get a copy and cannot change the cache.
		return result.clone(); // copy 
	}

	/* method called when autocomplete should look up a T9 key sequence.
	 * Only the digits 2-9 of the input are used. */
	public final String[] lookupT9Candidates(String script, String input) 
	{
		// The key uses only the digits 2-9 of input.
		String t9Key = input.replaceAll("[^2-9]", ""); // only likes digits
		String key = "t9\0" + script + "\0" + t9Key;
		return ((String[]) memoize(key, new CandidateSupplier(this, script, t9Key, 1))).clone();
	}

	/* method called when autocomplete should look up a pinyin sequence; returns a copy. */
	public final String[] lookupPinyin(String script, String pinyinText) 
	{
		String pinyin = PinyinUtils.normalize(pinyinText);
		return ((String[]) memoize("py\0" + script + "\0" + pinyin, new CandidateSupplier(this, script, pinyin, 0))).clone();
	}

	/* method called to look up the candidates of a composition; returns a copy. */
	public final String[] lookupComposition(String script, String input, String prefix) 
	{
		return ((String[]) memoize("composition\0" + script + "\0" + input + "\0" + prefix + "\0false",
				new SuggestionQuery(this, script, input, prefix))).clone();
	}

	/* candidates of a composition of pinyin or 2-9 digits with no chosen text before it. */
	public final String[] lookup(String script, String input)
	{
		return lookupComposition(script, input, "");
	}

	
	/* memoize: returns the cached value for the key or computes and caches it.
	 * The cache is dropped when learned data or the learning setting change. */
	public final Object memoize(String text, Supplier supplier) 
	{
		// Before the database is loaded nothing is cached, so results computed without it do not
		// stay after loading.
		if (t9Database == null) 
		{
			return supplier.get();
		}
		ObjectCache cache = this.objectCache;
		long changeCount = DictionaryLearner.changeCounter.get();
		boolean learning = this.learner.settingsPrefs.getBoolean("english_dictionary_learning", true);
		synchronized (cache) 
		{
			// The whole cache is dropped once learned data or the learning setting changes.
			if (cache.maxSize != changeCount || cache.enabled != learning) 
			{
				cache.evictAll();
				cache.maxSize = changeCount;
				cache.enabled = learning;
			}
		}
		long generation;
		synchronized (cache) 
		{
			if (cache.cache.containsKey(text)) 
			{
				return cache.cache.get(text);
			}
			generation = cache.generation;
		}
		// Computed outside the lock so that a slow lookup does not block other threads reading the
		// cache.
		Object value = supplier.get();
		synchronized (cache) 
		{
			// only store the value if the cache was not cleared meanwhile
			if (generation == cache.generation) 
			{
				Object previous = cache.cache.put(text, value);
				int oldSize;
				if (previous == null) 
				{
					oldSize = 0;
				}
				else 
				{
					// The replaced entry's size is subtracted so that count keeps matching the
					// stored entries.
					oldSize = text.length() + ObjectCache.sizeOf(previous);
				}
				// For example, a 20-char key with a value estimated at 100 adds 120.
				cache.count = ObjectCache.sizeOf(value) + text.length() - oldSize + cache.count;
				// drop the eldest entries while the cache is too large
				while (cache.cache.size() > 64 || cache.count > 500000) 
				{
					String eldest = (String) cache.cache.keySet().iterator().next();
					cache.count -= eldest.length() + ObjectCache.sizeOf(cache.cache.remove(eldest));
				}
			}
		}
		return value;
	}
	
	/* Method called when autocomplete should find the segments a separated part can spell. */
	public final String[] lookupSegments(String script, String input) 
	{
		return (String[]) memoize("segment\0" + script + "\0" + input, new CandidateSupplier(this, script, input, 2));
	}
	
	/* findWord: finds a pinyin key for the word that starts with the pinyin prefix and
	 * matches the t9 digits, first exactly and then as a prefix. */
	public final String findWord(String word, String t9, String pinyin) 
	{
		for (Map.Entry entry : (Set<Map.Entry>) pinyinIndex.entrySet()) 
		{
			if (((String) entry.getKey()).startsWith(pinyin) && toT9((String) entry.getKey()).equals(t9)) 
			{
				WordCounter counter = (WordCounter) entry.getValue();
				String[] words = counter.topWords();
				if (Arrays.asList(words).contains(word)) 
				{
					return (String) entry.getKey();
				}
			}
		}
		// Read under stateLock so that close() cannot close the database in the middle of this
		// query.
		synchronized (stateLock) 
		{
			if (t9Database != null) 
			{
				try 
				{
					try (Cursor entries = t9Database.rawQuery("SELECT pinyin FROM entries " +
										"WHERE word = ? AND t9 >= ? AND t9 < ? AND pinyin >= ? AND pinyin < ? " +
										"ORDER BY CASE WHEN t9 = ? THEN 0 ELSE 1 END, score DESC LIMIT 1", new String[]{word, t9, t9 + "\uffff",pinyin, pinyin + "\uffff", t9})) 
					{
						if (entries.moveToFirst()) 
						{
							return entries.getString(0);
						}
					}
				}
				catch (RuntimeException e) { }
			}
		}
		for (Map.Entry indexEntry : (Set<Map.Entry>) pinyinIndex.entrySet()) //finding the word in pinyinIndex by t9 prefix
		{
			if (((String) indexEntry.getKey()).startsWith(pinyin) && toT9((String) indexEntry.getKey()).startsWith(t9))
			{
				if (Arrays.asList(((WordCounter) indexEntry.getValue()).topWords()).contains(word))
				{
					return (String) indexEntry.getKey();
				}
			}
		}
		return "";
	}
	
	/* method called when autocomplete should find most likely candidates of a word to be typed */
	public final String[] lookupPredictions(String script, String input, boolean t9Mode) 
	{
		if (input.isEmpty()) 
		{
			return new String[0]; //empty  array
		}
		TreeMap treeMap;
		if (t9Mode)
		{
			treeMap = t9Index;
		}
		else
		{
			treeMap = pinyinIndex;
		}
		WordCounter wordCounter = collectPrefixMatches(treeMap, input);
		String column;
		if (t9Mode) 
		{
			column = "t9";
		}
		else
		{
			column = "pinyin";
		}
		synchronized (stateLock) 
		{
			if (t9Database != null) 
			{
				queryWords(column + " > ? AND " + column + " < ?", new String[]{input, input + '\uffff'}, 0, wordCounter, new StringFilter(0), false, 250);
			}
		}
		ArrayList words = learner.lookupWords(script, PinyinUtils.toT9Digits(input), false);
		for (Iterator it = words.iterator(); it.hasNext(); ) 
		{
			CandidateEntry entry = (CandidateEntry) it.next();
			// In T9 mode every learned word counts; in pinyin mode only those whose pinyin starts
			// with the input.
			if (t9Mode || entry.text.startsWith(input)) 
			{
				wordCounter.addCount(entry.count + 200000000, entry.code);
			}
		}
		String key;
		if (t9Mode)
		{
			key = "t9:" + input; //makes t9 version
		}
		else
		{
			key = "py:" + input; //makes pinyin
		}
		// Exact phrase matches come first; mergeUnique drops the repeats from the ranked list.
		return mergeUnique(lookupExactPhrase(script, input), mergeLearned(script, key, wordCounter.topWords()));
	}

	/* queryWords: method to find words that match a pinyin/t9 condition.
	 * adds the accepted ones with a base score; stops after 250 accepted words unless noLimit */
	public final void queryWords(String condition, String[] parameters, int baseScore, WordCounter wordCounter, Predicate predicate, boolean noLimit, int initialLimit) 
	{
		// The condition is pasted into the SQL text, so values must go through parameters.
		// initialLimit > 0 adds an SQL LIMIT. Only words the predicate accepts count toward the
		// 250 stop. Query errors are swallowed, keeping whatever was already added.
		String query = "SELECT word, score FROM entries WHERE " + condition + " ORDER BY score DESC" + (initialLimit > 0 ? " LIMIT " + initialLimit : "");
		try (Cursor cursor = t9Database.rawQuery(query, parameters)) 
		{
			int resultNum = 0;
			while (cursor.moveToNext()) 
			{
				String word = cursor.getString(0);
				if (!predicate.test(word)) 
				{
					continue;
				}
				int score = cursor.getInt(1);
				wordCounter.addCount(baseScore + score, word);
				if (!noLimit && ++resultNum >= 250) 
				{
					return;
				}
			}
		} 
		catch (RuntimeException e) { }
	}

	/* rankCandidates: sorts the candidates by their learned frequency, keeping the given order for ties */
	public final String[] rankCandidates(String script, String key, String[] candidates) 
	{
		// Fewer than two candidates, or a key ending in ":", returns the same array unchanged.
		if (candidates.length < 2 || key.endsWith(":")) 
		{
			return candidates;
		}
		ArrayList listCandidates = new ArrayList(Arrays.asList(candidates));
		HashMap candidatePositions = new HashMap();
		LinkedHashMap frequencies = learner.collectSuggestions(script, key);
		for (int i = 0; i < candidates.length; i++) 
		{
			candidatePositions.put(candidates[i], Integer.valueOf(i));
		}
		// List.sort is stable. Higher frequency comes first, and ties keep their input position.
		listCandidates.sort(Comparator.comparingInt(new FrequencyComparator(0, frequencies)).reversed().
			thenComparingInt(new FrequencyComparator(1, candidatePositions)));
		return (String[]) listCandidates.toArray(new String[0]);
	}

	// limits the amount of words to 50 
	public final String[] limitResults(String script, String key, String[] candidates) 
	{
		candidates = rankCandidates(script, key, candidates);
		return Arrays.copyOf(candidates, Math.min(50, candidates.length));
	}

	//Method to add the learned words to the candidates
	public final String[] mergeLearned(String script, String key, String[] candidates) 
	{
		if (key.endsWith(":")) //empty input after the prefix
		{
			return candidates;
		}
		LinkedHashSet merged = new LinkedHashSet(Arrays.asList(candidates));
		// "spelling:" keys add no learned keys, but their candidates are still ranked and cut to
		// 50.
		if (!key.startsWith("spelling:")) 
		{
			merged.addAll(learner.getSuggestionKeys(script, key));
		}
		return limitResults(script, key, (String[]) merged.toArray(new String[0]));
	}

	//Method for exact matches of the words 
	public final String[] lookupExactPhrase(String script, String input) 
	{
		return (String[]) memoize("exact\0" + script + "\0" + input, new CandidateSupplier(this, script, input, 3));
	}

	// adds the words that are typed in with the newPinyin
	public final void addWord(String newPinyin, String... phrase) 
	{
		// Cleared first so that results computed before this word existed are not served again.
		objectCache.evictAll();
		String pinyin = PinyinUtils.normalize(newPinyin);
		String t9 = toT9(pinyin);
		MapFunction pinyinFactory = new MapFunction(1);
		WordCounter pinyinWordCounter = (WordCounter) pinyinIndex.computeIfAbsent(pinyin, pinyinFactory);
		MapFunction t9Factory = new MapFunction(2);
		WordCounter t9WordCounter = (WordCounter) t9Index.computeIfAbsent(t9, t9Factory);
		MapFunction t9WordFactory = new MapFunction(3);
		WordCounter t9Word = (WordCounter) t9WordIndex.computeIfAbsent(t9, t9WordFactory);
		// The first word gets 100000000, the second 99999999, and so on, so phrase order is kept
		// in ranking.
		int startingScore = 100000000; // earlier words in the phrase get a higher score
		// for each word make sure it is added to the dictionary
		for (String word : phrase)
		{
			pinyinWordCounter.addCount(startingScore, word); // adds the words to the new dictionary of words using pinyin
			t9WordCounter.addCount(startingScore, word); // adds the words to the new dictionary of words using t9Text
			startingScore--;
		}
		t9Word.addCount(100000000, pinyin);
	}

	// uses the pinyin given to confirm that words that are possible exist
	public final boolean isWord(String script, String newPinyin) 
	{
		String pinyin = PinyinUtils.normalize(newPinyin);
		// A single valid syllable counts as a word without any database lookup.
		if (PinyinUtils.isValidSyllable(pinyin))
		{
			return true;
		}
		String normalized = PinyinUtils.normalize(pinyin);
		// Otherwise only plain a-z input with an exact phrase match counts.
		return normalized.matches("[a-z]+") && lookupExactPhrase(script, normalized).length > 0;
	}

	//method to check that the pinyin and its t9 variant are words
	public final boolean matchesInput(String word, String input, boolean isT9) 
	{
		String t9;
		String pinyin;
		if (isT9) // means that the input given is t9 digits, not pinyin
		{
			t9 = input;
			// An empty pinyin prefix lets every spelling with these digits match.
			pinyin = "";
		}
		else   //means it is pinyin given and trying to find the t9
		{  
			t9 = toT9(input);
			pinyin = input;
		}
		String spelling = findWord(word, t9, pinyin); //finding the word using the preloaded search index
		if (spelling.isEmpty())  //no known spelling, so nothing contradicts the input
		{
			return true;
		}
		if (isT9)  //means that it is t9 typing 
		{
			return toT9(spelling).equals(input);
		}
		return spelling.equals(input);
	}

	//method that just accepts the input and then passes onto another class
	public final void recordLearned(String script, String pinyinText, String hanzi) 
	{
		// Learned pinyin is stored under the "py:" key form also used by lookupPredictions.
		String pinyinKey = "py:" + PinyinUtils.normalize(pinyinText);
		learner.recordUsage(script, pinyinKey, hanzi);
	}

	/* segmentWithSeparators: spells chosenWord with the parts of the separated
	 * input, returning the pinyin joined by separators. */
	public final String segmentWithSeparators(String script, String input, String chosenWord) 
	{
		// for each separated part: the set of words it can spell, and the part itself
		ArrayList separators = new ArrayList();
		ArrayList parts = new ArrayList();
		String[] split = PinyinUtils.normalizeInput(input).split("'", -1);
		int index = 0;
		for (int i = 0; i < split.length - 1; i++) 
		{
			if (!split[i].isEmpty()) 
			{
				parts.add(split[i]);
				separators.add(new HashSet(Arrays.asList(lookupSegments(script, split[i]))));
			}
		}
		// 39 is the apostrophe. With no apostrophe the whole input is the last part.
		String lastPart = input.substring(input.lastIndexOf(39) + 1);
		// offset reached in chosenWord -> pinyin spelled so far, each part followed by '
		Map states = new LinkedHashMap();
		states.put(0, "");
		while (index < separators.size()) 
		{
			Map newSnapshot = new LinkedHashMap();
			for (Map.Entry entry : (Set<Map.Entry>) states.entrySet()) 
			{
				int end = ((Integer) entry.getKey()).intValue();
				while (end < chosenWord.length()) 
				{
					// Steps by code point so that surrogate pairs are never split.
					end += Character.charCount(chosenWord.codePointAt(end));
					String segment = chosenWord.substring(((Integer) entry.getKey()).intValue(), end);
					if (!((Set) separators.get(index)).contains(segment))
					{
						continue;
					}
					String partText = (String) parts.get(index);
					String loose = findWord(segment, PinyinUtils.toT9Digits(partText), PinyinUtils.normalize(partText));
					if (!loose.isEmpty()) 
					{
						// putIfAbsent keeps the first spelling that reaches a given offset.
						newSnapshot.putIfAbsent(Integer.valueOf(end),(String) entry.getValue() + loose + "'");
					}
				}
			}
			index++;
			states = newSnapshot;
		}
		for (Map.Entry entry : (Set<Map.Entry>) states.entrySet()) 
		{
			String joined = PinyinUtils.normalize((String) entry.getValue());
			String loose = findWord(chosenWord, PinyinUtils.toT9Digits(joined), joined);
			if (!loose.isEmpty()) 
			{
				String rest = loose.substring(joined.length());
				// An all-digit last part is compared as digits, otherwise as pinyin.
				if ((lastPart.matches("[2-9]+") ? PinyinUtils.toT9Digits(rest) : rest).startsWith(lastPart)) 
				{
					return (String) entry.getValue() + rest;
				}
			}
			// The chunk is fully spelled and nothing follows the last separator.
			if (((Integer) entry.getKey()).intValue() == chosenWord.length() && lastPart.isEmpty()) 
			{
				return (String) entry.getValue();
			}
			loose = findWord(chosenWord.substring(((Integer) entry.getKey()).intValue()), PinyinUtils.toT9Digits(lastPart), lastPart.matches("[2-9]+") ? "" : lastPart);
			if (!loose.isEmpty()) 
			{
				return (String) entry.getValue() + loose;
			}
		}
		return "";
	}
	
	/* autoSegment: finds the pinyin spelling of chosenWord for the input t9Text,
	 * or an empty string if there is none */
	public final String autoSegment(String script, String t9Text, String chosenWord) 
	{
		if (chosenWord != null && !chosenWord.isEmpty()) 
		{
			String input = PinyinUtils.normalizeInput(t9Text);
			if (containsValidSyllable(input)) 
			{
				return segmentWithSeparators(script, input, chosenWord);
			}
			// Input without digits is already pinyin and is returned as it stands.
			if (!input.matches(".*[2-9].*"))
			{
				return input;
			}
			// i is just past the last apostrophe, or 0 if there is none.
			int i = input.lastIndexOf(39) + 1;
			String lastPinyin = PinyinUtils.normalize(input.substring(0, i));
			ArrayList words = learner.lookupWords(script, PinyinUtils.toT9Digits(input), false);
			Iterator wordIterator = words.iterator();
			while (wordIterator.hasNext()) 
			{
				CandidateEntry w = (CandidateEntry) wordIterator.next();
				String word = w.code;
				String pinyin = w.text;
				if (!word.equals(chosenWord)) continue;
				if (!pinyin.startsWith(lastPinyin))
				{
					continue;
				}
				return input.substring(0, i).concat(pinyin.substring(lastPinyin.length()));
			}
			//uses dictionary to select word as a full match over syllable boundaries
			String word = findWord(chosenWord, PinyinUtils.toT9Digits(input), lastPinyin);
			if (!word.isEmpty()) 
			{
				return input.substring(0, i).concat(word.substring(lastPinyin.length()));
			}
			String[] split = input.split("'", -1);
			Iterator segmentIter = new SegmentMatcher(input, new KeyedFunction(this, script, 3)).matchEnds(chosenWord).iterator();
			while (segmentIter.hasNext()) 
			{
				Integer end = (Integer) segmentIter.next();
				int offset = end.intValue();
				// An end at or past the chunk length leaves no rest to spell.
				if (offset >= chosenWord.length()) 
				{
					continue;
				}
				word = findWord(chosenWord.substring(offset), split[split.length - 1], "");
				if (!word.isEmpty()) 
				{
					return input.substring(0, i).concat(word);
				}
			}
		}
		return "";
	}

	/**
	 * Any file that fails to open or has a version other than 2 is closed and gives null, which
	 * makes the caller copy it again.
	 */
	public static SQLiteDatabase openValidDatabase(File dbFile) 
	{
		if (dbFile.isFile()) 
		{
			SQLiteDatabase db = null;
			try {
				db = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
				if (db.getVersion() == 2) 
				{
					return db;
				}
			} 
			catch (RuntimeException e) { }
			if (db != null) 
			{
				db.close();
			}
		}
		return null;
	}

	/**
	 * Takes at most 8 suffixes per prefix and 50 results in all. For example, 7 prefixes of 8 stop
	 * after 2 in the seventh.
	 */
	public static ArrayList<String> appendSuffixes(ArrayList<String> request, String[] suffixes) 
	{
		ArrayList<String> result = new ArrayList<String>();
		Iterator iterator = request.iterator();
		while (iterator.hasNext()) 
		{
			String prefix = (String) iterator.next();
			for (int suffix = 0; suffix < Math.min(8, suffixes.length) && result.size() < 50; suffix++) 
			{
				result.add(prefix + suffixes[suffix]);
			}
			if (result.size() >= 50) 
			{
				return result;
			}
		}
		return result;
	}
	
	@Override
	public final void close() //closes the database and cleans up 
	{
		synchronized (stateLock) 
		{
			// Set under stateLock so that a later openDictionary does nothing and readers holding
			// the lock never see a closed database.
			closed = true;
			SQLiteClosable database = t9Database;
			t9Database = null;
			prefixCache = Collections.emptyMap();
			if (database != null) 
			{
				database.close();
			}
		}
		// Outside stateLock; memoize does not cache once t9Database is null.
		objectCache.evictAll();
	}

	/**
	 * Groups by a pinyin prefix as long as parameters[0], which must exist. At most 250 rows are
	 * read, and errors are swallowed.
	 */
	public final void addTopSyllables(String selection, String[] parameters, int offset, WordCounter toPutIn) 
	{
		int len = parameters[0].length();
		String query = "SELECT substr(pinyin, 1, " + len + "), MAX(score) FROM entries WHERE " + selection + " GROUP BY substr(pinyin, 1, " + len + ") ORDER BY MAX(score) DESC LIMIT 250";
		try (Cursor cursor = t9Database.rawQuery(query, parameters)) {
			while (cursor.moveToNext()) 
			{
				String prefix = cursor.getString(0);
				int score = cursor.getInt(1);
				toPutIn.addCount(offset + score, prefix);
			}
		}
		catch (RuntimeException e) {}
	}
}
