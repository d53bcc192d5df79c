/*
 * Adapts a remote device-identifier service for ServiceBinder. asInterface wraps the raw binder,
 * and queryIds makes two synchronous binder calls on the wrapped service. It returns the
 * identifier string paired with a boolean flag, or null when the service is null.
 */
package app.core;

import android.os.IBinder;
import android.os.Parcel;
import android.util.Pair;

public final class OpenDeviceIdAdapter implements ServiceBinder.Callback {
   @Override
   public Object queryIds(Object service) throws Exception {
      IOpenDeviceService deviceService = (IOpenDeviceService) service;
      Pair<String, Boolean> pair;
      if (deviceService == null) {
         pair = null;
      } else {
         // Requires the proxy type produced by asInterface; any other implementation of the
         // interface would throw ClassCastException here.
         IOpenDeviceService.Stub.Proxy proxy = (IOpenDeviceService.Stub.Proxy) deviceService;

         // Transaction 1 returns the identifier string
         Parcel data = Parcel.obtain();
         Parcel reply = Parcel.obtain();
         String id;
         try {
            // The remote side checks this interface token before it handles the transaction, so it
            // must match the service's descriptor.
            data.writeInterfaceToken("com.uodis.opendevice.aidl.OpenDeviceIdentifierService");
            proxy.remote.transact(1, data, reply, 0);
            // Rethrows any exception the service wrote into the reply before the result is read.
            reply.readException();
            id = reply.readString();
         } finally {
            // Recycling in finally returns both Parcels to the pool even when transact or a read
            // throws.
            reply.recycle();
            data.recycle();
         }

         // Transaction 2 returns a flag as an int
         Parcel flagData = Parcel.obtain();
         Parcel flagReply = Parcel.obtain();
         boolean flag;
         try {
            flagData.writeInterfaceToken("com.uodis.opendevice.aidl.OpenDeviceIdentifierService");
            proxy.remote.transact(2, flagData, flagReply, 0);
            flagReply.readException();
            // Any nonzero int counts as true.
            flag = flagReply.readInt() != 0;
         } finally {
            flagReply.recycle();
            flagData.recycle();
         }

         pair = new Pair<>(id, flag);
      }
      return pair;
   }

   @Override
   public Object asInterface(IBinder binder) {
      return IOpenDeviceService.Stub.asInterface(binder);
   }
}
