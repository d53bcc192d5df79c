/*
 * Callback taking search text and an int type; TYPE_1 and TYPE_2 are the values declared here.
 */
package app.core;

/**
 * 搜索监听接口
 */
public interface SearchListener {

    public final static int TYPE_2 = 2;

    public final static int TYPE_1 = 1;

    public abstract void onSearch(final String searchText, int searchType);
}
