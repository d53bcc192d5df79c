// Stand-in for ASM's ClassWriter (com.esotericsoftware.asm.ClassWriter): the UTF8 part of the constant pool.
package com.esotericsoftware.asm;

import java.util.LinkedHashMap;
import java.util.Map;

public class ClassWriter {
    private final Map<String, Integer> utf8 = new LinkedHashMap<>();
    private int nextIndex = 1;

    /** The constant pool index of value, adding it on first use. */
    public int newUTF8(String value) {
        Integer index = utf8.get(value);
        if (index == null) {
            index = nextIndex++;
            utf8.put(value, index);
        }
        return index;
    }
}
