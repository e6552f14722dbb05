package error;

import java.io.IOException;

/**
 * A failure reported by the remote service.
 */
public class ServiceException extends IOException
{
	public ServiceException(String message)
	{
		super(message);
	}
}
