// Stand-in for Objenesis' instantiator marker (org.objenesis.instantiator.annotations.Instantiator).
package org.objenesis.instantiator.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Instantiator {
    /** One of the Typology constants. */
    String value();
}
