package content;

/**
 * Gives two string forms: toText and getValue.
 */
public interface ValueHolder
{
	String toText();

	String getValue();
}
