package error;

import app.check.TextUtils2;

public class StatusCodeException extends ServiceException
{
	public StatusCodeException(int statusCode, String reasonPhrase)
	{
		// When the reason phrase is empty, String.format ignores the unused extra argument; 404
		// with "Not Found" gives "status code: 404, reason phrase: Not Found".
		super(String.format("status code: %d" + (TextUtils2.isEmpty(reasonPhrase) ? "" : ", reason phrase: %s"), statusCode, reasonPhrase));
	}
}
