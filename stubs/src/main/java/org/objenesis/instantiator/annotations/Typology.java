// Stand-in for Objenesis' instantiator kinds (org.objenesis.instantiator.annotations.Typology), as string constants so the shrunk name search can carry them too.
package org.objenesis.instantiator.annotations;

public class Typology {
    /** Creates objects without calling a constructor. */
    public static final String STANDARD = "STANDARD";
    /** Creates objects as Java deserialization does. */
    public static final String SERIALIZATION = "SERIALIZATION";
    /** Calls a constructor, or otherwise does not follow either rule. */
    public static final String NOT_COMPLIANT = "NOT_COMPLIANT";
    public static final String UNKNOWN = "UNKNOWN";

    protected Typology() {
    }
}
