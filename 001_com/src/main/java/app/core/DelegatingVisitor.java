/*
 * Visitor base that forwards each visit call unchanged to an optional delegate of the same type,
 * so visitors can be chained. With no delegate, void calls do nothing and calls that return a
 * sub-visitor return null. A subclass that overrides a method without calling super keeps that
 * event from reaching the delegate. The api level is fixed at construction and gates
 * visitTypeAnnotation.
 */
package app.core;

public abstract class DelegatingVisitor {
    public final int api;
    public DelegatingVisitor delegate;

    public DelegatingVisitor(int api) {
        this(api, null);
    }

    /**
     * Accepts only api 262144 or 327680; any other value throws IllegalArgumentException, so a bad
     * level fails here instead of at a later call.
     */
    public DelegatingVisitor(int api, DelegatingVisitor delegat) {
        switch (api) {
            case 262144:
            case 327680:
                this.api = api;
                this.delegate = delegat;
                return;
            default:
                throw new IllegalArgumentException();
        }
    }

    public void visitEnd() {
        if (this.delegate != null) {
            this.delegate.visitEnd();
        }
    }

    /**
     * The returned field visitor is whatever the delegate returns, or null when there is no
     * delegate.
     */
    public DelegatingVisitor2 visitField(int access, String name, String desc, String signature, Object value) {
        if (this.delegate != null) {
            return this.delegate.visitField(access, name, desc, signature, value);
        }
        return null;
    }

    public void visitInnerClass(String name, String outerName, String innerName, int access) {
        if (this.delegate != null) {
            this.delegate.visitInnerClass(name, outerName, innerName, access);
        }
    }

    public void visitAttribute(AsmAttribute attrib) {
        if (this.delegate != null) {
            this.delegate.visitAttribute(attrib);
        }
    }

    public DelegatingMethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        if (this.delegate != null) {
            return this.delegate.visitMethod(access, name, desc, signature, exceptions);
        }
        return null;
    }

    public void visitOuterClass(String owner, String name, String desc) {
        if (this.delegate != null) {
            this.delegate.visitOuterClass(owner, name, desc);
        }
    }

    public void visitSource(String source, String debug) {
        if (this.delegate != null) {
            this.delegate.visitSource(source, debug);
        }
    }

    /**
     * Throws RuntimeException when api is below 327680, even without a delegate, so a visitor
     * built with 262144 cannot accept type annotations.
     */
    public ContentHandler2 visitTypeAnnotation(int typeRef, EncodedPath typePath, String desc, boolean visible) {
        if (this.api < 327680) {
            throw new RuntimeException();
        } else if (this.delegate != null) {
            return this.delegate.visitTypeAnnotation(typeRef, typePath, desc, visible);
        } else {
            return null;
        }
    }

    public ContentHandler2 visitAnnotation(String desc, boolean visible) {
        if (this.delegate != null) {
            return this.delegate.visitAnnotation(desc, visible);
        }
        return null;
    }

    public void visitExtended(int version, int access, String path, String name, String descriptor, String[] data) {
        if (this.delegate != null) {
            this.delegate.visitExtended(version, access, path, name, descriptor, data);
        }
    }
}
