package com.torbedor.iReader.Platform.Share;

/**
 * Result of the share editor: the text the user typed and the saved screen image path ("" if none).
 */
public interface IShareEdit {
    void onEdit(String text, String imagePath);
}
