/*
 * Callback told whether the network is connected and whether it is metered.
 */
package app.core;

public interface NetworkStateListener {
	void onNetworkStateChanged(boolean connected, boolean metered);
}
