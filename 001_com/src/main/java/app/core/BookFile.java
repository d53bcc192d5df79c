package app.core;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.io.Serializable;
import java.util.Comparator;

/**
 * One file-browser entry for a file or a folder. load fills its fields from disk.
 */
public final class BookFile implements Serializable, OpenableBookFile {

    /**
     * A fixed serialVersionUID keeps previously serialized instances readable after the class
     * changes.
     */
    private static final long serialVersionUID = -856572194359751574L;
    public boolean   checked;
    public boolean   folder = false;
    public File      file;
    public boolean   hidden;
    public String    name;
    public long      size;
    /**
     * New instances start as STATE_READY; load sets STATE_EMPTY and never changes it back.
     */
    public int       state  = STATE_READY;

    public boolean   locked;

    public int       bookType;   //书籍类型
    public String    author;
    public String    extension;
    public String    sortKey;    // pinyin of name, used for sorting

    /**
     * Type codes 14–22 are the same set that isOfficeType accepts.
     */
    @Override
    public boolean isLocal() {
        return bookType == 14
            || bookType == 15
            || bookType == 16
            || bookType == 17
            || bookType == 18
            || bookType == 19
            || bookType == 20
            || bookType == 21
            || bookType == 22;
    }

    public final static int STATE_EMPTY    = 0;
    public final static int STATE_READY    = 1;

    public BookFile() {

    }

    /**
     * Passes a null sortKey, so the key is computed from the name by core.getPinYinStr.
     */
    public BookFile(File file) {
        load(file, null);
        this.checked = false;
    }

    /**
     * Folders come first, then the newest modification time. lastModified is read from disk on
     * every comparison, so file must be non-null.
     */
    public static class ByModifiedComparator implements Comparator<BookFile> {

        @Override
        public int compare(BookFile a, BookFile b) {
            long am = a.file.lastModified();
            long bm = b.file.lastModified();

            if (a.isFolder() && !b.isFolder())
                return -1;
            if (b.isFolder() && !a.isFolder())
                return 1;

            if (am < bm)
                return 1;
            else if (am > bm)
                return -1;
            else
                return 0;
        }

    }

    /**
     * Folders come first, then ascending current length on disk; the cached size field is not
     * used.
     */
    public static class BySizeComparator implements Comparator<BookFile> {

        @Override
        public int compare(BookFile a, BookFile b) {
            long as = a.file.length();
            long bs = b.file.length();

            if (a.isFolder() && !b.isFolder())
                return -1;
            if (b.isFolder() && !a.isFolder())
                return 1;

            if (as > bs)
                return 1;
            else if (as < bs)
                return -1;
            else
                return 0;
        }

    }

    /**
     * Folders come first, then a null sortKey sorts before any non-null key. Otherwise
     * String.compareTo applies, which is case-sensitive.
     */
    public static class ByNameComparator implements Comparator<BookFile> {

        @Override
        public int compare(BookFile a, BookFile b) {
            if (a.isFolder() && !b.isFolder())
                return -1;
            if (b.isFolder() && !a.isFolder())
                return 1;

            if (a.sortKey == null && b.sortKey == null)
                return 0;

            if (a.sortKey == null)
                return -1;
            if (b.sortKey == null)
                return 1;

            return a.sortKey.compareTo(b.sortKey);
        }

    }

    /**
     * Matching ignores case through toLowerCase, and unknown extensions give -1. Here "htm" and
     * "html" map to 4, and images map to 6.
     */
    public static int getTypeFromExtension(String ex) {
        ex = ex.toLowerCase();
        if (ex.equals("txt") || ex.equals("text")) {
            return 1;
        } else if (ex.equals("ebk3")) {
            return 9;
        } else if (ex.equals("epub")) {
            return 5;
        } else if (ex.equals("umd")) {
            return 2;
        } else if (ex.equals("pdf")) {
            return 12;
        } else if (ex.equals("doc")) {
            return 14;
        } else if (ex.equals("docx")) {
            return 15;
        } else if (ex.equals("wps")) {
            return 16;
        } else if (ex.equals("xls")) {
            return 17;
        } else if (ex.equals("xlsx")) {
            return 18;
        } else if (ex.equals("et")) {
            return 19;
        } else if (ex.equals("ppt")) {
            return 20;
        } else if (ex.equals("pptx")) {
            return 21;
        } else if (ex.equals("dps")) {
            return 22;
        } else if (ex.equals("jpg") || ex.equals("png") || ex.equals("gif") || ex.equals("bmp") || ex.equals("jpeg")) {
            return 6;
        } else if (ex.equals("htm") || ex.equals("html")) {
            return 4;
        } else if (ex.equals("chm")) {
            return 3;
        } else if (ex.equals("pdb") || ex.equals("prc")) {
            return 7;
        } else if (ex.equals("ebk2")) {
            return 8;
        } else if (ex.equals("mobi")) {
            return 25;
        } else if (ex.equals("azw3")) {
            return 31;
        } else if (ex.equals("zyepub")) {
            return 24;
        } else {
            return -1;
        }
    }

    /**
     * Unknown extensions give 11, not -1, and image extensions fall into that case. A name with no
     * dot is matched whole as its extension.
     */
    public final static int getTypeFromPath(String path) {
        File file = new File(path);
        String temp = file.getName();
        int dot = temp.lastIndexOf('.');
        String ex = (dot != -1 ? temp.substring(dot + 1) : temp).toLowerCase();
        if (ex.equalsIgnoreCase("htm") || ex.equalsIgnoreCase("html")) {
            return 4;
        } else if (ex.equalsIgnoreCase("chm")) {
            return 3;
        } else if (ex.equalsIgnoreCase("txt") || ex.equalsIgnoreCase("text")) {
            return 1;
        } else if (ex.equalsIgnoreCase("epub")) {
            return 5;
        } else if (ex.equalsIgnoreCase("ebk2")) {
            return 8;
        } else if (ex.equalsIgnoreCase("pdf")) {
            return 12;
        } else if (ex.equals("doc")) {
            return 14;
        } else if (ex.equals("docx")) {
            return 15;
        } else if (ex.equals("wps")) {
            return 16;
        } else if (ex.equals("xls")) {
            return 17;
        } else if (ex.equals("xlsx")) {
            return 18;
        } else if (ex.equals("et")) {
            return 19;
        } else if (ex.equals("ppt")) {
            return 20;
        } else if (ex.equals("pptx")) {
            return 21;
        } else if (ex.equals("dps")) {
            return 22;
        } else if (ex.equals("mobi")) {
            return 25;
        } else if (ex.equals("azw3")) {
            return 31;
        } else if (ex.equals("zyepub")) {
            return 24;
        } else if (ex.equalsIgnoreCase("ebk3")) {
            String lower = file.getName().toLowerCase();
            if (lower.indexOf("oo") >= 0) {
                return 10;
            }
            lower.indexOf("ff");
            return 9;
        } else if (ex.equalsIgnoreCase("voice")) {
            return 26;
        } else {
            return 11;
        }
    }

    /**
     * Exceptions are logged and the fields set before the failure are kept. A folder's size is its
     * child count, unchanged if listFiles returns null, and bookType and extension are not reset
     * for folders.
     */
    public void load(File f, String sortKey) {
        try {
            state = STATE_EMPTY;
            file = f;
            if (file.isDirectory()) {
                folder = true;
                File[] files = file.listFiles();
                if (files != null) {
                    size = files.length;
                }
                name = file.getName();
            } else {
                folder = false;
                String temp = file.getName();
                // get extension
                int dot = temp.lastIndexOf('.');
                // Without a dot the whole name becomes the extension, so "README" gives type -1.
                String ex = dot != -1 ? temp.substring(dot+1) : temp;
                bookType = getTypeFromExtension(ex);
                extension = ex;

                //去除后缀名
                temp = file.getName();
                name = temp;
                // Only the last extension is removed, so "a.b.epub" becomes "a.b".
                int end = temp.lastIndexOf(".");
                if (end != -1) {
                    name = temp.substring(0, end);
                }
                size = file.length();
            }

            if (sortKey == null) {
                this.sortKey = core.getPinYinStr(name);
            } else {
                this.sortKey = sortKey;
            }
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    public boolean isFolder() {
        return folder;
    }

    public boolean isFile() {
        return !folder;
    }

    public boolean isLoaded() {
        return state == STATE_READY;
    }

    public boolean isLoadedFolder() {
        return state == STATE_EMPTY && isFile();
    }

    public static boolean isOfficeType(int type) {
        return type == 14 ||
        type == 15 ||
        type == 16 ||
        type == 17 ||
        type == 18 ||
        type == 19 ||
        type == 22 ||
        type == 21 ||
        type == 20;

    }

    public static boolean isPdfType(int type) {
        return type == 12;
    }

    public int getViewMode() {
        return bookType;
    }

    public static boolean isEpubType(int type) {
        return type == 5;
    }

    public static boolean isChmType(int type) {
        return type == 3;
    }

    public static boolean isHtmlType(int type) {
        return type == 4;
    }


    public String getName() {
        return name;
    }

    public boolean isUmd() {
        return bookType == 2;
    }

    @Override
    public boolean isDirectory() {
        return folder;
    }

    @Override
    public boolean exists() {
        return file != null && file.exists();
    }

    @Override
    public boolean isReadable() {
        return file != null && file.canRead();
    }

    @Override
    public boolean isChm() {
        return isChmType(bookType);
    }

    public boolean isPdf() {
        return bookType == 12;
    }

    public boolean isTxt() {
        return bookType == 1;
    }

    @Override
    public boolean isHtml() {
        return isHtmlType(bookType);
    }

    /**
     * Matching is case-sensitive and covers more extensions than getTypeFromExtension. For
     * example, "csv" is accepted here but maps to -1 there.
     */
    public static boolean isOfficeExtension(String ex) {
        return (ex.equals("doc") ||
            ex.equals("docx") ||
            ex.equals("wps") ||
            ex.equals("wpt") ||
            ex.equals("dot") ||
            ex.equals("dotx") ||
            ex.equals("xls") ||
            ex.equals("xlsx") ||
            ex.equals("xltx") ||
            ex.equals("xlt") ||
            ex.equals("et") ||
            ex.equals("ett") ||
            ex.equals("csv") ||
            ex.equals("xlsm") ||
            ex.equals("xlsb") ||
            ex.equals("ppt") ||
            ex.equals("pptx") ||
            ex.equals("potx") ||
            ex.equals("pot") ||
            ex.equals("ppsx") ||
            ex.equals("pps") ||
            ex.equals("dps") ||
            ex.equals("dpt"));
    }

    public final  boolean isEpub() {
        return bookType == 5;
    }

    public final  boolean isImage() {
        return bookType == 6;
    }

    @Override
    public int getBookType() {
        return bookType;
    }

    @Override
    public String getFullPath() {
        return file == null ? "" : file.getAbsolutePath();
    }

    /**
     * Keeps the trailing "/", so "/sd/a.txt" gives "/sd/". A path with no "/" gives "".
     */
    public String getDirName() {
        String path = getFullPath();
        return path.substring(0, path.lastIndexOf("/") + 1);
    }

    /**
     * Throws a NullPointerException when file is null, whereas getFullPath returns "".
     */
    @Override
    public String getAbsolutePath() {
        return file.getAbsolutePath();
    }
}
