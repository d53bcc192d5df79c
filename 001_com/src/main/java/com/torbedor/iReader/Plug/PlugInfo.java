/*
 * Private fields describing one plugin; the class declares no constructor or accessors.
 */
package com.torbedor.iReader.Plug;

public class PlugInfo {
	private int version;
	private String name;
	private String url;
	private String packageName;
	private boolean updatable;
	private boolean enabled;
	private PlugType type;
	private String iconPath;
}
