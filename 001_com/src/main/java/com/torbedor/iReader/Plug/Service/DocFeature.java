/*
 * Plugin service whose feature string comes from a native method. It reports a fixed length of
 * 10*1024 = 10240, direction false and version 1. `setPlatform` returns true without storing the
 * platform.
 */
package com.torbedor.iReader.Plug.Service;

import com.torbedor.iReader.Plug.IPlatform;
import com.torbedor.iReader.Plug.IPlug;

public class DocFeature implements IPlugDFService,IPlug {
	private static final int VERSION_CODE=1;
	private  IPlatform platform;

	@Override
	public String getFeatureStr(String strFrom) { 
		 return getDFStr(strFrom);
	}

	/**
	 * The native library must be loaded before the first call, or Java throws
	 * `UnsatisfiedLinkError`.
	 */
	private native String getDFStr(String strFrom);

	@Override
	public int getDocStrLen() {
		return 10*1024;
	}

	@Override
	public boolean getDocDirction() {
		return false;
	}
	@Override
	public String getPlugInfo() {
		return null;
	}
	@Override
	public int getVer() {
		return VERSION_CODE;
	}
	@Override
	public boolean setPlatform(IPlatform platform) {
		return true;
	}

}
