/*
 * Abstract holder of a path fixed by the constructor, plus a public File and last-info value that
 * start null until assigned; toString prints all three.
 */
package app.core;

import java.io.File;

public abstract class BaseStatFile {

    public Marker7 lastInfo = null;

    public String path = null;

    public File file = null;

    public BaseStatFile(String p) {
        path = p;
    }

    @Override
    public String toString() {
        return "BaseStatFile{" +
                "mPath='" + path + '\'' +
                ", mFile=" + file +
                ", mLastInfo=" + lastInfo +
                '}';
    }

}
