package app.core;

public abstract class ImmutableModel<T> extends ModelBase<T> {

    public ImmutableModel() {
        // Every subclass instance is marked immutable from construction.
        setImmutable(true);
    }

}
