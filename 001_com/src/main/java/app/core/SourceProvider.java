package app.core;

public interface SourceProvider {
    /**
     * Returns the PlaceholderBase2 this object draws from.
     */
    PlaceholderBase2 getSource();
}
