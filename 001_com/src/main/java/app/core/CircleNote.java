package app.core;

import com.torbedor.iReader.read.ui.chap.NotesAdapter;

/** The row that opens or folds the chapter's wonderful notes; it carries the notes' circle code. */
public class CircleNote implements NoteListItem {
    private String circleId;

    public String getCircleId() {
        return circleId;
    }

    public void setCircleId(String circleId) {
        this.circleId = circleId;
    }

    @Override
    public int getUIType() {
        return NotesAdapter.TYPE_WONDERFUL_NOTE_SWITCH;
    }
}
