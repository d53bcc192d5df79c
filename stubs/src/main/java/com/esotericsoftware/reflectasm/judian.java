// Stand-in for ReflectASM's generated-accessor base under its shrunk name (com.esotericsoftware.reflectasm.judian); the code only extends it.
package com.esotericsoftware.reflectasm;

public abstract class judian {
}
