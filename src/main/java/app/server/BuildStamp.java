/*
 * Holds one fixed build timestamp as a public constant Date.
 */
package app.server;

import java.util.Date;

public final class BuildStamp {

    public static final Date BUILD_DATE = new Date(1638517089100L);

}
