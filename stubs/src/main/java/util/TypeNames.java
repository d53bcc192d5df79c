// Stand-in for Kryo's class-name helper (com.esotericsoftware.kryo.util.Util.className, here util.TypeNames as the code names it).
package util;

public final class TypeNames {
    private TypeNames() {
    }

    /** The readable name of a type: "null", a primitive or class name, or the component name with "[]" per dimension. */
    public static String toName(Class<?> type) {
        if (type == null) {
            return "null";
        }
        if (type.isArray()) {
            StringBuilder dims = new StringBuilder();
            Class<?> component = type;
            while (component.isArray()) {
                dims.append("[]");
                component = component.getComponentType();
            }
            return component.getName() + dims;
        }
        return type.getName();
    }
}
