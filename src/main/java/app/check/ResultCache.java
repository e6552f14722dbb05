package app.check;

/**
 * A cache of results, handed out by an item source.
 */
public interface ResultCache {
}
