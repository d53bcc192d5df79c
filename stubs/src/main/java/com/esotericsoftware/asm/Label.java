// Stand-in for ASM's Label (com.esotericsoftware.asm.Label); the code only passes labels on.
package com.esotericsoftware.asm;

public class Label {
}
