/*
 * No-op TypeResolver: queries return null or 0 and mutators ignore their input, so callers must
 * handle null from getArguments, resolveVariable and getRawType.
 */
package app.core;

import java.lang.reflect.TypeVariable;

/**
 * Generic type info that resolves nothing. Just return null.
 *
 */

public final class NullGenericInfo implements TypeResolver {

    /**
     * The private constructor makes this the only instance; having no state, one shared object
     * serves all callers.
     */
    public static final TypeResolver instance= new NullGenericInfo();

    private NullGenericInfo() {
    }

    @Override
    public void bindType(TypeResolver.TypeArgument from) {
        // intentionally to do nothing
    }

    @Override
    public void reset() {
        // intentionally to do nothing
    }

    @Override
    public TypeResolver.TypeArgument[] getArguments() {
        return null;
    }

    @Override
    public Class resolveVariable(TypeVariable typeVariable) {
        return null;
    }

    @Override
    public Class getRawType() {
        return null;
    }

    @Override
    public int getGenericTypesSize() {
        // Stays 0 even after setGenericTypesSize, which discards its argument.
        return 0;
    }

    @Override
    public void setGenericTypesSize(int size) {
        // do nothing
    }

    @Override
    public int resolveIndex(TypeResolver.VariableSet searchedVariableSet, TypeResolver.TypeArgument[] items) {
        // Returns index 0 whatever the variable set and items are, including null or empty items.
        return 0;
    }
}
