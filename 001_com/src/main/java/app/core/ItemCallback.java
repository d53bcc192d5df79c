/*
 * Callback told which CustomStyle holder and position were selected.
 */
package app.core;

public interface ItemCallback{
    public void onItemSelected(CustomStyle holder, int position);
}
