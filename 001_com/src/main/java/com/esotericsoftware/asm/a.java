/*
 * Package-private holder made only of public fields and an empty constructor, so only classes in
 * this package can use it; it keeps no logic of its own, and every value is set and read by other
 * code.
 */
package com.esotericsoftware.asm;

import app.core.AsmAttribute;
import app.core.EncodedPath;

class a {
    public int[] a;
    public int b;
    public String c;
    public char[] cihai;
    public String d;
    public g[] e;
    public int f;
    public EncodedPath g;
    public int h;
    public g[] i;
    public g[] j;
    public int judian;
    public int[] k;
    public int l;
    public int m;
    public int n;
    public Object[] o;
    public int p;
    public Object[] q;
    public AsmAttribute[] search;

    public a() {
    }
}
