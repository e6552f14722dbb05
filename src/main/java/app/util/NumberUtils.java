/*
 * Holds a shared constant of 100 for percentage math and a null-aware Long comparison.
 */
package app.util;

import java.math.BigDecimal;

public class NumberUtils {

    public static final BigDecimal HUNDRED = new BigDecimal(100);

    /**
     * Null ranks below any value and two nulls are equal; for example, (null, 5) gives -1.
     */
    public static int compareNullableLongs(Long val1, Long val2) {
        if (val1 == null && val2 == null) {
            return 0;
        }
        if (val2 == null) {
            return 1;
        }
        if (val1 == null) {
            return -1;
        }

        if (val1 > val2) {
            return 1;
        }
        else if (val1 < val2) {
            return -1;
        }

        return 0;
    }

}
