package app.core;

public interface ItemClickListener {
    void onItemClick(Object item, Object adapter, int pos);

    void onItemLongClick(Object item, Object adapter, int pos);
}
