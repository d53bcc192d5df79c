package app.core;

public interface SourceProvider {
    /**
     * Returns the PlaceholderSource this object draws from.
     */
    PlaceholderSource getSource();
}
