package content;

/**
 * Base type of the item sources.
 */
public interface ItemBase
{
}
