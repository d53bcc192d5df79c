package app.core;

/**
 * The store of a book's notes, as the chapter panel names it.
 */
public class IdeaDao {

    public static IdeaManager getInstance() {
        return IdeaManager.getInstance();
    }
}
