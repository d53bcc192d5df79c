package app.core;

public interface LevelCallback {
    /**
     * onLevel has only these two level values declared for it.
     */
    int LEVEL_ONE = 1;
    int LEVEL_TWO = 2;

    void onLevel(int level);

    /** The level under the name the chapter panel overrides; its onLevel passes it on. */
    default void onLevelChanged(int level) {
    }
}
