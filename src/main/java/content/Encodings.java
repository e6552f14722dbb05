package content;

import java.nio.charset.Charset;

/**
 * The text encodings: UTF-8, and ISO-8859-1 where none is declared.
 */
public final class Encodings
{
	public static final Charset charset = Charset.forName("UTF-8");

	public static final Charset fallbackCharset = Charset.forName("ISO-8859-1");

	private Encodings()
	{
	}
}
