package app.core;

public interface INoteCallBack {
    void onNoteAction(Annotation note, int action);
}
