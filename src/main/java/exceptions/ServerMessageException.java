package exceptions;

/**
 * A message from the server (or about it) to be shown to the user as it is.
 */
public class ServerMessageException extends Exception
{
	public ServerMessageException(String message)
	{
		super(message);
	}
}
