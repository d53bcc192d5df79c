/*
 * Binder client side for a remote service that returns an ID string. Stub.asInterface gives back
 * the in-process object when the binder holds one, and otherwise wraps the binder in Proxy.
 * Proxy.getOpenId writes three strings into a Parcel, runs transaction 1 and reads one string
 * back.
 */
package app.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IOpenIdService extends IInterface {

    public static abstract class Stub extends Binder implements IOpenIdService {
        public static IOpenIdService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            // Same descriptor string that getOpenId writes as its interface token.
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.heytap.openid.IOpenID");
            if (queryLocalInterface != null && (queryLocalInterface instanceof IOpenIdService)) {
                return (IOpenIdService) queryLocalInterface;
            }
            return new Proxy(iBinder);
        }

        public static class Proxy implements IOpenIdService {
            public IBinder remote;

            public Proxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            public String getOpenId(String str, String str2, String str3) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.heytap.openid.IOpenID");
                    obtain.writeString(str);
                    obtain.writeString(str2);
                    obtain.writeString(str3);
                    // Synchronous call with flags 0; readException rethrows any exception reported
                    // in the reply before the result string is read.
                    this.remote.transact(1, obtain, obtain2, 0);
                    obtain2.readException();
                    return obtain2.readString();
                } finally {
                    // Both pooled parcels are recycled in finally, even when transact or
                    // readException throws.
                    obtain2.recycle();
                    obtain.recycle();
                }
            }
        }
    }
}
