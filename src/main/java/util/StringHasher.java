package util;

/**
 * Classe contenente metodi di utilit&agrave; per generare stringhe ad un numero
 * limitato di caratteri codificati partendo da stringhe a lunghezza indefinita.
 *
 */
public class StringHasher implements HashFunction {

	/**
	 * Decimal form of hashCode(): up to 11 characters, possibly negative, and different keys can
	 * give the same result. A null key throws NullPointerException.
	 */
	@Override
	public String hash(String key) {		
		return String.valueOf(key.hashCode());
	}

}
