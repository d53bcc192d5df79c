package app.core;

/**
 * A row of the chapter-notes list (a local highlight or idea, a cloud note, a switch row).
 * The UI type picks the holder that draws it.
 */
public interface NoteListItem {
    int getUIType();
}
