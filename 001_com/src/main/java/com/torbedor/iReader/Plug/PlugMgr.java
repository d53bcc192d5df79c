/*
 * Holds a lazily created single instance reached through `getInstance`. The constructor is
 * private, `loadPlug` has an empty body and `getFee` returns null for every name.
 */
package com.torbedor.iReader.Plug;

import com.torbedor.iReader.Plug.Fee.IPlugFee;

import java.util.List;

public class PlugMgr {
	private static PlugMgr instance;
	@SuppressWarnings("unused")
	private IPlatform platform;
	public List<PlugInfo> plugInfos;
	
	
	private PlugMgr()
	{
		
	}
	public static PlugMgr getInstance(){
		if (instance==null){
			instance= new PlugMgr();
		}
		return instance;
	}
	public void loadPlug(String name){
	}
	public IPlugFee getFee(String name){
		return null;
		
	}

}
