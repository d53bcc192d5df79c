/*
 * Binder interface for a device-ID service. asInterface turns an IBinder into a DeviceIdInterface:
 * a null binder gives null, a same-process object registered under the service descriptor is
 * returned directly, and anything else is wrapped in a Proxy.
 */
package app.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface DeviceIdInterface extends IInterface {
    abstract class Stub extends Binder implements DeviceIdInterface {
        public static DeviceIdInterface asInterface(IBinder binder) {
            DeviceIdInterface iface;
            if (binder == null) {
                iface = null;
            } else {
                // queryLocalInterface returns non-null only when the binder lives in this process
                // and was attached with this descriptor.
                android.os.IInterface local = binder.queryLocalInterface("com.zui.deviceidservice.IDeviceidInterface");
                if (local != null && local instanceof DeviceIdInterface) {
                    iface = (DeviceIdInterface) local;
                } else {
                    iface = new DeviceIdInterface.Stub.Proxy(binder);
                }
            }
            return iface;
        }

        /**
         * Proxy only holds the remote binder and hands it back from asBinder; it adds no
         * transactions of its own.
         */
        public static class Proxy implements DeviceIdInterface {
            public IBinder remote;

            public Proxy(IBinder marker) {
                remote = marker;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }
        }
    }
}
