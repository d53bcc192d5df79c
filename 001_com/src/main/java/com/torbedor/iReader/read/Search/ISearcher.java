package com.torbedor.iReader.read.Search;

/** Full-text search in the open book, as the search window drives it. */
public interface ISearcher {
    void exit();

    int getSearchFlag();

    SearchResultData getSearchResultData();

    boolean gotoNextPage();

    boolean gotoPrevPage();

    boolean isSearching();

    void reset();

    void searchFromCurrentPosition(String text, boolean isForward);

    void searchMore(String text, boolean isForward);

    void setListener(Searcher.OnSearchListener listener);

    void setSelectPosition(int position);
}
