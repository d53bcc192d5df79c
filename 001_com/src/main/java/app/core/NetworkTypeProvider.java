/*
 * Supplies the current network type as an int.
 */
package app.core;

public interface NetworkTypeProvider {

    int getNetWorkType();

}
