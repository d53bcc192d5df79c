/*
 * Delivers the clicked index; VALUE_FIRST and VALUE_SECOND name 0 and 1.
 */
package app.callback2;

public interface ItemClickListener {

    public static final int VALUE_FIRST = 0;
    public static final int VALUE_SECOND = 1;
    public void onClick(int which);
}
