/*
 * Declares factory methods for log and network-type providers, plus public fields that hold them.
 */
package com.torbedor.net;

import app.core.LogHandler;
import app.core.NetworkTypeProvider;

abstract class NetHandlerBase {
	
	public abstract LogHandler getLogHandler();

	public abstract NetworkTypeProvider getNetWorkHandler();

	public LogHandler logHandler;
	public NetworkTypeProvider networkHandler;
	
}
