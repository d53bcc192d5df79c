package app.core;

public interface NameFilter {
    boolean accept(String item, int index);
}
