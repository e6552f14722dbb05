// Stand-in for the device vendor's barcode service (the scanner's bound service); lets the code run without the device.
package barcode;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

public interface BarcodeService {
	int register() throws RemoteException;

	void sendCommand(int command) throws RemoteException;

	abstract class Stub extends Binder implements BarcodeService {
		public static BarcodeService fromBinder(IBinder binder) {
			return binder instanceof BarcodeService ? (BarcodeService)binder : null;
		}
	}
}
