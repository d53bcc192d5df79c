package app.core;

import java.io.File;

/** One file of a Wi-Fi upload: the name the browser sent and where it is being written. */
public class UploadFileInfo {
    private final String name;
    public String extension;
    public File file;

    public UploadFileInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** A name ending in '/' stands for a folder. */
    public boolean isDirectory() {
        return name != null && name.endsWith("/");
    }
}
