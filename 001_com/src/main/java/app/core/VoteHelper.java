/*
 * Stores and reports chapter vote data and builds a chapter patch item for the vote display.
 * saveVotes writes per-chapter counts from a server response into VoteCacheManager's database.
 * reportFailedVotes resends cached failed votes in batches through sendVote. buildPatchItem fills
 * chap_vote_template with a link, a density-specific image path and text, and ensureVoteTemplates
 * requests the images again when one is missing.
 */
package app.core;

import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.JNI.ui.JNIChapterPatchItem;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.manager.BookshelfFileManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.vote.VoteSubmitter;
import com.torbedor.read.edu.R;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class VoteHelper {
    private static final int MAX_BATCH_SIZE = 20;
    private static final int MAX_FAILED_VOTES = 2000;

    private static String getChapVotePath(boolean after) {
        String id;
        double density = APP.getResources().getDisplayMetrics().density;
        // Density picks the image variant: 2.4 and above uses 3x, 1.4 up to 2.4 uses 2x, and
        // anything lower uses 1x; density 2.0 with after true gives chap_vote_after_2x.
        if (density >= 2.4) {
            if (after) {
                id = "chap_vote_after_3x";
            } else {
                id = "chap_vote_before_3x";
            }
        } else if (density >= 1.4) {
            if (after) {
                id = "chap_vote_after_2x";
            } else {
                id = "chap_vote_before_2x";
            }
        } else if (after) {
            id = "chap_vote_after_1x";
        } else {
            id = "chap_vote_before_1x";
        }
        return PATH.getChapVoteDir() + id;
    }

    public static void saveVotes(JSONObject response, String bookId) {
        int pageNum;
        int startId;
        // expire defaults to Integer.MAX_VALUE, and the chapter range is capped at 51 ids, so min
        // 10 and max 100 becomes 10..60.
        int endId = response.optInt("expire", Integer.MAX_VALUE);
        int min = response.optInt("min");
        int max = response.optInt("max");
        if (max - min > 50) {
            max = min + 50;
        }
        int isShow = response.optInt("isShow", 0);
        Set<Integer> set = new HashSet<>();
        for (int i = min; i <= max; i++) {
            set.add(i);
        }
        VoteCacheManager.init();
        try {
            JSONObject votes = response.optJSONObject("votes");
            VoteCacheManager.getDB().beginTransaction();
            if (votes.length() > 0) {
                // Each vote key is parsed as a chapter id and saved with its count, keeping the
                // local voted flag; its id leaves the set, and ids outside the range are saved
                // too.
                Iterator<String> keys = votes.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    startId = Integer.valueOf(key);
                    pageNum = votes.optInt(key);
                    VoteCacheManager.save(createRecord(bookId, startId, endId, isShow, pageNum, VoteCacheManager.isVoted(bookId, startId)));
                    set.remove(startId);
                }
                // Marked successful only when votes is non-empty and nothing throws; a missing
                // votes object or a non-numeric key is caught silently, and the transaction ends
                // unmarked.
                VoteCacheManager.getDB().setTransactionSuccessful();
            }
        } catch (Exception e) {
        } finally {
            VoteCacheManager.getDB().endTransaction();
        }
        // When the server sent a count for every id in range, the second transaction is skipped.
        if (set.size() == 0) {
            return;
        }
        VoteCacheManager.getDB().beginTransaction();
        // Ids the server did not cover get count 1 if already voted locally and 0 otherwise, with
        // synced matching.
        for (Integer intValue : set) {
            startId = intValue;
            pageNum = VoteCacheManager.isVoted(bookId, startId) ? 1 : 0;
            VoteCacheManager.save(createRecord(bookId, startId, endId, isShow, pageNum, pageNum != 0));
        }
        VoteCacheManager.getDB().setTransactionSuccessful();
        VoteCacheManager.getDB().endTransaction();
    }

    public static void reportFailedVotes() {
        boolean netOk;
        // Resending runs only on Wi-Fi or a 3G-or-better connection.
        if (NetworkUtils.isWifi(APP.getAppContext()) || NetworkUtils.is3GOrAbove(APP.getAppContext())) {
            netOk = true;
        } else {
            netOk = false;
        }
        if (netOk) {
            Map<String, List<StatRecord>> map = VoteCacheManager.getAllFailVote();
            if (map != null && map.size() != 0) {
                int i = 0;
                // Each book's failed votes go out as JSON mapping chapter to code, 20 per request
                // with syncType 2, so 45 votes become requests of 20, 20 and 5. A repeated chapter
                // overwrites its key, so a batch can hold fewer entries than votes read.
                for (String entry : map.keySet()) {
                    List<StatRecord> bookVotes = map.get(entry);
                    JSONObject voteJSONObject = new JSONObject();
                    for (int j = 0; j < bookVotes.size(); j++) {
                        StatRecord next = bookVotes.get(j);
                        try {
                            voteJSONObject.put(String.valueOf(next.chapter), next.code);
                        } catch (JSONException e) {
                        }
                        if (voteJSONObject.length() == 20) {
                            sendVote(entry, voteJSONObject.toString(), 2);
                            voteJSONObject = new JSONObject();
                        }
                        i++;
                        // The counter runs across all books; at 2000 votes the method returns at
                        // once, before the current partial batch is sent.
                        if (i >= 2000) {
                            return;
                        }
                    }
                    if (voteJSONObject.length() != 0) {
                        sendVote(entry, voteJSONObject.toString(), 2);
                    }
                }
            }
        }
    }

    /** Sends the failed votes again once fresh counts came in. */
    public static void flushVotes() {
        reportFailedVotes();
    }

    public static JNIChapterPatchItem buildPatchItem(String templateTag, boolean isSelected) {
        // An empty template or any exception yields null, and the stream is closed in finally
        // either way.
        InputStream inputStream = APP.getAppContext().getResources().openRawResource(R.raw.chap_vote_template);
        if (inputStream != null) {
            try {
                String template = Util.readString(inputStream);
                if (!TextUtils.isEmpty(template)) {
                    // dz-image gets the selected or unselected image path for this density, and
                    // the filled template is encoded as UTF-8.
                    String chapVotePath = getChapVotePath(isSelected);
                    ArrayMap<String, String> map = new ArrayMap<>();
                    map.put("dz-href", "iReaderDianZhan://");
                    map.put("dz-image", chapVotePath);
                    map.put("dz-text", templateTag);
                    byte[] bytes = TemplateReplacer.replaceDefaultPlaceholders(template, map).getBytes("utf-8");
                    if (bytes == null) {
                        return null;
                    }
                    return new JNIChapterPatchItem("", "", bytes);
                }
            } catch (Exception e) {
            } finally {
                FILE.close(inputStream);
            }
        }
        return null;
    }

    public static void sendVote(String bookId, String voteString, int syncType) {
        new VoteSubmitter(bookId, syncType).submitVote(voteString);
    }

    public static void ensureVoteTemplates() {
        // Requests a resource update when either the before or the after image for the current
        // density is missing.
        if (!FILE.isExist(getChapVotePath(false)) || !FILE.isExist(getChapVotePath(true))) {
            BookshelfFileManager.getInstance().updateChapVoteResources();
        }
    }

    /**
     * Parameters land in differently named fields: endTime in pageStart, isShow in pageEnd, dzNum
     * in status and isSelected in synced, and timestamp is the current time.
     */
    private static RecordInfo createRecord(String bookId, int chapterId, int endTime, int isShow, int dzNum, boolean isSelected) {
        RecordInfo info = new RecordInfo();
        info.bookId = bookId;
        info.chapIndex = chapterId;
        info.pageStart = endTime;
        info.pageEnd = isShow;
        info.timestamp = System.currentTimeMillis();
        info.status = dzNum;
        info.synced = isSelected;
        return info;
    }
}
