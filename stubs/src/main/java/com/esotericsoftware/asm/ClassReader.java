// Stand-in for ASM's ClassReader (com.esotericsoftware.asm.ClassReader): holds the class file bytes.
package com.esotericsoftware.asm;

public class ClassReader {
    /** The class file bytes. */
    public final byte[] b;

    public ClassReader(byte[] classFile) {
        b = classFile;
    }
}
