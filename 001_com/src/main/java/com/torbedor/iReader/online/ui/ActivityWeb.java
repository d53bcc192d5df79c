package com.torbedor.iReader.online.ui;

/**
 * The activity that shows web pages; it hosts its page the same way as ActivityOnline.
 */
public class ActivityWeb extends ActivityOnline {
}
