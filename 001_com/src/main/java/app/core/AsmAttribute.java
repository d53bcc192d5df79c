/*
 * Keeps class-file attributes as raw bytes in a singly linked chain through next, using the
 * esotericsoftware ASM reader and writer. read copies an attribute's body out of the reader's
 * buffer into a new node of the same type. encode hands those bytes back unchanged. writeTo and
 * computeSize walk the chain from this node, and both call newUTF8 for each type name so the name
 * gets a constant pool entry.
 */
package app.core;

import com.esotericsoftware.asm.ClassReader;
import com.esotericsoftware.asm.ClassWriter;
import com.esotericsoftware.asm.Label;

public class AsmAttribute {
    public final String type;
    public byte[] data;
    public AsmAttribute next;

    public AsmAttribute(String type) {
        this.type = type;
    }

    public boolean isCodeAttribute() {
        return false;
    }

    public boolean isUnknown() {
        return true;
    }

    public AsmAttribute read(ClassReader classReader, int offset, int length, char[] charBuffer, int codeAttributeOffset, Label[] labels) {
        AsmAttribute attribute = new AsmAttribute(type);
        attribute.data = new byte[length];
        System.arraycopy(classReader.b, offset, attribute.data, 0, length);
        return attribute;
    }

    public Label[] getLabels() {
        return null;
    }

    public ByteWriter encode(ClassWriter classWriter, byte[] code, int codeLength, int maxStack, int maxLocals) {
        ByteWriter current = new ByteWriter();
        // The ByteWriter reuses this node's data array instead of copying it, so its length is the
        // one that read captured.
        current.data = this.data;
        current.length = this.data.length;
        return current;
    }

    public final void writeTo(ClassWriter classWriter, byte[] code, int codeLength, int maxStack, int maxLocals, ByteWriter output) {
        for (AsmAttribute current = this; current != null; current = current.next) {
            ByteWriter next = current.encode(classWriter, code, codeLength, maxStack, maxLocals);
            // The name index is written as a short and the body length as an int, which are the 6
            // header bytes that computeSize counts.
            output.writeShort(classWriter.newUTF8(current.type)).writeInt(next.length);
            output.writeBytes(next.data, 0, next.length);
        }
    }

    public final int computeSize(ClassWriter classWriter, byte[] code, int codeLength, int maxStack, int maxLocals) {
        AsmAttribute current = this;
        int size = 0;
        while (current != null) {
            classWriter.newUTF8(current.type);
            // Each attribute costs a 2-byte name index plus a 4-byte length on top of its body, so
            // a chain of bodies 10 and 4 bytes long gives 16 + 10 = 26.
            size += current.encode(classWriter, code, codeLength, maxStack, maxLocals).length + 6;
            current = current.next;
        }
        return size;
    }

    public final int count() {
        int count = 0;
        AsmAttribute current = this;
        while (current != null) {
            count++;
            current = current.next;
        }

        return count;
    }
}
