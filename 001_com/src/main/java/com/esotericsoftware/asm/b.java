/*
 * Package-private holder of an int, a g and a reference to another b, so instances can be chained
 * one after another.
 */
package com.esotericsoftware.asm;

class b {
    public b cihai;
    public g judian;
    public int search;

    public b() {
    }
}
