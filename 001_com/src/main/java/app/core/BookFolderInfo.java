/*
 * Serializable record for one shelf folder: identity, name, author, path, cover URL and two book
 * counts; only totalBookCount has a getter.
 */
package app.core;

import java.io.Serializable;

public class BookFolderInfo implements Serializable {
	private static final long serialVersionUID = 8440157263304885216L;
	public String id;
	public String name;
	public String author;
	public String filePath;
	public String coverUrl;
	public int totalBookCount;
	public int bookCount;
	
	public int getTotalBookCount() {
		return totalBookCount;
	}
}
