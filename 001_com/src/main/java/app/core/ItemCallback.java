package app.core;

public interface ItemCallback{
    /**
     * Gets both the clicked holder and its position.
     */
    public void onItemClick(CustomStyle holder, int position);
}
