// Stand-in for Typology under its shrunk name (org.objenesis.instantiator.annotations.search).
package org.objenesis.instantiator.annotations;

public final class search extends Typology {
    private search() {
    }
}
