/*
 * Holds groups of file lists, a cursor starting at -1 (no group yet) and a done flag.
 */
package app.core;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileBatch extends BaseStatFile {
    public boolean done = false;
    public List<List<File>> fileGroups = new ArrayList<>();
    public int currentIndex = -1;

    public FileBatch() {
        super("");
    }
}
