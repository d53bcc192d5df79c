/*
 * Binder interface with the usual Stub and Proxy pair; the proxy only holds the remote binder and
 * hands it back through asBinder.
 */
package app.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface MsaIdService extends IInterface
{
	public static abstract class Stub extends Binder implements MsaIdService
	{
		/**
		 * A null binder gives null. A same-process object registered under the descriptor is
		 * returned directly; otherwise the binder is wrapped in a new Proxy.
		 */
		public static MsaIdService asInterface(IBinder binder)
		{
			if (binder == null)
			{
				return null;
			}
			IInterface localInterface = binder.queryLocalInterface("com.bun.lib.MsaIdInterface");
			if (localInterface != null && localInterface instanceof MsaIdService)
			{
				return (MsaIdService) localInterface;
			}
			return new Proxy(binder);
		}

		public static class Proxy implements MsaIdService
		{
			public IBinder remote;

			public Proxy(IBinder iBinder)
			{
				this.remote = iBinder;
			}

			@Override
			public IBinder asBinder()
			{
				return this.remote;
			}
		}
	}
}
