/*
 * Switches the native core into its KeWaiShu edition with one static call, logging before and
 * after it.
 */
package com.torbedor.iReader.JNI.reflect;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.tools.LOG;

public class CoreConfiger {
	
	public static void configEdition(){
		LOG.e("MD_DEBUG CoreConfiger configEdition 111");
		core.enableKeWaiShuEdition();
		LOG.e("MD_DEBUG CoreConfiger configEdition 222");
	}

}
