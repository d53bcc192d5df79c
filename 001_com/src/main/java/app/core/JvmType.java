/*
 * Models JVM type descriptors as written in class files: nine shared constants cover the
 * primitives and void, while array, object and method types keep a slice of a char array.
 * appendDescriptor renders reflection Class, Method and Constructor objects as descriptor text.
 * Most factories then parse that text through parseTypeAt. getDescriptor and appendDescriptorTo
 * turn a JvmType back into text. Argument and return sizes are computed from descriptors, with
 * long and double counting as 2.
 */
package app.core;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class JvmType {

    /**
     * Sort codes; the methods below test the literal values 9, 10 and 11 instead of these names,
     * so the numbering has to stay as it is.
     */
    public static final int VOID_SORT = 0;

    public static final int BOOLEAN_SORT = 1;
    public static final int CHAR_SORT = 2;
    public static final int BYTE_SORT = 3;
    public static final int SHORT_SORT = 4;
    public static final int INT_SORT = 5;
    public static final int FLOAT_SORT = 6;
    public static final int LONG_SORT = 7;
    public static final int DOUBLE_SORT = 8;
    public static final int ARRAY_SORT = 9;
    public static final int OBJECT_SORT = 10;
    public static final int METHOD_SORT = 11;
    public static final JvmType VOID_TYPE;
    public static final JvmType BOOLEAN_TYPE;
    public static final JvmType CHAR_TYPE;
    public static final JvmType BYTE_TYPE;
    public static final JvmType SHORT_TYPE;
    public static final JvmType INT_TYPE;
    public static final JvmType FLOAT_TYPE;
    public static final JvmType LONG_TYPE;
    public static final JvmType DOUBLE_TYPE;
    /**
     * For the primitive constants buf is null and off packs extra data. For arrays
     * buf[off..off+len) is the whole descriptor such as "[I". For objects it is the internal name
     * without 'L' and ';'. For methods it runs from '(' to the end of buf.
     */
    private final int sort;
    private final char[] buf;
    private final int off;
    private final int len;


    static {
        JvmType.init();


        // off packs four bytes: bits 24-31 hold the descriptor letter read by appendDescriptorTo,
        // bits 16-23 and 8-15 hold the offsets added by getSizeForOpcode, and bits 0-7 hold the
        // size returned by getSize (0 for void, 2 for long and double, 1 otherwise).
        VOID_TYPE = new JvmType(0, null, ((('V' << 24) | (5 << 16)) | (0 << 8)) | 0, 1);
        BOOLEAN_TYPE = new JvmType(1, null, ((('Z' << 24) | (0 << 16)) | (5 << 8)) | 1, 1);
        CHAR_TYPE = new JvmType(2, null, ((('C' << 24) | (0 << 16)) | (6 << 8)) | 1, 1);
        BYTE_TYPE = new JvmType(3, null, ((('B' << 24) | (0 << 16)) | (5 << 8)) | 1, 1);
        SHORT_TYPE = new JvmType(4, null, ((('S' << 24) | (0 << 16)) | (7 << 8)) | 1, 1);
        INT_TYPE = new JvmType(5, null, ((('I' << 24) | (0 << 16)) | (0 << 8)) | 1, 1);
        FLOAT_TYPE = new JvmType(6, null, ((('F' << 24) | (2 << 16)) | (2 << 8)) | 1, 1);
        LONG_TYPE = new JvmType(7, null, ((('J' << 24) | (1 << 16)) | (1 << 8)) | 2, 1);
        DOUBLE_TYPE = new JvmType(8, null, ((('D' << 24) | (3 << 16)) | (3 << 8)) | 2, 1);
    }


    private JvmType(final int sort, final char[] buf, final int off, final int len) {
        this.sort = sort;
        this.buf = buf;
        this.off = off;
        this.len = len;
    }


    /**
     * Writes one '[' per array dimension, then either 'L', the name with dots turned to slashes,
     * and ';' (returning at once), or a primitive letter with 'J' as the fallback for long;
     * String[][] gives "[[Ljava/lang/String;".
     */
    private static void appendDescriptor(final StringBuffer buf, Class c) {
        char car;
        while (!c.isPrimitive()) {
            if (c.isArray()) {
                buf.append('[');
                c = c.getComponentType();
            } else {
                buf.append('L');
                String name = c.getName();
                int len = name.length();
                for (int i = 0; i < len; ++i) {
                    car = name.charAt(i);
                    buf.append(car == '.' ? '/' : car);
                }
                buf.append(';');
                return;
            }
        }
        buf.append(c == Integer.TYPE ?
                'I' :
                (c == Void.TYPE ?
                        'V' :
                        (c == Boolean.TYPE ?
                                'Z' :
                                (c == Byte.TYPE ?
                                        'B' :
                                        (c == Character.TYPE ?
                                                'C' :
                                                (c == Short.TYPE ?
                                                        'S' :
                                                        (c == Double.TYPE ?
                                                                'D' :
                                                                (c == Float.TYPE ? 'F' : 'J'))))))));
    }

    /**
     * Makes two passes: the first counts arguments to size the array, the second parses each one;
     * a '[' adds nothing to the count because the element after it is counted. Example:
     * "(I[JLjava/lang/String;)V" counts 3 and yields INT_TYPE, an array of length 2 and an object
     * type.
     */
    public static JvmType[] parseArgumentTypes(String desc) {
        char[] buf = desc.toCharArray();
        // 跳过 '(' 标记
        int offset = 1;
        int varIndex = 0;
        // len is only the scan position of the counting pass, not a type length.
        int len = 1;
        while (true) {
            char c = buf[len++];
            if (c == ')') {
                break;
            } else if (c == 'L') {
                while (buf[len++] != ';') {
                    // 跳过类名直到 ';'
                }
                ++varIndex;
                continue;
            } else if (c != '[') {
                ++varIndex;
                continue;
            }
        }
        JvmType[] types = new JvmType[varIndex];


        int index = 0;
        while (buf[offset] != ')') {
            // Arrays and primitives store their full descriptor length, while objects store the
            // bare name, so "Ljava/lang/String;" advances offset by 16 + 2 = 18.
            types[index] = parseTypeAt(buf, offset);
            // 对象类型额外跳过 'L' 和 ';'
            offset += types[index].len + (types[index].sort == 10 ? 2 : 0);
            ++index;
        }
        return types;
    }

    public static JvmType[] methodArgumentTypes(Method method) {
        Class[] types = method.getParameterTypes();
        JvmType[] result = new JvmType[types.length];

        // Each parameter goes through classType, so primitives reuse the shared constants and
        // other classes are parsed from a new descriptor.
        for (int i = types.length - 1; i >= 0; --i) {
            result[i] = classType(types[i]);
        }
        return result;
    }

    /**
     * Primitives emit the letter kept in the top byte of off, objects wrap their stored name in
     * 'L' and ';', and arrays and methods copy their slice unchanged.
     */
    private void appendDescriptorTo(StringBuffer stringBuffer) {
        char car;
        if (buf == null) {
            car = (char) ((off & 0xFF000000) >>> 24);
        } else if (sort == 10) {
            stringBuffer.append('L');
            stringBuffer.append(buf, off, len);
            car = ';';
        } else {
            stringBuffer.append(buf, off, len);
            return;
        }

        stringBuffer.append(car);
    }

    public static int parseArgumentsAndReturnSizes(String desc) {
        // 结果为 (参数大小 << 2) | 返回值大小，参数大小初始为 1
        // 返回值大小：void 为 0，long 或 double 为 2，其余为 1
        int i = 1;
        int j = 1;
        while (true) {
            char c = desc.charAt(i++);
            if (c == ')') {
                c = desc.charAt(i);
                return j << 2 | (c == 'V' ? 0 : (c == 'D' || c == 'J' ? 2 : 1));
            } else if (c == 'L') {
                while (desc.charAt(i++) != ';') {
                }
                ++j;
            } else if (c == '[') {
                while ((c = desc.charAt(i)) == '[') {
                    ++i;
                }
                if (c == 'D' || c == 'J') {
                    --j;
                }
            } else if (c != 'D' && c != 'J') {
                ++j;
            } else {
                j += 2;
            }
        }
    }

    /**
     * Constructors always get the return letter 'V'.
     */
    public static String constructorDescriptor(Constructor constructor) {
        Class[] paramTypes = constructor.getParameterTypes();
        StringBuffer buffer = new StringBuffer();
        buffer.append('(');

        for (int i = 0; i < paramTypes.length; ++i) {
            appendDescriptor(buffer, paramTypes[i]);
        }
        return buffer.append(")V").toString();
    }

    public static String classDescriptor(Class c) {
        StringBuffer buffer = new StringBuffer();
        appendDescriptor(buffer, c);
        return buffer.toString();
    }

    /**
     * Unlike classDescriptor, this adds no 'L' or ';', and arrays keep the '[' form that
     * Class.getName gives, with slashes.
     */
    public static String classInternalName(Class c) {
        return c.getName().replace('.', '/');
    }

    public static String methodDescriptor(Method method) {
        Class[] paramTypes = method.getParameterTypes();
        StringBuffer buffer = new StringBuffer();
        buffer.append('(');

        for (int i = 0; i < paramTypes.length; ++i) {
            appendDescriptor(buffer, paramTypes[i]);
        }

        buffer.append(')');
        appendDescriptor(buffer, method.getReturnType());
        return buffer.toString();
    }

    /**
     * Concatenates the argument descriptors inside parentheses, then the return descriptor;
     * INT_TYPE and the object type java/lang/String returning VOID_TYPE give
     * "(ILjava/lang/String;)V".
     */
    public static String getMethodDescriptor(JvmType returnType, JvmType... argumentTypes) {
        StringBuffer buffer = new StringBuffer();
        buffer.append('(');

        int i;
        for (i = 0; i < argumentTypes.length; ++i) {
            argumentTypes[i].appendDescriptorTo(buffer);
        }
        buffer.append(')');
        returnType.appendDescriptorTo(buffer);
        return buffer.toString();
    }

    public static JvmType getType(String desc) {
        return parseTypeAt(desc.toCharArray(), 0);
    }

    /**
     * Switches on the character at off; primitive letters return the shared constants, and any
     * character not listed, such as '(', makes a method type spanning to the end of buf.
     */
    private static JvmType parseTypeAt(final char[] buf, final int off) {
        switch (buf[off]) {
            case 'V':
                return VOID_TYPE;
            case 'B':
                return BYTE_TYPE;
            case 'J':
                return LONG_TYPE;
            case 'Z':
                return BOOLEAN_TYPE;
            case 'I':
                return INT_TYPE;
            case 'S':
                return SHORT_TYPE;
            case 'C':
                return CHAR_TYPE;
            case 'F':
                return FLOAT_TYPE;
            // arrayLen first counts the run of '[', then for an object element moves on to the
            // ';'; the length is that index plus one, so "[I" gives 2 and "[Ljava/lang/String;"
            // gives 19.
            case '[':
                int arrayLen = 1;
                while (buf[off + arrayLen] == '[') {
                    ++arrayLen;
                }

                if (buf[off + arrayLen] == 'L') {
                    while (buf[off + arrayLen] != ';') {
                        ++arrayLen;
                    }
                }
                return new JvmType(9, buf, off, arrayLen + 1);
            case 'D':
                return DOUBLE_TYPE;
            case 'L':
                int nameLen;
                for (nameLen = 1; buf[off + nameLen] != ';'; ++nameLen) {
                }
                // The slice skips the leading 'L' and drops the ';', so "Ljava/lang/String;" keeps
                // 16 characters starting at index 1.
                return new JvmType(10, buf, off + 1, nameLen - 1);
            default:
                return new JvmType(11, buf, off, buf.length - off);
        }
    }


    /**
     * The built descriptor starts with '(', so parsing it gives a sort 11 type.
     */
    public static JvmType getMethodType(JvmType returnType, JvmType... argumentTypes) {
        return getTypeFromDescriptor(getMethodDescriptor(returnType, argumentTypes));
    }

    /**
     * Takes an internal name without 'L' and ';'; a name starting with '[' is treated as an array
     * descriptor and kept whole.
     */
    public static JvmType getObjectType(String internalName) {
        char[] chars = internalName.toCharArray();
        return new JvmType(chars[0] == '[' ? 9 : 10, chars, 0, chars.length);
    }

    public static JvmType parseReturnType(String desc) {
        // 41 is the character code of ')', so parsing starts just after it; with no ')' indexOf
        // gives -1 and parsing starts at index 0.
        return parseTypeAt(desc.toCharArray(), desc.indexOf(41) + 1);
    }

    public static JvmType methodReturnType(Method method) {
        return classType(method.getReturnType());
    }

    /**
     * Primitives map to the shared constants with long as the last fallback; other classes are
     * turned into a descriptor and parsed.
     */
    public static JvmType classType(Class c) {
        if (c.isPrimitive()) {
            return c == Integer.TYPE ?
                    INT_TYPE :
                    (c == Void.TYPE ?
                            VOID_TYPE :
                            (c == Boolean.TYPE ?
                                    BOOLEAN_TYPE :
                                    (c == Byte.TYPE ?
                                            BYTE_TYPE :
                                            (c == Character.TYPE ?
                                                    CHAR_TYPE :
                                                    (c == Short.TYPE ?
                                                            SHORT_TYPE :
                                                            (c == Double.TYPE ?
                                                                    DOUBLE_TYPE :
                                                                    (c == Float.TYPE ? FLOAT_TYPE : LONG_TYPE)))))));
        } else {
            return getTypeFromDescriptor(JvmType.classDescriptor(c));
        }
    }

    public static JvmType getTypeFromDescriptor(String desc) {
        return parseTypeAt(desc.toCharArray(), 0);
    }

    public static JvmType constructorType(Constructor constructor) {
        return getTypeFromDescriptor(constructorDescriptor(constructor));
    }

    public static JvmType methodType(Method method) {
        return getTypeFromDescriptor(methodDescriptor(method));
    }

    public static void init() {

    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof JvmType)) {
            return false;
        } else {
            JvmType another = (JvmType) o;
            // Primitive sorts are equal by sort alone; for arrays, objects and methods the slices
            // must match in length and content, wherever they sit in their buffers.
            if (sort != another.sort) {
                return false;
            } else if (sort >= 9) {
                if (len != another.len) {
                    return false;
                } else {
                    int begin = off;
                    int anotherBegin = another.off;
                    int end = begin + len;

                    for (int i = begin; i < end; ++i) {
                        if (buf[i] != another.buf[anotherBegin + i - begin]) {
                            return false;
                        }
                    }
                    return true;
                }
            } else {
                return true;
            }
        }
    }

    public JvmType[] getArgumentTypes() {
        return parseArgumentTypes(getDescriptor());
    }

    public int getArgumentsAndReturnSizes() {
        return parseArgumentsAndReturnSizes(getDescriptor());
    }

    public String getClassName() {
        switch (sort) {
            case 0:
                return "void";
            case 1:
                return "boolean";
            case 2:
                return "char";
            case 3:
                return "byte";
            case 4:
                return "short";
            case 5:
                return "int";
            case 6:
                return "float";
            case 7:
                return "long";
            case 8:
                return "double";
            case 9:
                // Appends one "[]" per dimension to the element's name, so "[[I" gives "int[][]".
                StringBuffer buffer = new StringBuffer(getElementType().getClassName());

                for (int dimensions = getDimensions(); dimensions > 0; --dimensions) {
                    buffer.append("[]");
                }
                return buffer.toString();
            case 10:
                // The internal name with slashes turned to dots; method types fall to the default
                // and give null.
                return (new String(buf, off, len)).replace('/', '.');
            default:
                return null;
        }
    }

    public String getDescriptor() {
        StringBuffer buffer = new StringBuffer();
        appendDescriptorTo(buffer);
        return buffer.toString();
    }

    /**
     * Counts the leading '[' of an array slice, starting at 1 because buf[off] is taken to be '['
     * already.
     */
    public int getDimensions() {
        int i;
        for (i = 1; buf[off + i] == '['; ++i) {
        }
        return i;
    }

    public JvmType getElementType() {
        return parseTypeAt(buf, off + getDimensions());
    }

    /**
     * Objects give the bare internal name and arrays the whole descriptor; primitives have no buf
     * to read.
     */
    public String getInternalName() {
        return new String(buf, off, len);
    }

    public JvmType getReturnType() {
        return JvmType.parseReturnType(this.getDescriptor());
    }

    public int getSize() {
        // Primitives return the low byte of off (0, 1 or 2); every type with a buf counts as 1.
        return buf == null ? off & 0xFF : 1;
    }

    public int getSort() {
        return sort;
    }

    @Override
    public int hashCode() {
        // Primitives hash to 13 * sort; other sorts fold each slice character in, which matches
        // equals, since it compares the same sort and slice.
        int hash = 13 * sort;
        if (sort >= 9) {
            int i = off;

            for (int end = i + len; i < end; ++i) {
                hash = 17 * (hash + buf[i]);
            }
        }
        return hash;
    }

    /**
     * Adds bits 8-15 of off for opcodes 46 and 79 and bits 16-23 for all others, or 4 for any type
     * with a buf. For example FLOAT_TYPE turns 46 into 48 and 21 into 23, and LONG_TYPE adds 1 in
     * both cases.
     */
    public int getSizeForOpcode(int opcode) {
        int byteV = 4;
        // 46 为 IALOAD，79 为 IASTORE
        if (opcode != 46 && opcode != 79) {
            return opcode + (buf == null ? (off & 0xFF0000) >> 16 : byteV);
        }
        return opcode + (buf == null ? (off & 0xFF00) >> 8 : byteV);
    }

    @Override
    public String toString() {
        // Prints the descriptor text, such as "I" or "[Ljava/lang/String;".
        return getDescriptor();
    }
}
