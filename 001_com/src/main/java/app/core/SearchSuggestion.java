/*
 * Mutable holder of a title and an int type; the three TYPE constants have the values 1 to 3.
 */
package app.core;

public class SearchSuggestion {

    public static final int TYPE_ONE = 1;
    public static final int TYPE_TWO = 2;
    public static final int TYPE_THREE = 3;

    public int type;
    public String title;
}
