package com.torbedor.iReader.tools;

/** The name some callers use for BitmapUtil. */
public class BitmapUtils extends BitmapUtil {
}
