package attrs;

/** Attribute ids and the indexes used to read them from a styled attribute set. */
public final class StyleableIds
{
	/**
	 * Offsets are positions in ATTR_IDS; positions 1 and 2 have no named offset.
	 */
	public static final int OFFSET_ZERO = 0;

	public static final int OFFSET_THREE = 3;
	public static final int OFFSET_FOUR = 4;
	public static final int OFFSET_FIVE = 5;
	public static final int ATTR_IDS[] = new int[]{16842948, 16842993, 2130903162, 2130903204, 2130903216, 2130903222};

}
