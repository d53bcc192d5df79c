/*
 * Connects to the Samsung device ID service. The base connector is given the service package, and
 * createIntent names the service class explicitly. The adapter turns the bound IBinder into an
 * IDeviceIdService and reads the device ID string from it.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public final class SamsungDeviceIdConnector extends BinderServiceConnector<IDeviceIdService> {

    public SamsungDeviceIdConnector() {
        super("com.samsung.android.deviceidservice");
    }

    @Override
    public Intent createIntent(Context context) {
        Intent intent = new Intent();
        intent.setClassName("com.samsung.android.deviceidservice",
                "com.samsung.android.deviceidservice.DeviceIdService");
        return intent;
    }

    @Override
    public ServiceBinding.Adapter<IDeviceIdService, String> createAdapter() {
        return new ServiceBinding.Adapter<IDeviceIdService, String>() {
            @Override
            public String transform(IDeviceIdService service) throws Exception {
                // The cast requires the object returned by asService to be an
                // IDeviceIdService.Stub.Proxy. A remote failure surfaces as the declared
                // Exception.
                return ((IDeviceIdService.Stub.Proxy) service).getDeviceId();
            }

            @Override
            public IDeviceIdService asService(IBinder iBinder) {
                return IDeviceIdService.Stub.asInterface(iBinder);
            }
        };
    }
}
