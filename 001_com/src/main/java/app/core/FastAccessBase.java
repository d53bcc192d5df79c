/*
 * Abstract subclass of judian adding no members of its own.
 */
package app.core;

public abstract class FastAccessBase extends com.esotericsoftware.reflectasm.judian {
}
