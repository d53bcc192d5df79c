package com.torbedor.iReader.JNI.tuya;

public interface JNITuyaDataLoader {
}
