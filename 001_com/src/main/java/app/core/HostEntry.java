package app.core;

import java.io.Serializable;

public class HostEntry implements Serializable {

	/**
	 * A fixed serialVersionUID keeps stored entries readable after compatible class changes.
	 */
	private static final long serialVersionUID = 2198060985101877636L;
	/**
	 * 编号
	 */
	public String number;
	/**
	 * 目标主机名
	 */
	public String title;
	/**
	 * 目标主机地址
	 */
	public String address;
	/**
	 * 目标主机端口
	 */
	public int port;
	/**
	 * 主机详细信息 
	 */
	public String detail;
	/**
	 * The four-argument constructor leaves id and number unset; id comes only from setId.
	 */
	public int id;
	/** The notification id it is shown under. */
	public int notificationId;
	/** The JSON extra of a page or download notice. */
	public String label;
	
	public HostEntry(){};
	
	public void setId(int id){
		this.id = id;
	}
	
	public HostEntry(String name, String address, int port, String detail){
		this.title = name;
		this.address = address;
		this.port = port;
		this.detail = detail;
	}

}
