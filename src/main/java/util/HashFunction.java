package util;

/**
 * Turns a key of any length into a short string, e.g. a file name.
 */
public interface HashFunction {

	String hash(String key);

	default String generate(String key) {
		return hash(key);
	}
}
