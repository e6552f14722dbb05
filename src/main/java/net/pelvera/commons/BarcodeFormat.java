package net.pelvera.commons;

/**
 * Symbology of a scan as the scanner reports it; a negative value means nothing was read.
 */
public enum BarcodeFormat
{
	NOT_READ,
	DECODED;

	public static BarcodeFormat fromInt(int value)
	{
		return value < 0 ? NOT_READ : DECODED;
	}
}
