package com.torbedor.iReader.sign;

import java.io.Serializable;

/**
 * Something the audio player can play: the address it plays from.
 */
public class PlayTasker implements Serializable {
	public String mUrl;
}
