// Stand-in for the device's external storage: mounted and writable, as on a device (Robolectric's host reports it removed).
// Registered for every Robolectric run in src/test/resources/robolectric.properties.
package device;

import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

@Implements(Environment.class)
public class MountedStorage extends ShadowEnvironment {
	@Implementation
	protected static String getExternalStorageState() {
		return Environment.MEDIA_MOUNTED;
	}
}
