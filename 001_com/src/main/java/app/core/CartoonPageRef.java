/*
 * Serializable holder tying a page index to its HeadTask page and CartoonChapter; Java
 * serialization succeeds only if those two objects, when non-null, are serializable too.
 */
package app.core;

import com.torbedor.iReader.cartoon.HeadTaskManager.HeadTask;
import com.torbedor.iReader.cartoon.CartoonChapter;

import java.io.Serializable;

public class CartoonPageRef implements Serializable {
	public int index;
	public HeadTask page;
	public CartoonChapter chapter;
	
	/**
	 * Parameter order is index, page, chapter.
	 */
	public CartoonPageRef(int i, HeadTask p, CartoonChapter c) {
		this.index = i;
		this.page = p;
		this.chapter = c;
	}

}
