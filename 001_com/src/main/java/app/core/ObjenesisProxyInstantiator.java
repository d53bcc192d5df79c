package app.core;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Modifier;

import org.objenesis.ObjenesisException;
import org.objenesis.instantiator.annotations.Instantiator;

@Instantiator(org.objenesis.instantiator.annotations.search.STANDARD)
public class ObjenesisProxyInstantiator<T> implements ObjectInstantiator<T> {

    private static final byte[] CODE_BYTES = new byte[]{0x2a, (byte) 0xb1};
    /**
     * The Code attribute body is 2 max_stack + 2 max_locals + 4 code_length + code + 2
     * exception-table count + 2 attribute count. With 2 code bytes that is 2 + 12 = 14.
     */
    private static final int CODE_ATTRIBUTE_LENGTH = CODE_BYTES.length + 12;
    private static final String NOARG_CONSTRUCTOR_DESC = "()V";
    private static final String CONSTRUCTOR_NAME = "<init>";
    private static final String PROXY_SUFFIX = "$$$Objenesis";
    /**
     * The constant pool count is the number of entries plus one: the eight constants written below
     * give 9. Adding a constant means raising this value and rechecking every index that refers to
     * one.
     */
    private static int classPoolCount = 9;
    private static final int TAG_METHODREF = 2;
    private static final int TAG_INTEGER = 3;
    private static final int TAG_FLOAT = 4;
    private static final int TAG_LONG = 5;
    private static final int TAG_STRING = 8;
    private static final int TAG_CLASS = 7;
    private static final int TAG_UTF8 = 1;
    /**
     * Generated once per instantiator and reused by every newInstance call.
     */
    private final Class<?> proxyClass;

    public ObjenesisProxyInstantiator(Class<T> type) {
        byte[] bytes = generateClassBytes(type, PROXY_SUFFIX);
        try {
            proxyClass = org.objenesis.instantiator.util.search.cihai(type.getName() + PROXY_SUFFIX, bytes, type.getClassLoader());
        } catch (Exception e) {
            throw new ObjenesisException(e);
        }
    }

    private static byte[] generateClassBytes(Class<?> type, String suffix) {
        String className = org.objenesis.instantiator.util.search.search(type.getName());
        String newClassName = className + suffix;
        ByteArrayOutputStream bOut = new ByteArrayOutputStream(1000);
        DataOutputStream out = null;
        try {
            out = new DataOutputStream(bOut);
            out.write(org.objenesis.instantiator.util.search.z);
            out.write(org.objenesis.instantiator.util.search.A);
            // Constants are numbered from 1 in the order written below, and the indexes used later
            // depend on that order.
            out.writeShort(classPoolCount); // constant pool count
            // constant #1 - Class Type - generated type
            out.writeByte(TAG_CLASS); // constant type
            out.writeShort(7); // reference to constant #7
            // constant #2 - Class Type - proxied type
            out.writeByte(TAG_CLASS); // constant type
            out.writeShort(8); // reference to constant #8
            // constant #3 UTF Type - constructor
            out.writeByte(TAG_UTF8); // constant type
            // writeUTF writes a two-byte length followed by modified UTF-8, which is the layout a
            // Utf8 constant needs.
            out.writeUTF(CONSTRUCTOR_NAME); // value
            // constant #4 UTF Type - constructor signature
            out.writeByte(TAG_UTF8); // constant type
            out.writeUTF(NOARG_CONSTRUCTOR_DESC); // value
            // constant #5 UTF Type - type of the constructor code
            out.writeByte(TAG_UTF8); // constant type
            out.writeUTF("Code"); // value
            // constant #6 UTF Type - signature of the type
            out.writeByte(TAG_UTF8); // constant type
            out.writeUTF("L" + newClassName + ";"); // value
            // constant #7 UTF Type - name of the type
            out.writeByte(TAG_UTF8); // constant type
            out.writeUTF(newClassName); // value
            // const #8 UTF Type - name of the superclass type
            out.writeByte(TAG_UTF8); // constant type
            out.writeUTF(className);
            out.writeShort(Modifier.PUBLIC | 0x0020); // 0x0020 <=> ACC_SUPER
            out.writeShort(1); // this class stored in constant #1
            // The superclass is the requested type, so the unchecked cast in newInstance holds.
            out.writeShort(2); // superclass stored in constant #2
            out.writeShort(0); // number of interfaces
            out.writeShort(0); // number of fields
            out.writeShort(1); // number of methods
            out.writeShort(1); // method access flags: public
            out.writeShort(3); // method name in constant #3
            out.writeShort(4); // method signature in constant #4
            out.writeShort(1); // number of attributes
            out.writeShort(5); // attribute name in constant #5
            // Must match the bytes written from max_stack through the code attribute count.
            out.writeInt(CODE_ATTRIBUTE_LENGTH); // attribute length
            out.writeShort(1); // stack size
            out.writeShort(1); // number of locals
            out.writeInt(CODE_BYTES.length);
            out.write(CODE_BYTES);
            out.writeShort(0); // exception table length
            out.writeShort(0); // number of code attributes
            out.writeShort(0); // number of class attributes
            // The bytes are taken before finally closes the stream; closing does not change them.
            return bOut.toByteArray();
        } catch (IOException e) {
            throw new ObjenesisException(e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    throw new ObjenesisException(e);
                }
            }
        }
    }

    @Override
    public T newInstance() {
        try {
            // Both reflective failures are rethrown unchecked as ObjenesisException.
            return (T) proxyClass.newInstance();
        } catch (InstantiationException e) {
            throw new ObjenesisException(e);
        } catch (IllegalAccessException e) {
            throw new ObjenesisException(e);
        }
    }

}
