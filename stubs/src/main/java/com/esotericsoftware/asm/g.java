// Stand-in for an ASM control-flow edge under its shrunk name (com.esotericsoftware.asm.g); the code only holds arrays of it.
package com.esotericsoftware.asm;

public class g {
}
