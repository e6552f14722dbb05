/*
 * Encodes the parameters into bytes once, at construction, so the reported length and the written
 * bytes always agree.
 */
package entity;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

import content.ValueHolder;
import encoding.UrlEncoder;
import params.BasicNameValue;

/**
 * The body of a form POST: the url-encoded pairs and their content type.
 */
public class FormBody
{
	private final byte[] content;
	private final ValueHolder contentType;

	public FormBody(List<ValueHolder> parameters, String charset) throws UnsupportedEncodingException
	{
		// With no charset the bytes are ISO-8859-1 and the header carries no charset; "UTF-8"
		// gives "application/x-www-form-urlencoded; charset=UTF-8".
		String cs = charset != null ? charset : "ISO-8859-1";
		this.content = UrlEncoder.format(parameters, cs).getBytes(cs);
		this.contentType = new BasicNameValue("Content-Type", "application/x-www-form-urlencoded"
				+ (charset != null ? "; charset=" + charset : ""));
	}

	public FormBody(List<ValueHolder> parameters) throws UnsupportedEncodingException
	{
		this(parameters, null);
	}

	public ValueHolder getContentType()
	{
		return contentType;
	}

	public long getContentLength()
	{
		return content.length;
	}

	public void writeTo(OutputStream out) throws IOException
	{
		// Flushes but leaves the stream open; every call writes the same bytes.
		out.write(content);
		out.flush();
	}
}
