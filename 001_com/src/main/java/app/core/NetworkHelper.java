/*
 * Tracks the device's network connection in a process-wide singleton and reports changes to
 * SocketThreadManager. Both init and onConnChange run refreshConnStatus. It asks
 * ConnectivityManager for a connected Wi-Fi network first, then for the first connected mobile
 * network, and otherwise uses the stored APN to decide whether the old connection still counts.
 * updateConnStatus and resetState rewrite the shared fields that the getters read. Notifications
 * go out only after init has finished its first refresh, and only when the connection flag,
 * connection type or network type differs.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.Proxy;
import android.text.TextUtils;

import com.torbedor.nocket.core.SocketThreadManager;

public class NetworkHelper {
    public static final String WIFI = "wifi";
    public static final String MOBILE = "mobile";
    public static final int TYPE_WIFI = 1;

    private static final String TAG = "NetworkHelper";

    private boolean connected = false;

    private boolean wifiAvailable = false;

    private String apn = null;

    private boolean proxyEnabled = false;

    private String proxyHost = null;

    private int proxyPort = 0;

    /**
     * Holds wifi or mobile. resetState leaves it untouched, so after a disconnect it still holds
     * the last type seen, and it stays null until the first Wi-Fi or mobile connection.
     */
    private String networkType;

    /**
     * Recomputed from getConnType after each connected update; resetState puts it back to
     * TYPE_WIFI.
     */
    private int connType = TYPE_WIFI;

    /**
     * Set by init after its first refresh. Until then, refreshConnStatus updates the state without
     * notifying SocketThreadManager.
     */
    public boolean initialized = false;

    /**
     * Fetched lazily from the NocketContext context on the first refresh that finds a context.
     */
    private ConnectivityManager connectivityManager = null;

    private static NetworkHelper instance;

    /**
     * Synchronized so that concurrent first calls create a single instance.
     */
    public static synchronized NetworkHelper getInstance() {
        if (instance == null) {
            instance = new NetworkHelper();
        }
        return instance;
    }

    private NetworkHelper() {
    }

    private void dumpLog() {
        Logger.info("[[dumpLog]] isConnected: " + connected
                + " connType:" + connType
                + " wifiAvailable:" + wifiAvailable
                + " apn:" + apn
                + " proxyHost:" + proxyHost
                + " proxyPort:" + proxyPort);
    }

    private void resetState() {
        this.connected = false;
        this.wifiAvailable = false;
        this.apn = null;
        this.proxyEnabled = false;
        this.proxyHost = null;
        this.proxyPort = 0;
        this.connType = TYPE_WIFI;
    }

    /**
     * Applies one NetworkInfo to the fields. CONNECTED sets the flag, DISCONNECTED clears it, and
     * any other state keeps the previous value. A null argument changes nothing.
     */
    private void updateConnStatus(NetworkInfo net) {

        Logger.info("updateConnStatus");
        if (net == null) {
            return;
        }

        if (net.getState() == State.CONNECTED) {
            this.connected = true;
        } else if (net.getState() == State.DISCONNECTED) {
            this.connected = false;
        }

        if (this.connected) {
            String typeName = net.getTypeName();
            if (typeName != null) {
                if (typeName.equalsIgnoreCase(WIFI)) {
                    // The state is cleared first so that APN and proxy values from an earlier
                    // mobile link don't survive; resetState also clears connected, so it is set
                    // again.
                    resetState();
                    this.wifiAvailable = true;
                    this.connected = true;
                    this.networkType = WIFI;
                } else if (typeName.equalsIgnoreCase(MOBILE)) {
                    resetState();
                    this.connected = true;
                    this.apn = net.getExtraInfo();
                    this.proxyHost = Proxy.getDefaultHost();
                    this.proxyPort = Proxy.getDefaultPort();
                    // proxyEnabled is true exactly when a default proxy host is returned, whatever
                    // the port.
                    this.proxyEnabled = this.proxyHost != null ? true : false;
                    this.networkType = MOBILE;
                }
            }

            // A connected network whose type is neither wifi nor mobile keeps the old fields, and
            // only connType is refreshed here.
            this.connType = getConnType();
        } else {
            resetState();
        }
    }

    private void refreshConnStatus() {
        // Without a context nothing is refreshed and no notification is sent; each later call
        // retries the lookup.
        if (this.connectivityManager == null && NocketContext.getInstance().getContext() != null) {
            this.connectivityManager = (ConnectivityManager) NocketContext.getInstance()
                    .getContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        if (this.connectivityManager == null) {
            return;
        }

        // Snapshot taken before any update, so it can be compared with the new state at the end.
        boolean oldIsConnected = this.connected;
        String oldNetworkType = this.networkType;
        int oldType = this.connType;

        NetworkInfo wifiNetInfo = null;

        // If this call fails, wifiNetInfo stays null and the code falls through to scanning all
        // networks.
        try {
            wifiNetInfo = this.connectivityManager.getNetworkInfo(TYPE_WIFI);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if (wifiNetInfo != null) {
            Logger.info("wifiNetInfo.getState()" + wifiNetInfo.getState());
        } else {
            Logger.info("wifiNetInfo is NULL");
        }

        if (wifiNetInfo != null && wifiNetInfo.getState() == State.CONNECTED) {
            updateConnStatus(wifiNetInfo);
        } else {
            NetworkInfo[] netInfos = null;
            try {
                netInfos = this.connectivityManager.getAllNetworkInfo();
            } catch (Throwable e) {
                e.printStackTrace();
            }

            if (netInfos != null) {
                boolean mobileConnected = false;
                // Only the first connected mobile entry is applied; connected entries of other
                // types are skipped.
                for (int i = 0, size = netInfos.length; i < size; i++) {
                    Logger.info("state:" + netInfos[i].getState() + " type name:" + netInfos[i].getTypeName()
                            + " apn:" + netInfos[i].getExtraInfo());
                    if (netInfos[i].getState() == State.CONNECTED) {
                        if (MOBILE.equalsIgnoreCase(netInfos[i].getTypeName())) {
                            updateConnStatus(netInfos[i]);
                            mobileConnected = true;
                            break;
                        }
                    }
                }

                // the previous connection is only re-checked when no mobile network is connected
                if (!mobileConnected && oldIsConnected) {
                    // If the old link was Wi-Fi and Wi-Fi now reports DISCONNECTED, the state is
                    // dropped. Otherwise the old state survives only while the first network whose
                    // extra info equals the stored APN is listed in a state other than
                    // DISCONNECTED. An empty APN, or no such network, resets the state.
                    if (this.wifiAvailable && wifiNetInfo != null
                            && wifiNetInfo.getState() == State.DISCONNECTED) {
                        resetState();
                    } else {
                        if (!TextUtils.isEmpty(this.apn)) {
                            boolean apnFound = false;
                            for (int i = 0, size = netInfos.length; i < size; i++) {
                                if (this.apn.equalsIgnoreCase(netInfos[i].getExtraInfo())) {
                                    if (netInfos[i].getState() == State.DISCONNECTED) {
                                        resetState();
                                    }
                                    apnFound = true;
                                    break;
                                }
                            }
                            if (!apnFound) {
                                resetState();
                            }
                        } else {
                            resetState();
                        }
                    }
                }
            }
        }
        Logger.info("[[refreshConnStatus]] oldIsConnected = " + oldIsConnected
                + " isConnected = " + this.connected);
        if (this.initialized) {
            // Notifies when the connected flag or connType changed, when the network type differs,
            // or whenever either type is null. Example: before any Wi-Fi or mobile connection
            // networkType is null, so every refresh after init notifies even when nothing changed.
            if (oldIsConnected != this.connected || oldType != this.connType || oldNetworkType == null || this.networkType == null
                    || !oldNetworkType.equals(this.networkType)) {
                SocketThreadManager.getInstance().onConnChanged(isConnected());
            }
        }
        dumpLog();
    }

    /**
     * Runs once. The flag is set only after the refresh, which is why that first refresh never
     * notifies.
     */
    public void init() {
        Logger.info("init");
        if (!this.initialized) {
            refreshConnStatus();
            this.initialized = true;
        }
    }

    public boolean isConnected() {
        return this.connected;
    }

    /**
     * True whenever getConnType gave TYPE_WIFI, which also covers a mobile link with a non-empty
     * APN.
     */
    public boolean isTypeWifi() {
        return this.connType == TYPE_WIFI;
    }

    public boolean isProxyEnabled() {
        return this.proxyEnabled;
    }

    public boolean isWifiAvailable() {
        return wifiAvailable;
    }

    /**
     * The intent is not read; every broadcast triggers a full re-query.
     */
    public void onConnChange(final Intent intent) {
        Logger.info("onConnChage");
        refreshConnStatus();
    }

    /**
     * 描述：获取当前网络连接的类型信息
     *
     * @return WiFi 可用或存在 APN 时返回 TYPE_WIFI，否则返回 -1
     */
    public int getConnType() {
        if (wifiAvailable || (apn != null && apn.length() > 0)) {
            return TYPE_WIFI;
        }

        return -1;
    }

    public String getCurrApn() {
        return apn;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public int getProxyPort() {
        return proxyPort;
    }

}
