package com.torbedor.iReader.JNI.ui;

public class JNIAdItem {
}
