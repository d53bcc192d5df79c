package app.core;

/**
 * 原生库加载器。
 */
public class NativeLibLoader {

    /**
     * 加载指定的程序库。
     *
     * @param libname 程序库名称。
     * @return true/false
     */
    public static boolean load(String libname) {
        // Any Throwable, including UnsatisfiedLinkError, yields false instead of propagating.
        try {
            System.loadLibrary(libname);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

}
