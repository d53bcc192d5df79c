/*
 * Upload task named "client" that carries the device's client data map. On success it stores the
 * value from DeviceInfoUtil.getClientDataSign under "clientdatasign"; a failure stores nothing.
 */
package app.core;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.tools.LOG;

public class ClientDataUploader extends RealtimeUploadTask {

    public ClientDataUploader() {
        super("client", DeviceInfoUtil.getClientDataMap());
    }

    @Override
    public void reportSuccess() {
        LOG.d("ClientData Upload success");
        String sign = DeviceInfoUtil.getClientDataSign(BEvent.getAppContext());
        SPHelperTemp.getInstance().setString("clientdatasign", sign);
    }

    @Override
    public void reportFailure() {

    }
}
