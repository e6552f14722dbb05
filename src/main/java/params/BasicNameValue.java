package params;

import content.ValueHolder;

/**
 * A request parameter: a name and its value, which may be null.
 */
public class BasicNameValue implements ValueHolder
{
	private final String name;
	private final String value;

	public BasicNameValue(String name, String value)
	{
		this.name = name;
		this.value = value;
	}

	public String toText()
	{
		return name;
	}

	public String getValue()
	{
		return value;
	}
}
