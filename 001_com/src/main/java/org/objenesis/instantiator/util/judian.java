/*
 * Reads Unsafe once, during class initialization. Because the field is static, field.get(null)
 * needs no receiver. A missing field or an access failure is rethrown as ObjenesisException, which
 * makes initialization of this class fail.
 */
package org.objenesis.instantiator.util;

import java.lang.reflect.Field;

import org.objenesis.ObjenesisException;

import sun.misc.Unsafe;

/**
 * Holds the sun.misc.Unsafe instance read from its private "theUnsafe" field.
 */
public final class judian {
   private static final Unsafe search;
   
   static {
      Field field;
      try {
         field = Unsafe.class.getDeclaredField("theUnsafe");
      }
      catch (NoSuchFieldException e) {
         throw new ObjenesisException(e);
      }
      field.setAccessible(true);
      try {
         search = (Unsafe) field.get(null);
      }
      catch (IllegalAccessException e) {
         throw new ObjenesisException(e);
      }
   }
   
   private judian() {
   }
   
   public static Unsafe getUnsafe() {
      return search;
   }
}
