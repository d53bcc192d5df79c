/*
 * Binder interface for a remote device service. Stub.asInterface returns null for a null binder,
 * and otherwise either a matching local object or a Proxy that only holds the binder and returns
 * it from asBinder.
 */
package app.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface IOpenDeviceService extends IInterface {
    abstract class Stub extends Binder implements IOpenDeviceService {
        public static class Proxy implements IOpenDeviceService {
            public IBinder remote;

            public Proxy(IBinder binder) {
                remote = binder;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }
        }

        public static IOpenDeviceService asInterface(IBinder obj) {
            if (obj == null) return null;
            // An object registered under this descriptor in the same process is returned without
            // wrapping.
            IInterface iin = obj.queryLocalInterface("com.uodis.opendevice.aidl.OpenDeviceIdentifierService");
            if (iin != null && iin instanceof IOpenDeviceService) {
                return (IOpenDeviceService) iin;
            }
            return new Proxy(obj);
        }
    }
}
