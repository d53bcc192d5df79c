package com.torbedor.iReader.guide;

/**
 * The feature guide as the HTML reader names it.
 */
public class ReadGuide extends GuideHelper {
}
