/*
 * Keeps editor drafts as JSON files in the editor draft directory, one file per note id and md5
 * pair. saveDraft always writes under an onPause-tagged name. loadDraft first promotes that file
 * to the plain name, deleting any older plain draft, and then parses the plain file, so a draft
 * saved on pause wins on the next load. deleteDraft removes both names for the pair.
 */
package com.torbedor.iReader.ui.view.widget.editor;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.view.widget.editor.bean.ParserResultInfo;

import java.io.File;
import java.io.FilenameFilter;

import app.core.StringUtil;

public class EditorDraftHelper {

    private static final String PAUSE_TAG = "onPause";

    /**
     * Pause-tagged name; for example, note 12 and md5 ab give the draft directory plus
     * 12_onPause_ab.
     */
    private static String getPausedDraftPath(int note_id, String read_md5) {
        return PATH.getEditorDraftDir()+ note_id +"_" + PAUSE_TAG +"_" + read_md5;
    }

    /**
     * Plain name that a loaded draft ends up under; for example, note 12 and md5 ab give 12_ab.
     */
    private static String getDraftPath(int note_id, String read_md5) {
        return PATH.getEditorDraftDir()+ note_id +"_" + read_md5;
    }

    /**
     * Nothing is written when md5 is empty or info is null. The old file is deleted first so the
     * new JSON fully replaces it.
     */
    public static void saveDraft(int bookId, String md5, ParserResultInfo info) {
        if (!StringUtil.isEmpty(md5) && info != null) {
            String draftFilePath = getPausedDraftPath(bookId, md5);
            FILE.deleteFileSafe(draftFilePath);
            FILE.writeFile(JSON.toJSONString(info).getBytes(), draftFilePath);
        }
    }

    public static ParserResultInfo loadDraft(int note_id, String read_md5) {
        // The directory is created before it is listed; if the listing still yields nothing, null
        // is returned.
        FILE.createDir(PATH.getEditorDraftDir());
        ParserResultInfo parserResultInfo = null;
        final String prefix = note_id + "_";
        FilenameFilter filenameFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // The underscore after the id keeps other notes out; for example, prefix 12_ does
                // not match files of note 123.
                if (name.startsWith(prefix)) {
                    return true;
                }
                return false;
            }
        };
        File pausedDraftFile = null;
        File draftFile = null;
        File[] allFiles = new File(PATH.getEditorDraftDir()).listFiles(filenameFilter);
        if (allFiles != null && allFiles.length > 0) {
            for (File file : allFiles) {
                // Only the two files for the given md5 are taken; drafts for other md5 values are left alone.
                if (file.getName().equals(prefix + PAUSE_TAG + "_" + read_md5)) {
                    pausedDraftFile = file;
                } else if (file.getName().equals(prefix + read_md5)) {
                    draftFile = file;
                }
            }

            if (pausedDraftFile != null) {//a draft saved on pause replaces the regular draft
                FILE.deleteFileSafe(draftFile);

                String oldPath = pausedDraftFile.getAbsolutePath();
                String fileName = pausedDraftFile.getName();
                // Cuts off the note prefix, the tag and the underscore after it. For 12_onPause_ab
                // the cut starts at the length of 12_onPause plus one, which leaves ab, so the new
                // path ends in 12_ab.
                String newPath = PATH.getEditorDraftDir()+ note_id +"_" + fileName.substring((prefix + PAUSE_TAG).length() + 1, fileName.length());
                FILE.rename(oldPath, newPath);
                draftFile = new File(newPath);
            }

            if (draftFile != null && draftFile.getName().equals(prefix + read_md5)) {//only a draft for the given md5 is read
                String jsonStr = FILE.read(draftFile.getAbsolutePath());
                // A parse failure is only logged, and null is returned, just as when no matching
                // file exists.
                try {
                    parserResultInfo = JSON.parseObject(jsonStr, ParserResultInfo.class);
                } catch (Throwable e) {
                    LOG.e(e);
                }
            }
        }
        return parserResultInfo;
    }

    public static void deleteDraft(int note_id, String read_md5) {
        FILE.deleteFileSafe(getPausedDraftPath(note_id, read_md5));
        FILE.deleteFileSafe(getDraftPath(note_id, read_md5));
    }

}
