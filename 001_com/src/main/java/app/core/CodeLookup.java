/*
 * Maps string codes to integer values in a static map that is filled once when the class loads.
 */
package app.core;

import java.util.HashMap;

public final class CodeLookup {
    public static HashMap<String, Integer> codes = new HashMap<>();

    static {


        codes.put("xx", 12334);




    }

    /**
     * 根据code查找对应的值
     *
     * @param languageCode code
     * @return 存在的话返回对应的值, 否则返回null
     */
    public static Integer lookup(String languageCode) {
        // Returns null when the code has no entry.
        return codes.get(languageCode);
    }
}
