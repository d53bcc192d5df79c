/*
 * Tracks generic type information while a Kryo instance walks nested objects. A stack of frames
 * records the Kryo depth at which each one was pushed, so reset pops only at that depth or a
 * shallower one, and getArguments hands arguments out only one level below their frame. A flat
 * array of variable/class pairs maps type variables to resolved classes. bindVariables appends
 * pairs and returns the number of slots it used, which the caller later passes to truncate to
 * remove them.
 */
package app.core;

import com.esotericsoftware.kryo.Kryo;

import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

public final class GenericsScope implements TypeResolver {
    private final Kryo tracker;

    private TypeResolver.Frame[] stack = new TypeResolver.Frame[16];

    /**
     * Kryo depth at each push, kept parallel to stack; the two arrays grow together.
     */
    private int[] stackDepths = new int[16];
    private int stackSize;
    // Pairs of (type variable, resolved class)
    private Type[] typeArgs = new Type[16];
    private int typeEnd;

    public GenericsScope(Kryo tracker) {
        this.tracker = tracker;
    }

    @Override
    public void bindType(TypeResolver.Frame frame) {
        int index = this.stackSize;
        int newSize = index + 1;
        TypeResolver.Frame[] frames = this.stack;
        // Growth happens once the pushed frame would take the last slot, and both arrays double so
        // their indexes stay aligned.
        if (newSize == frames.length) {
            frames = new TypeResolver.Frame[frames.length << 1];
            System.arraycopy(this.stack, 0, frames, 0, index);
            this.stack = frames;
            int[] depths = new int[this.stackDepths.length << 1];
            System.arraycopy(this.stackDepths, 0, depths, 0, index);
            this.stackDepths = depths;
        }
        this.stackSize = newSize;
        this.stack[index] = frame;
        this.stackDepths[index] = this.tracker.getDepth();
    }

    @Override
    public void reset() {
        int i = this.stackSize;
        if (i == 0) {
            return;
        }
        int index = i - 1;
        // A frame pushed at a shallower depth than Kryo's current one still belongs to an
        // enclosing object, so it is kept.
        if (this.stackDepths[index] < this.tracker.getDepth()) {
            return;
        }
        this.stack[index] = null;
        this.stackSize = index;
    }

    @Override
    public TypeResolver.Frame[] getArguments() {
        int index = this.stackSize;
        if (index <= 0) {
            return null;
        }
        TypeResolver.Frame found = this.stack[index - 1];
        if (found.arguments == null) {
            return null;
        }
        // Arguments are released only when Kryo is exactly one level below the frame, and the last
        // argument frame is then pushed for that nested level.
        if (this.stackDepths[index - 1] == this.tracker.getDepth() - 1) {
            TypeResolver.Frame[] arguments = found.arguments;
            bindType(arguments[arguments.length - 1]);
            return found.arguments;
        }
        return null;
    }

    @Override
    public Class resolveVariable(TypeVariable variable) {
        // Scans from the newest pair backwards, so an inner binding of a variable shadows an outer
        // one.
        for (int i = this.typeEnd - 2; i >= 0; i -= 2) {
            if (this.typeArgs[i] == variable || this.typeArgs[i].equals(variable)) {
                return (Class) this.typeArgs[i + 1];
            }
        }
        return null;
    }

    @Override
    public Class getRawType() {
        TypeResolver.Frame[] frames = getArguments();
        if (frames == null) {
            return null;
        }
        return frames[0].resolve(this);
    }

    @Override
    public int getGenericTypesSize() {
        return this.stackSize;
    }

    @Override
    public void truncate(int length) {
        int end = this.typeEnd;
        this.typeEnd = end - length;
        // Removed slots are nulled, so the classes they held are no longer referenced here.
        for (int i = this.typeEnd; i < end; i++) {
            this.typeArgs[i] = null;
        }
    }

    @Override
    public int bindVariables(TypeResolver.Declaration name, TypeResolver.Frame[] frames) {
        // Returns 0 and binds nothing when the declaration has no variables or needs more
        // arguments than were supplied.
        if (name.variableCount == 0 || name.argumentCount > frames.length) {
            return 0;
        }
        int originalTypeEnd = this.typeEnd;
        // Reserves two slots per variable up front and grows to at least double the current size.
        if (originalTypeEnd + (name.variableCount << 1) > this.typeArgs.length) {
            Type[] temp = new Type[Math.max(originalTypeEnd + (name.variableCount << 1), this.typeArgs.length << 1)];
            System.arraycopy(this.typeArgs, 0, temp, 0, originalTypeEnd);
            this.typeArgs = temp;
        }
        int offset = 0;
        int[] counts = name.counts;
        TypeVariable[] variables = name.variables;
        int length = frames.length;
        for (int i = 0; i < length; i++) {
            Class c = frames[i].resolve(this);
            if (c != null) {
                for (int n = offset + counts[i]; offset < n; offset++) {
                    this.typeArgs[this.typeEnd] = variables[offset];
                    this.typeArgs[this.typeEnd + 1] = c;
                    this.typeEnd += 2;
                }
            }
        }
        // Counts array slots, which is twice the number of pairs; binding K and V returns 4, and
        // truncate(4) removes them again.
        return this.typeEnd - originalTypeEnd;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < this.typeEnd; i += 2) {
            if (i != 0) {
                builder.append(", ");
            }
            builder.append(((TypeVariable) this.typeArgs[i]).getName());
            builder.append("=");
            builder.append(((Class) this.typeArgs[i + 1]).getSimpleName());
        }
        return builder.toString();
    }
}
