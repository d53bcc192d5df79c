/*
 * BaseStatFile reader for a given path, defaulting to "proc/self/stat", with ')' as its delimiter
 * constant.
 */
package app.core;

public class ProcStatReader extends BaseStatFile {

    public static final Character STAT_DELIMITER = ')';


    public ProcStatReader(String statFilePath) {
        super(statFilePath);
    }


    public ProcStatReader() {
        this("proc/self/stat");
    }
}
