package unnamed;

public enum KeyboardLanguage {

	/**
	 * Row count and row lengths differ per language (Russian has 12, 11 and 9 keys), so code using
	 * rows must not assume a fixed grid.
	 */
	ENGLISH("EN", "English", ",", ".", false, "qwertyuiop", "asdfghjkl", "zxcvbnm"),
	SPANISH("ES", "Español", ",", ".", false, "qwertyuiop", "asdfghjklñ", "zxcvbnm"),
	RUSSIAN("RU", "Русский", ",", ".", false, "йцукенгшщзхъ", "фывапролджэ", "ячсмитьбю"),
	/** Arabic RTL layout. */
	ARABIC("AR", "العربية", "،", ".", true, "ضصثقفغعهخحجد", "شسيبلاتنمكط", "ئءؤرذىةوزظ"),
	FRENCH("FR", "Français", ",", ".", false, "azertyuiop", "qsdfghjklm", "wxcvbn"),
	GERMAN("DE", "Deutsch", ",", ".", false, "qwertzuiopü", "asdfghjklöä", "yxcvbnm"),
	PORTUGUESE("PT", "Português", ",", ".", false, "qwertyuiop", "asdfghjklç", "zxcvbnm"),
	ITALIAN("IT", "Italiano", ",", ".", false, "qwertyuiopè", "asdfghjklòà", "zxcvbnm"),
	TURKISH("TR", "Türkçe", ",", ".", false, "qwertyuıopğü", "asdfghjklşi", "zxcvbnmöç"),
	KOREAN("KO", "한국어", ",", ".", false, "ㅂㅈㄷㄱㅅㅛㅕㅑㅐㅔ", "ㅁㄴㅇㄹㅎㅗㅓㅏㅣ", "ㅋㅌㅊㅍㅠㅜㅡ");

	/** Short language code */
	public final String code;

	/** Display name shown in the language picker */
	public final String displayName;

	/** Comma key label */
	public final String commaKey;

	/** Period key label */
	public final String periodKey;

	/** True if this language is right-to-left */
	public final boolean rightToLeft;

	/** Letter rows, from top to bottom. */
	public final String[] rows;

	private KeyboardLanguage(String code, String displayName, String commaKey, String periodKey, boolean rtl,
			String... rows) {
		this.code = code;
		this.displayName = displayName;
		this.commaKey = commaKey;
		this.periodKey = periodKey;
		this.rightToLeft = rtl;
		// The varargs rows are kept in the order given, from top to bottom.
		this.rows = rows;
	}
}
