/*
 * Client side of a Binder interface for a device-ID service, named by its interface descriptor.
 * asInterface returns null for a null binder, the in-process object if queryLocalInterface finds
 * one, and otherwise a Proxy around the remote binder. Proxy.getDeviceId writes the interface
 * token, makes a blocking call with transaction code 1, rethrows any remote exception through
 * readException, and reads the reply string.
 */
package app.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDeviceIdService extends IInterface {
    public static abstract class Stub extends Binder implements IDeviceIdService {
        public static IDeviceIdService asInterface(IBinder service) {
            if (null == service) {
                return null;
            }
            IInterface localInterface = service
                    .queryLocalInterface("com.samsung.android.deviceidservice.IDeviceIdService");
            if (null != localInterface && (localInterface instanceof IDeviceIdService)) {
                return (IDeviceIdService) localInterface;
            }
            // Each call that falls through to this line creates a new Proxy.
            return new IDeviceIdService.Stub.Proxy(service);
        }

        public static class Proxy implements IDeviceIdService {
            public IBinder mRemote;

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            public Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public String getDeviceId() throws RemoteException {
                String str = null;
                Parcel localParcel1 = Parcel.obtain();
                Parcel localParcel2 = Parcel.obtain();
                try {
                    localParcel1.writeInterfaceToken("com.samsung.android.deviceidservice.IDeviceIdService");
                    mRemote.transact(1, localParcel1, localParcel2, 0);
                    localParcel2.readException();
                    str = localParcel2.readString();
                } finally {
                    // Both parcels are recycled in finally, even when transact or readException
                    // throws.
                    localParcel2.recycle();
                    localParcel1.recycle();
                }
                return str;
            }
        }
    }
}
