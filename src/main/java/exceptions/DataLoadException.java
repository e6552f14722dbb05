package exceptions;

/**
 * Data that was asked for could not be loaded.
 */
public class DataLoadException extends Exception
{
	public DataLoadException(String message)
	{
		super(message);
	}
}
