/*
 * Holds one public volatile static field of its own type, initially null and never set within this
 * class.
 */
package app.core;

public class SingletonHolder2 {
    public static volatile SingletonHolder2 instance;
}
