package org.objenesis.instantiator.util;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.ProtectionDomain;

/**
 * Bytecode constants and helpers to read, write and define classes.
 */
public final class search {

	// JVM opcode NEW
	public static final byte a = (byte) 0xbb;

	// JVM opcode DUP
	public static final byte b = (byte) 0x59;

	// JVM opcode ARETURN
	public static final byte c = (byte) 0xb0;

	// JVM opcode RETURN
	public static final byte cihai = (byte) 0xb1;

	// Constant pool tags
	public static final int d = 1;

	/**
	 * Tag values follow the class file format: 1 Utf8, 3 Integer, 4 Float, 5 Long, 6 Double, 7
	 * Class, 8 String.
	 */
	public static final int e = 3;

	public static final int f = 4;

	public static final int g = 5;

	public static final int h = 6;

	public static final int i = 7;

	public static final int j = 8;

	// JVM opcode INVOKESPECIAL
	public static final byte judian_3 = (byte) 0xb7;

	/**
	 * 9 to 12 are Fieldref, Methodref, InterfaceMethodref and NameAndType. 15, 16 and 18 are
	 * MethodHandle, MethodType and InvokeDynamic.
	 */
	public static final int k = 9;

	public static final int l = 10;

	public static final int m = 11;

	public static final int n = 12;

	public static final int o = 15;

	public static final int p = 16;

	public static final int q = 18;

	// Access flags
	public static final int r = 0x0001;

	public static final int s = 0x0010;

	public static final int t = 0x0020;

	public static final int u = 0x0200;

	public static final int v = 0x0400;

	public static final int w = 0x1000;

	public static final int x = 0x2000;

	public static final int y = 0x4000;

	// JVM opcode ALOAD_0
	public static final byte search = 42;

	// Class file magic number
	public static final byte[] z = new byte[] { (byte) 0xCA, (byte) 0xFE, (byte) 0xBA, (byte) 0xBE };

	// Class file version 49 (Java 5)
	public static final byte[] A = new byte[] { 0, 0, 0, 49 };

	private search() {
	}

	// Loads and initializes a class, or returns null if it is not found
	public static <T> Class<T> a(ClassLoader classLoader, String fqn) {
		// Initializes the class as it loads, so its static blocks run here rather than on first
		// use.
		try {
			return (Class<T>) Class.forName(fqn, true, classLoader);
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	// Reads the bytecode of a class from the class path
	public static byte[] b(String typeName) throws IOException {
		String classResourceName = judian(typeName);
		// A read that fills all 2500 bytes is rejected because the class may be longer than what
		// was read. The result is trimmed to the bytes read, e.g. 1800 read gives a 1800-byte
		// array.
		int byteCode = 2500;
		byte[] classfileBuffer = new byte[byteCode];
		InputStream inputStream = search.class.getClassLoader().getResourceAsStream(classResourceName);
		int offset = 0;
		try {
			offset = inputStream.read(classfileBuffer);
		} finally {
			inputStream.close();
		}
		if (offset >= byteCode) {
			throw new IllegalArgumentException("The class is longer that " + byteCode + " bytes which is currently unsupported");
		}
		byte[] buf = new byte[offset];
		System.arraycopy(classfileBuffer, 0, buf, 0, offset);
		return buf;
	}

	// Writes bytecode to a file
	public static void c(String fileName, byte[] byteCode) throws IOException {
		BufferedOutputStream stream = new BufferedOutputStream(new FileOutputStream(fileName));
		try {
			stream.write(byteCode);
		} finally {
			stream.close();
		}
	}

	/**
	 * Read once under doPrivileged because getProtectionDomain needs that permission when a
	 * security manager is active. Every class defined by cihai shares this domain.
	 */
	private static final ProtectionDomain B = AccessController
			.doPrivileged(new PrivilegedAction<ProtectionDomain>() {
				public ProtectionDomain run() {
					return search.class.getProtectionDomain();
				}
			});

	// Defines a class in the given loader and initializes it
	public static <T> Class<T> cihai(String name, byte[] byteCode, ClassLoader classLoader) throws Exception {
		// The class is defined in the given loader (ClassLoader.defineClass, as Unsafe.defineClass is
		// gone), then forName forces its static initializer to run before it is returned.
		Method define = ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class,
				int.class, int.class, ProtectionDomain.class);
		define.setAccessible(true);
		Class<T> clazz = (Class<T>) define.invoke(classLoader, name, byteCode, 0, byteCode.length, B);
		Class.forName(name, true, classLoader);
		return clazz;
	}

	// Resource path of a class, e.g. a/b/C.class
	public static String judian(String typeName) {
		return search(typeName) + ".class";
	}

	// Replaces dots by slashes in a class name
	public static String search(String typeName) {
		return typeName.replace('.', '/');
	}

}
