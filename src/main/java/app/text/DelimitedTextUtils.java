package app.text;

import java.text.Normalizer;

/**
 * Text search helpers: matching ignores case and accents.
 */
public final class DelimitedTextUtils
{
	private DelimitedTextUtils()
	{
	}

	public static boolean isEmpty(CharSequence s)
	{
		return s == null || s.length() == 0;
	}

	public static boolean isNotEmpty(CharSequence s)
	{
		return !isEmpty(s);
	}

	public static boolean containsToken(String text, String token)
	{
		return text != null && token != null && text.contains(token);
	}

	/** True when the text holds the search string, ignoring case and accents. */
	public static boolean matches(String text, CharSequence search)
	{
		return text != null && findMatch(normalize(text), search) >= 0;
	}

	/** Index of the search string in text that is already lower case and without accents, or -1. */
	public static int findMatch(String normalizedText, CharSequence search)
	{
		return findNextMatch(normalizedText, search, 0);
	}

	public static int findNextMatch(String normalizedText, CharSequence search, int fromIndex)
	{
		if (normalizedText == null || isEmpty(search))
			return -1;
		return normalizedText.indexOf(normalize(search.toString()), fromIndex);
	}

	private static String normalize(String s)
	{
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "").toLowerCase();
	}
}
