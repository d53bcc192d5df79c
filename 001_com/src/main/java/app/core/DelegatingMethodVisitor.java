/*
 * Passes each visitor event down a singly linked chain: every method forwards its arguments
 * unchanged to next when one is set, and otherwise drops the call, returning null where a
 * ContentHandler2 is expected. Subclasses override single events and call super to keep the chain
 * going. The api level fixed in the constructor decides which visitMethodInsn overload carries a
 * call. Several methods guarded on api throw RuntimeException below the ASM 5 level instead of
 * forwarding.
 */
package app.core;

import com.esotericsoftware.asm.Label;

public abstract class DelegatingMethodVisitor {
    /**
     * Fixed at construction to one of the two accepted levels; the overload bridging and the
     * guarded methods compare against the ASM 5 value.
     */
    public final int api;
    /**
     * Next visitor in the chain; null ends it, after which every forwarded call is a no-op. It is
     * public and non-final, so the chain can be relinked after construction.
     */
    public DelegatingMethodVisitor next;

    /**
     * Builds the end of a chain with no successor; the same api check still applies.
     */
    public DelegatingMethodVisitor(int api) {
        this(api, null);
    }

    public DelegatingMethodVisitor(int api, DelegatingMethodVisitor next) {
        // only the ASM 4 (262144) and ASM 5 (327680) API levels are accepted
        if (api != 262144 && api != 327680) {
            throw new IllegalArgumentException();
        }
        this.api = api;
        this.next = next;
    }

    /**
     * Four-argument form. At the ASM 5 level it derives the interface flag and reroutes through
     * the five-argument overload, so a subclass that overrides only that overload still sees calls
     * made in the old form. The two overloads cannot loop: each redirects only on the api branch
     * where the other forwards to next.
     */
    public void visitMethodInsn(int opcode, String owner, String name, String desc) {
        if (api >= 327680) {
            // 185 is INVOKEINTERFACE
            visitMethodInsn(opcode, owner, name, desc, opcode == 185);
            return;
        }
        if (next != null) {
            next.visitMethodInsn(opcode, owner, name, desc);
        }
    }

    /**
     * Five-argument form. Below ASM 5 the extra flag can't be carried, so it is accepted only when
     * it agrees with the opcode, and the call then goes through the four-argument overload.
     * Example at ASM 4: opcode 185 with itf true passes, while itf true with any other opcode, or
     * itf false with 185, throws.
     */
    public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
        if (api < 327680) {
            if (itf != (opcode == 185)) {
                throw new IllegalArgumentException("INVOKESPECIAL/STATIC on interfaces require ASM 5");
            }
            visitMethodInsn(opcode, owner, name, desc);
            return;
        }
        if (next != null) {
            next.visitMethodInsn(opcode, owner, name, desc, itf);
        }
    }

    public void begin() {
        if (next != null) {
            next.begin();
        }
    }

    public void emitSize(int i) {
        if (next != null) {
            next.emitSize(i);
        }
    }

    public void emitHandle(int i, Label handle) {
        if (next != null) {
            next.emitHandle(i, handle);
        }
    }

    public void emitRef(int i, String str, String str2, String str3) {
        if (next != null) {
            next.emitRef(i, str, str2, str3);
        }
    }

    public void emitConstant(Object value) {
        if (next != null) {
            next.emitConstant(value);
        }
    }

    /**
     * Below ASM 5 this throws before anything is forwarded, even when next is null.
     */
    public void emitFieldRef(String desc, int position) {
        if (api < 327680) {
            throw new RuntimeException();
        }
        if (next != null) {
            next.emitFieldRef(desc, position);
        }
    }

    public void emitMeta(AsmAttribute metas) {
        if (next != null) {
            next.emitMeta(metas);
        }
    }

    public void emitPair(int i, String str) {
        if (next != null) {
            next.emitPair(i, str);
        }
    }

    public void emitIintIncrement(int index, int increment) {
        if (next != null) {
            next.emitIintIncrement(index, increment);
        }
    }

    public void emitIncrement(int index, int increment) {
        if (next != null) {
            next.emitIncrement(index, increment);
        }
    }

    /**
     * Returns the successor's handler, or null at the end of the chain, so callers must accept
     * null. Like the other api-guarded methods, it throws below ASM 5.
     */
    public ContentHandler2 beginParameter(int i, EncodedPath paths, String str, boolean z) {
        if (api < 327680) {
            throw new RuntimeException();
        }
        if (next != null) {
            return next.beginParameter(i, paths, str, z);
        }
        return null;
    }

    public void emitFrameEntries(int i, int i2, Object[] objArr, int i3, Object[] objArr2) {
        if (next != null) {
            next.emitFrameEntries(i, i2, objArr, i3, objArr2);
        }
    }

    public ContentHandler2 beginAnnotation(int i, EncodedPath paths, String str, boolean z) {
        if (api < 327680) {
            throw new RuntimeException();
        }
        if (next != null) {
            return next.beginAnnotation(i, paths, str, z);
        }
        return null;
    }

    public void emitTypeRef(Label type) {
        if (next != null) {
            next.emitTypeRef(type);
        }
    }

    public ContentHandler2 beginClassAnnotation(String str, boolean z) {
        if (next != null) {
            return next.beginClassAnnotation(str, z);
        }
        return null;
    }

    public ContentHandler2 beginInsnAnnotation(int i, EncodedPath paths, String str, boolean z) {
        if (api < 327680) {
            throw new RuntimeException();
        }
        if (next != null) {
            return next.beginInsnAnnotation(i, paths, str, z);
        }
        return null;
    }

    public void emitLineNumber(int line, Label start) {
        if (next != null) {
            next.emitLineNumber(line, start);
        }
    }

    public ContentHandler2 beginTypeAnnotation(int i, String str, boolean z) {
        if (next != null) {
            return next.beginTypeAnnotation(i, str, z);
        }
        return null;
    }

    public void emitSwitch(Label dennit, int[] keys, Label[] keyLabels) {
        if (next != null) {
            next.emitSwitch(dennit, keys, keyLabels);
        }
    }

    public void emitIndy(String name, String desc, BootstrapMethod methodRef, Object... methodArgs) {
        if (next != null) {
            next.emitIndy(name, desc, methodRef, methodArgs);
        }
    }

    public void emitMultiDim(int dim, int type, Label desc, Label... labels) {
        if (next != null) {
            next.emitMultiDim(dim, type, desc, labels);
        }
    }

    public void emitTryCatch(String type, String start, String end, Label handledStart, Label handledEnd, int handlerId) {
        if (next != null) {
            next.emitTryCatch(type, start, end, handledStart, handledEnd, handlerId);
        }
    }

    public ContentHandler2 beginLocalVar(int i, EncodedPath paths, Label[] labels, Label[] labels4, int[] iArr, String str, boolean z) {
        if (api < 327680) {
            throw new RuntimeException();
        }
        if (next != null) {
            return next.beginLocalVar(i, paths, labels, labels4, iArr, str, z);
        }
        return null;
    }

    /**
     * Unlike finish, this returns the successor's result, which is null at the end of the chain.
     */
    public ContentHandler2 flush() {
        if (next != null) {
            return next.flush();
        }
        return null;
    }

    public void emitLocalRange(Label start, Label end, Label v, String name) {
        if (next != null) {
            next.emitLocalRange(start, end, v, name);
        }
    }

    public void emitLocal(String name, int index) {
        if (next != null) {
            next.emitLocal(name, index);
        }
    }

    public void emitTypeIncrement(int i, int i2) {
        if (next != null) {
            next.emitTypeIncrement(i, i2);
        }
    }

    /**
     * Subclasses that do final work here should call super so later links still receive the end
     * signal.
     */
    public void finish() {
        if (next != null) {
            next.finish();
        }
    }

    public void emitRange(int bl, int el) {
        if (next != null) {
            next.emitRange(bl, el);
        }
    }
}
