/*
 * The nested Holder creates a shared instance when Holder is first initialized.
 */
package app.core;

public class SingletonHolder {

  public static final class Holder {
    public static final SingletonHolder INSTANCE = new SingletonHolder();
  }
}
