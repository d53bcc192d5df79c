package app.core;

/**
 * Empty abstract base with no members; subclasses supply all fields.
 */
public abstract class BaseRecord {
}
