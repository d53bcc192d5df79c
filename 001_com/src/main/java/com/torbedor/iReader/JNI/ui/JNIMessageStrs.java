package com.torbedor.iReader.JNI.ui;

public class JNIMessageStrs {
    public String str1;
    public String str2;
}
