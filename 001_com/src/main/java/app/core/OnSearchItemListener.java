package app.core;

public interface OnSearchItemListener {
    void onSearchItem(BookFile newFile, int foundCount);
}
