package encoding;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import content.ValueHolder;

/**
 * Writes name/value pairs as an application/x-www-form-urlencoded string.
 */
public final class UrlEncoder
{
	private UrlEncoder()
	{
	}

	/**
	 * Joins the pairs with '&amp;' as name=value; a null value gives the bare name.
	 */
	public static String format(List<ValueHolder> parameters, String charset)
	{
		StringBuilder result = new StringBuilder();
		try
		{
			for (ValueHolder parameter : parameters)
			{
				if (result.length() > 0)
					result.append('&');
				result.append(URLEncoder.encode(parameter.toText(), charset));
				if (parameter.getValue() != null)
					result.append('=').append(URLEncoder.encode(parameter.getValue(), charset));
			}
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalArgumentException(e);
		}
		return result.toString();
	}
}
