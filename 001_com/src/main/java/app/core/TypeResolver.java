/*
 * Contract for resolving generic types against concrete classes. ResolvedType turns a reflection
 * Type into a tree: parameterized types keep their raw class and recursively resolved arguments,
 * and generic arrays become real array classes once their component resolves. Variables records
 * each class type parameter in a class and its superclasses, together with the chain of superclass
 * variables it is passed on to. ResolvedType.toClass calls resolveVariable when its raw type is
 * still a type variable.
 */
package app.core;

import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.GenericDeclaration;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;

public interface TypeResolver {

    void bindType(ResolvedType resolvedType);

    void reset();

    ResolvedType[] getArguments();

    /**
     * Called by ResolvedType.toClass with a raw type that is a TypeVariable.
     */
    Class resolveVariable(TypeVariable typeVariable);

    Class getRawType();

    int getGenericTypesSize();

    void setDepth(int depth);

    int matchArguments(Variables variables, ResolvedType[] resolvedTypes);

    /**
     * rawType is a Class, an array Class, or whatever TypeResolver2.resolveType returns;
     * typeArguments is set only for parameterized types.
     */
    public static class ResolvedType {
        public Type rawType;
        public ResolvedType[] typeArguments;

        public ResolvedType(Class baseClass, Class ownerClass, Type type) {
            resolve(baseClass, ownerClass, type);
        }

        /**
         * baseClass and ownerClass are passed unchanged into every recursive step and into each
         * resolveType call.
         */
        private void resolve(Class baseClass, Class ownerClass, Type type) {
            int i = 0;
            // Each actual argument becomes a child ResolvedType, so Map<String, List<T>> yields a
            // two-child tree whose second child has its own child.
            if (type instanceof ParameterizedType) {
                ParameterizedType parameterizedType = (ParameterizedType) type;
                this.rawType = (Class) parameterizedType.getRawType();
                Type[] actualTypeArguments = parameterizedType.getActualTypeArguments();
                int length = actualTypeArguments.length;
                this.typeArguments = new ResolvedType[length];
                while (i < length) {
                    this.typeArguments[i] = new ResolvedType(baseClass, ownerClass, actualTypeArguments[i]);
                    i++;
                }
            } else if (type instanceof GenericArrayType) {
                // count the array dimensions while unwrapping the component type
                int i2 = 0;
                Type type2;
                // The loop strips one GenericArrayType level per pass, so T[][] ends with T as the
                // component and 2 as the dimension count.
                do {
                    type2 = ((GenericArrayType) type).getGenericComponentType();
                    i2++;
                    type = type2;
                } while (type2 instanceof GenericArrayType);
                // Recursing on the component fills rawType and typeArguments from it first. This
                // covers the case where the component does not resolve to a Class.
                resolve(baseClass, ownerClass, type);
                type2 = TypeResolver2.resolveType(baseClass, ownerClass, type);
                if (type2 instanceof Class) {
                    // A length-0 instance only supplies the array class; for a component that
                    // resolves to String, one dimension gives String[].class.
                    if (i2 == 1) {
                        this.rawType = Array.newInstance((Class) type2, 0).getClass();
                        return;
                    }
                    // An all-zero lengths array of size i2 gives an i2-dimensional array class,
                    // for example String[][].class for 2.
                    this.rawType = Array.newInstance((Class) type2, new int[i2]).getClass();
                }
            } else {
                this.rawType = TypeResolver2.resolveType(baseClass, ownerClass, type);
            }
        }

        public Type getType() {
            return this.rawType;
        }

        public ResolvedType[] getTypeParameters() {
            return this.typeArguments;
        }

        /**
         * Any rawType that is neither a Class nor a TypeVariable fails the cast with
         * ClassCastException.
         */
        public Class toClass(TypeResolver resolver) {
            Type type = this.rawType;
            if (type instanceof Class) {
                return (Class) type;
            }
            return resolver.resolveVariable((TypeVariable) this.rawType);
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(32);
            Type type = this.rawType;
            boolean z = false;
            // Classes print their simple name with any arguments in angle brackets, for example
            // List<String>. Other types use their own toString.
            if (type instanceof Class) {
                Class cls = (Class) type;
                if (cls.isArray()) {
                    z = true;
                    // For array classes, the element class's name is printed and the brackets are
                    // added afterwards.
                    cls = ClassChecker.getElementClass(cls);
                }
                sb.append(cls.getSimpleName());
                if (this.typeArguments != null) {
                    sb.append('<');
                    int length = this.typeArguments.length;
                    for (int i = 0; i < length; i++) {
                        if (i > 0) {
                            sb.append(", ");
                        }
                        sb.append(this.typeArguments[i].toString());
                    }
                    sb.append('>');
                }
            } else {
                sb.append(type.toString());
            }
            if (z) {
                // One "[]" is added per array dimension, so String[][].class prints as String[][].
                int dimensions = ClassChecker.getDimensionCount((Class) this.rawType);
                for (int i2 = 0; i2 < dimensions; i2++) {
                    sb.append("[]");
                }
            }
            return sb.toString();
        }
    }

    /**
     * variables holds the type variables in groups, and counts[k] is the size of group k.
     * paramCount is the number of the class's own parameters. total is the sum of counts, which
     * equals variables.length.
     */
    public static class Variables {
        public final int[] counts;
        public final int paramCount;
        public final TypeVariable[] variables;
        public final int total;

        /**
         * Example: with A<T> extends B<T> and B<U>, building for A gives the group T, U for T,
         * then the group U for B's own parameter. The result is counts [2, 1], variables [T, U,
         * U], total 3 and paramCount 1.
         */
        public Variables(Class cls) {
            IntList countList = new IntList();
            ArrayList arrayList = new ArrayList();
            int i = 0;
            Class currentClass = cls;
            // The outer loop visits cls and then each superclass until getSuperclass returns null,
            // so inherited parameters form groups of their own.
            while (true) {
                TypeVariable[] typeParameters = currentClass.getTypeParameters();
                int length = typeParameters.length;
                TypeVariable typeVariable;
                int i2 = 0;
                while (i2 < length) {
                    typeVariable = typeParameters[i2];
                    arrayList.add(typeVariable);
                    countList.add(1);
                    Class hierarchyClass = currentClass;
                    // follow the variable up through the parameterized superclasses
                    while (true) {
                        Type genericSuperclass = hierarchyClass.getGenericSuperclass();
                        hierarchyClass = hierarchyClass.getSuperclass();
                        // Object's generic superclass is null, and a raw superclass is a plain
                        // Class. Either one ends the chase for the current parameter.
                        if (genericSuperclass instanceof ParameterizedType) {
                            TypeVariable[] superTypeParameters = hierarchyClass.getTypeParameters();
                            Type[] actualTypeArguments = ((ParameterizedType) genericSuperclass).getActualTypeArguments();
                            int length2 = actualTypeArguments.length;
                            for (int i3 = 0; i3 < length2; i3++) {
                                // Matching is by identity. When the tracked variable is passed as
                                // argument i3, tracking moves to the superclass's parameter at
                                // that index, which is added to the current group.
                                if (actualTypeArguments[i3] == typeVariable) {
                                    typeVariable = superTypeParameters[i3];
                                    arrayList.add(typeVariable);
                                    countList.increment(countList.size - 1, 1);
                                }
                            }
                        } else {
                            // The finished group's size, the last entry of countList, is added to
                            // the running total before the next parameter.
                            i += countList.peek();
                            i2++;
                            break;
                        }
                    }
                }
                currentClass = currentClass.getSuperclass();
                if (currentClass == null) {
                    break;
                }
            }
            this.total = i;
            this.paramCount = cls.getTypeParameters().length;
            this.counts = countList.toArray();
            this.variables = (TypeVariable[]) arrayList.toArray(new TypeVariable[arrayList.size()]);
        }

        @Override
        public String toString() {
            // Prints every variable in order as DeclaringClass<Name>, comma-separated; for the A/B
            // example this is [A<T>, B<U>, B<U>].
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("[");
            int[] counts = this.counts;
            int length = counts.length;
            int i = 0;
            int i2 = 0;
            while (i < length) {
                // i3 is the end index of group i, so i2 runs through the variables array group by
                // group without gaps.
                int i3 = counts[i] + i2;
                while (i2 < i3) {
                    if (stringBuilder.length() > 1) {
                        stringBuilder.append(", ");
                    }
                    GenericDeclaration genericDeclaration = this.variables[i2].getGenericDeclaration();
                    if (genericDeclaration instanceof Class) {
                        stringBuilder.append(((Class) genericDeclaration).getSimpleName());
                    } else {
                        // Variables declared by a method or constructor print that declaration's
                        // toString instead of a simple name.
                        stringBuilder.append(genericDeclaration);
                    }
                    stringBuilder.append('<');
                    stringBuilder.append(this.variables[i2].getName());
                    stringBuilder.append('>');
                    i2++;
                }
                i++;
            }
            stringBuilder.append("]");
            return stringBuilder.toString();
        }
    }
}
