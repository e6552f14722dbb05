package text;

import java.util.ArrayList;
import java.util.List;

/**
 * Null-safe helpers for plain strings and for tab-delimited text rows.
 */
public final class DelimitedTextUtils
{
	private DelimitedTextUtils()
	{
	}

	/** Trims the string; null stays null. */
	public static String safeTrim(String s)
	{
		return s == null ? null : s.trim();
	}

	public static boolean hasText(CharSequence s)
	{
		return s != null && s.length() > 0;
	}

	public static boolean isNotEmpty(CharSequence s)
	{
		return hasText(s);
	}

	public static boolean isPresent(String s)
	{
		return hasText(s);
	}

	public static boolean isNullOrEmpty(String s)
	{
		return !hasText(s);
	}

	public static boolean areEqual(String a, String b)
	{
		return a == null ? b == null : a.equals(b);
	}

	/** Unit codes match regardless of case; two nulls match too. */
	public static boolean matches(String a, String b)
	{
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	/** Compares two strings, null counting as less than any string when nullIsLess. */
	public static int compare(String a, String b, boolean nullIsLess)
	{
		if (a == b)
			return 0;
		if (a == null)
			return nullIsLess ? -1 : 1;
		if (b == null)
			return nullIsLess ? 1 : -1;
		return a.compareTo(b);
	}

	/** Splits on the separator, keeping empty fields. */
	public static String[] split(String s, char separator)
	{
		List<String> fields = new ArrayList<String>();
		int start = 0;
		for (int i = 0; i < s.length(); i++)
		{
			if (s.charAt(i) == separator)
			{
				fields.add(s.substring(start, i));
				start = i + 1;
			}
		}
		fields.add(s.substring(start));
		return fields.toArray(new String[0]);
	}

	/** Makes a value fit one field of a tab-delimited row: null becomes "", tabs and line breaks go. */
	public static String escape(String s)
	{
		return s == null ? "" : s.replace("\t", "").replace("\r", "").replace("\n", "");
	}
}
