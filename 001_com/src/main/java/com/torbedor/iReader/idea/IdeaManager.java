/*
 * Coordinates the idea and highlight data of one open book. The constructor builds an uploader,
 * local stores for highlights, percent statistics and notes, loaders for percent and paragraph
 * ideas, and a count cache; most methods delegate to one of these. Highlight uniques and other
 * idea uniques are recorded as annotations arrive and removed when a highlight is deleted. release
 * tears everything down and nulls the fields, after which only the getters that test for null
 * still return results instead of failing.
 */
package com.torbedor.iReader.idea;

import android.text.TextUtils;

import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.cloud3.CloudUtil;
import com.torbedor.iReader.idea.bean.PercentIdea;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.LOG;

import java.util.ArrayList;
import java.util.TreeSet;

import app.core.Annotation;
import app.core.BookHighLightCache;
import app.core.HighLightCache;
import app.core.HighLightGroup;
import app.core.IdeaItem;
import app.core.NoteStatistics;

public class IdeaManager {

    private static final String TAG = "IdeaManager";
    private BookItem book;
    private IdeaUploader ideaUploader;
    private PercentIdeaLoader percentIdeas;
    private ParagraphIdeaLoader paragraphIdeas;
    private HighLightCache highLightGroup;
    private BookHighLightCache noteStore;
    private NoteStatistics percentGroup;
    // uniques of highlights
    private TreeSet<String> highLightUniques = new TreeSet<>();
    // uniques of ideas that are not highlights
    private TreeSet<String> ideaUniques = new TreeSet<>();
    private IdeaCache ideaListener;


    /**
     * The unique sets are handed to the loaders at construction: highlight uniques to the percent
     * loader and other idea uniques to the paragraph loader.
     */
    public IdeaManager(BookItem book) {
        this.book = book;
        ideaUploader = new IdeaUploader(book);
        highLightGroup = new HighLightCache(book);
        percentGroup = new NoteStatistics(book);
        noteStore = new BookHighLightCache(book);
        percentIdeas = new PercentIdeaLoader(book, highLightUniques);
        percentIdeas.setPercentGroup(percentGroup);
        paragraphIdeas = new ParagraphIdeaLoader(book, ideaUniques);
        paragraphIdeas.setParagraphGroup(highLightGroup);
        ideaListener = new IdeaCache(book);
    }


    public void setPercentVisible(boolean percentOn) {
        if (percentOn)
            percentIdeas.cancelRequest3();
        else
            paragraphIdeas.cancelRequest2();

    }

    /**
     * Clears the highlight and percent stores first, then records each annotation's unique.
     * Highlights get a key built from the book identifier and their start and end positions; other
     * annotations use their own unique. Public annotations with a remark also update their
     * chapter's dynamic count through uploadIdea with removeIt false. The unique sets are not
     * cleared, so repeated calls add to them, and TreeSet ignores duplicates.
     */
    public void addIdeas(ArrayList<Annotation> list) {
        highLightGroup.clear();
        percentGroup.clear();
        for (int i = 0; i < list.size(); i++) {
            Annotation remoteIdea = list.get(i);
            if (remoteIdea instanceof BookHighLight) {
                highLightUniques.add(CloudUtil.concatThree(CloudUtil.getBookIdentifier(book), remoteIdea.positionS, remoteIdea.positionE));
            } else {
                ideaUniques.add(remoteIdea.unique);
            }
            if (!remoteIdea.isPrivate() && !TextUtils.isEmpty(remoteIdea.remark))
                uploadIdea(remoteIdea, false);
        }
    }

    public void updateHighLight(BookHighLight note) {
        addHighLight(note);
    }

    public void syncIdea(Annotation ann, boolean publish, IdeaUploader.UploadCallback callback) {
        publishIdea(ann, publish, callback);
    }

    /**
     * Updates and then adds the note in the highlight store, and records its unique as it stands.
     */
    public void addHighLight(BookHighLight note) {
        highLightGroup.updateHighLight(note);
        highLightGroup.addHighLight(note); // one made now too, as the book's next opening loads it: the page takes its colour from here
        highLightUniques.add(note.unique);
    }


    // requests the idea counts of the chapter for percent and paragraph ideas
    public void refreshCounts(int chapIndex, CountCallback callback) {
        ideaListener.requestIdeas(percentIdeas.getNumBean(), chapIndex, true, callback);
        ideaListener.requestIdeas(paragraphIdeas.getNumBean(), chapIndex, false, callback);
    }

    public void addPercentIdea(PercentIdea chapterInfo) {
        percentGroup.removeNote(chapterInfo);
    }

    /**
     * Asks for counts at IdeaCache.invalidIndex with no callback, drops the cached ideas of the
     * current chapter, resets both loaders, and only then nulls every field. The order matters
     * because each earlier step uses fields that are nulled afterwards.
     */
    public void release(int mCurChapIndex) {
        refreshCounts(IdeaCache.invalidIndex, null);
        ideaListener.removeIdeas(mCurChapIndex);
        percentIdeas.reset();
        paragraphIdeas.reset();
        book = null;
        ideaUploader = null;
        percentIdeas = null;
        paragraphIdeas = null;
        highLightGroup = null;
        noteStore = null;
        percentGroup = null;
        highLightUniques = null;
        ideaUniques = null;
        ideaListener = null;
    }

    public BookHighLight getHighLightByUnique(long highLightId) {
        return highLightGroup == null ? null : highLightGroup.findHighLightById(highLightId);
    }

    /**
     * Returns whatever noteStore.removeHighLight gives for the id, or null after release.
     */
    public BookHighLight getIdeaByUnique(long highLightId) {
        return noteStore == null ? null : noteStore.removeHighLight(highLightId);
    }

    /**
     * Unlike getParagraphCount, this has no null check, so it needs a manager that has not been
     * released.
     */
    public ArrayList<IdeaItem> getParagraphIdeas(int chapIndex, double notePer, BookHighLight highLight) {
        return paragraphIdeas.loadIdeas(chapIndex, notePer, highLight);
    }

    public int getParagraphCount(int chapIndex, double notePer, BookHighLight highLight) {
        return paragraphIdeas == null ? 0 : paragraphIdeas.countDynamicIdeas(chapIndex, notePer, highLight);
    }

    /**
     * Returns 0 when no highlight group exists at that chapter and position.
     */
    public int getIdeasType(int chapIndex, double notePer) {
        HighLightGroup group = highLightGroup.getNote(chapIndex, notePer);
        return group == null ? 0 : group.getIdeasType();
    }

    public void addNote(PercentIdea chapterInfo) {
        percentGroup.addNote(chapterInfo);
    }

    public String getMergerRemark(int chapIndex, double notePer) {
        HighLightGroup group = highLightGroup.getNote(chapIndex, notePer);
        return group == null ? null : group.getMergerRemark();
    }

    /**
     * The loader takes end before start; getPercentCount passes them in the same order.
     */
    public ArrayList<IdeaItem> getPercentIdeas(int chapIndex, double start, double end) {
        return percentIdeas.loadIdeas(chapIndex, end, start);
    }

    public int getPercentCount(int chapIndex, double start, double end) {
        return percentIdeas == null ? 0 : percentIdeas.countDynamicIdeas(chapIndex, end, start);
    }

    /**
     * pagePer is widened to double for the lookup. Returns false after release or when the group
     * is missing or empty.
     */
    public boolean hasIdeas(int mCurChapIndex, int pagePer) {
        HighLightGroup group = highLightGroup == null ? null : highLightGroup.getNote(mCurChapIndex, (double) pagePer);
        return group == null ? false : group.getSize() > 0;
    }

    /**
     * Loads both kinds of ideas and then their counts for the chapter, all reporting to the same
     * callback.
     */
    public void refreshAll(int chapIndex, CountCallback callback) {
        percentIdeas.requestIdeas(chapIndex, callback);
        paragraphIdeas.requestIdeas(chapIndex, callback);
        refreshCounts(chapIndex, callback);
    }

    public void updateParagraphIdeas(int chapIndex, double notePer, BookHighLight highLight, int adapterPer, int direction,
                                     String ideaUnique, IdeaCallback callback) {
        paragraphIdeas.fetchIdeas(chapIndex, notePer, highLight, adapterPer, direction, ideaUnique, callback);
    }

    /**
     * The loader receives userPercent before notePer.
     */
    public void updatePercentIdeas(int chapIndex, double notePer, double userPercent, int adapterPer, int direction, String ideaUnique, IdeaCallback callback) {
        percentIdeas.fetchIdeas(chapIndex, userPercent, notePer, adapterPer, direction, ideaUnique, callback);
    }

    /**
     * Calls the load method of each local store (highlights, percent statistics, notes) rather
     * than emptying them in memory.
     */
    public void clearAll() {
        highLightGroup.loadFromDb();
        percentGroup.reload();
        noteStore.load();
    }

    public void removeHighLight(BookHighLight highLight) {
        deleteHighLight(highLight);
    }

    /**
     * A null note is ignored. A note with no unique is given the same key that addIdeas builds
     * from the book identifier and positions, so it matches the recorded entry; the note is
     * changed in place.
     */
    public void deleteHighLight(BookHighLight note) {
        if (note == null) {
            return;
        }

        if (TextUtils.isEmpty(note.unique))
            note.unique = CloudUtil.concatThree(CloudUtil.getBookIdentifier(book), note.positionS, note.positionE);

        highLightGroup.removeHighLightById(note.id);
        highLightUniques.remove(note.unique);
    }

    /**
     * Sends nothing itself; it only updates the dynamic counts. Percent ideas are counted by
     * chapter and the group id cast to int (12.7 becomes 12). Paragraph ideas use the exact group
     * id. removeIt is passed through to mark a removal.
     */
    public void uploadIdea(Annotation ann, boolean removeIt) {
        if (ann == null) {
            return;
        }

        if (ann.isPercent()) {
            percentIdeas.getNumBean().updateDynamicNum(ann.getChapterId(), (int) ann.getGroupId(), removeIt);
        } else {
            paragraphIdeas.getNumBean().updateDynamicNum(ann.getChapterId(), ann.getGroupId(), removeIt);
        }
    }

    public void saveIdea(PercentIdea chapterInfo, int soldIndex) {
        percentGroup.applyAction(chapterInfo, soldIndex);
    }

    /**
     * A local delete (isRemote false) of a public idea with a remark updates the dynamic count
     * first. A highlight is then removed from the local store, and the method stops there when it
     * has no idea or its idea's status is 0. Everything else goes to ideaUploader.uploadNote with
     * the callback.
     */
    public void deleteIdea(Annotation ann, boolean isRemote, IdeaUploader.UploadCallback callback) {
        if (ann == null) {
            return;
        }

        if (!isRemote && !ann.isPrivate() && !TextUtils.isEmpty(ann.remark)) {
            uploadIdea(ann, true);
        }

        if (ann instanceof BookHighLight) {
            BookHighLight highlight = (BookHighLight) ann;
            this.deleteHighLight(highlight);
            if (highlight.mIdea == null || highlight.mIdea.status == 0)
                return;
        }

        ideaUploader.uploadNote(ann, callback);
    }

    /** Sets the idea's sync status after an edit (0 is local only, see deleteIdea). */
    public void updateIdeaStatus(PercentIdea idea, int status) {
        idea.status = status;
    }

    /** Sends the note to the server (publish true) or withdraws it there. */
    public void publishIdea(Annotation ann, boolean publish, IdeaUploader.UploadCallback callback) {
        if (publish) {
            ideaUploader.uploadNote(ann, callback);
        } else {
            ideaUploader.deleteNote(ann, callback);
        }
    }

    /** Deletes every idea of the list as deleteIdea does one. */
    public void deleteIdeas(ArrayList<Annotation> list) {
        if (list == null) {
            return;
        }
        for (Annotation ann : list) {
            deleteIdea(ann, false, null);
        }
    }

    /**
     * ann must not be null, because its remark is logged first. A local delete with a remark calls
     * uploadIdea with removeIt false, without a privacy check; the uploader is then always asked
     * to delete the note.
     */
    public void deleteIdeaUpload(Annotation ann, boolean isRemote, IdeaUploader.UploadCallback callback) {
        LOG.I(TAG, "uploadDel " + ann.getRemark());
        if (!isRemote && !TextUtils.isEmpty(ann.remark))
            uploadIdea(ann, false);
        ideaUploader.deleteNote(ann, callback);
    }

    public interface IdeaCallback {

        void onResult(boolean result, ArrayList<IdeaItem> ideaItems, int chapterIndex, int direction, boolean current);
    }

    public interface CountCallback {

        void onResult(boolean result, ArrayList<Integer> countSet);
    }
}
