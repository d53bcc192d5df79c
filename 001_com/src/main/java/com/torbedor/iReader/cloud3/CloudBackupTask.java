/*
 * Backs up changed book annotations to the server in two network rounds. execute() calls
 * requestVersions(), which loads local version data for each requested book, records each book's
 * id under its unique key, and GETs the server's per-annotation times; the gzipped reply flows
 * through handleZipBody() into parseBackupJson(). For each returned book, buildBookVersion() keeps
 * only annotations the server lacks or holds an older copy of, buildBookList() loads those records
 * with BookSnapshot, and uploadBackup() posts the gzipped collection. The two maps filled in
 * requestVersions() are read by the later handlers, so that method must run first.
 */
package com.torbedor.iReader.cloud3;

import com.torbedor.iReader.cloud3.vo.LocalBookVersion;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Zip;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.net.HttpChannel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.BookNoteCollection;
import app.core.HttpEventListener;
import app.core.NetworkThread;
import app.core.OffsetRange;
import app.core.StringUtil;

/**
 * Uploads a backup of local book annotations to the server.
 * <p>
 * Flow: request versions -> receive server version response -> diff against remote versions ->
 * load only changed annotations -> upload backup payload -> parse server status.
 */
class CloudBackupTask extends NetworkThread {
    private String sourceKey;
    private LinkedHashMap<String, BackupBookVersion> bookCaches; //备份更新需要的缓存
    /**
     * Maps a local book id back to its unique key; filled in requestVersions() and read by
     * joinBookIds().
     */
    private LinkedHashMap<Long, String> idToUniqueKey;

    /**
     * The superclass receives the id list, url, path and tag in a different order than this
     * constructor takes them; backUp is kept separately and later handed to each BookSnapshot.
     */
    public CloudBackupTask(ArrayList<Long> list, String tag, String url, String path, String backUp) {
        super(list, url, path, tag);
        sourceKey = backUp;
    }

    /**
     * Entry of bookCaches: version holds the local readTime as text and id is the local book id
     * used to reload that book's versions when the server answers.
     */
    public class BackupBookVersion {
        public String version;
        public long id;

        private BackupBookVersion() {
        }
    }

    // Upload response handler
    private void handleStatus(Object resultObject) {
        // A status reply that arrives after the task stopped being active is dropped before
        // parsing.
        if (!isActive()) {
            return;
        }
        byte[] result = (byte[]) resultObject;
        if (result != null && result.length > 0) {
            try {
                String jsonString = new String(result, "UTF-8");
                JSONObject jsonRoot = new JSONObject(jsonString);
                String status = jsonRoot.optString("status", "");
                String resultMsg = jsonRoot.optString("msg", "");
                status.equals("0");
            } catch (Exception e) {
            }
        }

    }

    // GZIP decompression + JSON result extraction
    private void handleZipBody(byte[] result) {
        // A version reply that arrives after the task stopped being active is ignored, so no
        // upload follows.
        if (!isActive()) {
            return;
        }
        try {
            // Decompression or JSON errors are logged and end the backup without an upload.
            byte[] bookResult = Zip.unGZip(result);
            String jsonString = new String(bookResult, "UTF-8");
            parseBackupJson(jsonString);
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    // Compare remote/local versions, collect changed annotations to upload
    private void parseBackupJson(String jsonString) {
        try {
            JSONObject jsonRoot = new JSONObject(jsonString);
            String status = jsonRoot.optString("status", "");
            JSONArray localBooks = jsonRoot.optJSONArray("res");
            int resCount = localBooks == null ? 0 : localBooks.length();

            ArrayList<BookNoteCollection.BookEntry> books = null;
            // Only status "0" leads to an upload; any other status ends the backup silently.
            if (status.equals("0")) {
                // An empty or missing res array clears the delete queue of every requested book
                // and still uploads a collection whose book list is null.
                if (resCount <= 0) {
                    joinBookIds();
                } else {
                    // localDataList contains only books with changed annotations
                    ArrayList<LocalBookVersion> localDataList = new ArrayList<LocalBookVersion>();
                    for (int index = 0; index < resCount; index++) {
                        JSONObject jsonObjectLocalBook = localBooks.optJSONObject(index);
                        LocalBookVersion bookVersion = buildBookVersion(jsonObjectLocalBook);
                        if (bookVersion != null) {
                            localDataList.add(bookVersion);
                        }
                    }
                    // If no returned book matched a requested one, books stays null and the upload
                    // below still runs.
                    books = localDataList.isEmpty() ? null : buildBookList(localDataList);
                }

                BookNoteCollection bookNotesCollection = new BookNoteCollection();
                bookNotesCollection.setBooks(books);
                uploadBackup(bookNotesCollection.getJSONObject().toString());
            }
        } catch (Exception e) {
            LOG.e(e);
        }
        return;
    }

    // Load the local versions of a book and drop the annotations whose server copy is not older
    private LocalBookVersion buildBookVersion(JSONObject jsonObjectBook) {
        String bookUnique = jsonObjectBook.optString("bookid", "");
        JSONArray notesArray = jsonObjectBook.optJSONArray("booknotesVerList");
        JSONArray marksArray = jsonObjectBook.optJSONArray("bookmarksVerList");
        JSONArray scaleNotesArray = jsonObjectBook.optJSONArray("bookScaleNotesVerList");
        int markCount = marksArray == null ? 0 : marksArray.length();
        int noteCount = notesArray == null ? 0 : notesArray.length();
        int scaleNoteCount = scaleNotesArray == null ? 0 : scaleNotesArray.length();
        // Only books recorded in requestVersions() are handled; any other key returns null and is
        // skipped by the caller.
        BackupBookVersion bookCache = bookCaches.get(bookUnique);
        if (bookCache == null) {
            return null;
        }

        // Each map goes from an annotation's uniquecheck key to the server's marktime; a missing
        // marktime counts as 0, and a key repeated by the server keeps its last time.
        LinkedHashMap<String, Long> serverMarkTimes = new LinkedHashMap<String, Long>();
        LinkedHashMap<String, Long> serverNoteTimes = new LinkedHashMap<String, Long>();
        LinkedHashMap<String, Long> serverScaleNoteTimes = new LinkedHashMap<String, Long>();
        for (int i = 0; i < markCount; i++) {
            JSONObject item = marksArray.optJSONObject(i);
            serverMarkTimes.put(item.optString("uniquecheck", ""), item.optLong("marktime", 0L));
        }
        for (int i = 0; i < noteCount; i++) {
            JSONObject item = notesArray.optJSONObject(i);
            serverNoteTimes.put(item.optString("uniquecheck", ""), item.optLong("marktime", 0L));
        }
        for (int i = 0; i < scaleNoteCount; i++) {
            JSONObject item = scaleNotesArray.optJSONObject(i);
            serverScaleNoteTimes.put(item.optString("uniquecheck", ""), item.optLong("marktime", 0L));
        }

        // The book is loaded again by the id cached for this key, giving the current local
        // annotation maps keyed the same way as the server entries.
        LocalBookVersion bookVersion = new LocalBookVersion(bookCache.id);
        bookVersion.loadBook();
        ArrayList<String> upToDateMarks = new ArrayList<String>();
        ArrayList<String> upToDateNotes = new ArrayList<String>();
        ArrayList<String> upToDateScaleNotes = new ArrayList<String>();
        // Every key still present locally is removed from this delete list below, leaving only
        // keys that no longer have a local annotation.
        ArrayList<String> deleteList = CloudSyncManager.getInstance().getCache(bookVersion.bookKey);
        if (deleteList != null) {
            deleteList.size();
        }

        LinkedHashMap<String, OffsetRange> markRangeList = bookVersion.bookMarks;
        if (markRangeList != null) {
            for (Map.Entry<String, OffsetRange> entry : markRangeList.entrySet()) {
                String key = entry.getKey();
                if (deleteList != null) {
                    deleteList.remove(key);
                }
                Long serverTime = serverMarkTimes.get(key);
                // An annotation is dropped when the server has it with a time not older than the
                // local one. Example: a local time of 1000 is dropped against a server time of
                // 1200 or 1000, kept against 900, and kept when the server does not list the key.
                if (serverTime != null && serverTime >= entry.getValue().time) {
                    upToDateMarks.add(key);
                }
            }
        }

        LinkedHashMap<String, OffsetRange> notesRangeList = bookVersion.highLights;
        if (notesRangeList != null) {
            for (Map.Entry<String, OffsetRange> entry : notesRangeList.entrySet()) {
                String key = entry.getKey();
                if (deleteList != null) {
                    deleteList.remove(key);
                }
                Long serverTime = serverNoteTimes.get(key);
                if (serverTime != null && serverTime >= entry.getValue().time) {
                    upToDateNotes.add(key);
                }
            }
        }

        LinkedHashMap<String, OffsetRange> scaleRangeList = bookVersion.scaleNotes;
        if (scaleRangeList != null) {
            for (Map.Entry<String, OffsetRange> entry : scaleRangeList.entrySet()) {
                String key = entry.getKey();
                if (deleteList != null) {
                    deleteList.remove(key);
                }
                Long serverTime = serverScaleNoteTimes.get(key);
                if (serverTime != null && serverTime >= entry.getValue().time) {
                    upToDateScaleNotes.add(key);
                }
            }
        }

        // Removal waits until after the loops because removing from a LinkedHashMap while
        // iterating its entrySet throws ConcurrentModificationException; each list is only filled
        // when its map is non-null, so these remove calls never reach a null map.
        int markSize = upToDateMarks.size();
        int noteSize = upToDateNotes.size();
        int scaleNoteSize = upToDateScaleNotes.size();
        int i;
        for (i = 0; i < markSize; i++) {
            bookVersion.bookMarks.remove(upToDateMarks.get(i));
        }
        for (i = 0; i < noteSize; i++) {
            bookVersion.highLights.remove(upToDateNotes.get(i));
        }
        for (i = 0; i < scaleNoteSize; i++) {
            bookVersion.scaleNotes.remove(upToDateScaleNotes.get(i));
        }
        return bookVersion;
    }


    // Clear the delete queue of every requested book
    private String joinBookIds() {
        // Runs when the server returns no books; for each requested id it looks up the recorded
        // unique key and clears that book's entry in CloudSyncManager's cache.
        int virtic_count = idList == null ? 0 : idList.size();
        StringBuilder ids = new StringBuilder();

        int i=0;
        for (i = 0; i < virtic_count; i++) {
            long bookId = idList.get(i);
            BookSnapshot snapshot = new BookSnapshot(sourceKey);
            // Ids whose book had no local versions were never put in idToUniqueKey, so this lookup
            // gives null for them.
            String uniqueKey = idToUniqueKey.get(bookId);
            if (i < virtic_count - 1) {
                ids.append(",");
            }

            CloudSyncManager.getInstance().removeCache(uniqueKey);
        }

        return ids.toString();
    }

    // Load full data for changed books, clear from delete queue
    private ArrayList<BookNoteCollection.BookEntry> buildBookList(ArrayList<LocalBookVersion> localDataList) {
        int virtic_count = localDataList == null ? 0 : localDataList.size();
        ArrayList<BookNoteCollection.BookEntry> bookEntries = new ArrayList<BookNoteCollection.BookEntry>();
        for (int index = 0; index < virtic_count; index++) {
            LocalBookVersion bookVersion = localDataList.get(index);
            ArrayList<Long> noteIds = new ArrayList<Long>();
            ArrayList<Long> markIds = new ArrayList<Long>();
            ArrayList<Long> scaleNoteIds = new ArrayList<Long>();
            BookSnapshot snapshot = new BookSnapshot(sourceKey);

            // The ids in the remaining OffsetRange values decide which stored bookmarks,
            // highlights and scale notes BookSnapshot loads; annotations dropped as up to date are
            // not sent.
            LinkedHashMap<String, OffsetRange> markRangeList = bookVersion.bookMarks;
            if (markRangeList != null) {
                for (Map.Entry<String, OffsetRange> entry : markRangeList.entrySet()) {
                    OffsetRange value = entry.getValue();
                    markIds.add(value.id);
                }
            }

            LinkedHashMap<String, OffsetRange> notesRangeList = bookVersion.highLights;
            if (notesRangeList != null) {
                for (Map.Entry<String, OffsetRange> entry : notesRangeList.entrySet()) {
                    OffsetRange value = entry.getValue();
                    noteIds.add(value.id);
                }
            }

            LinkedHashMap<String, OffsetRange> scaleRangeList = bookVersion.scaleNotes;
            if (scaleRangeList != null) {
                for (Map.Entry<String, OffsetRange> entry : scaleRangeList.entrySet()) {
                    OffsetRange value = entry.getValue();
                    scaleNoteIds.add(value.id);
                }
            }
            // loadAllByIds also attaches the book's delete list from CloudSyncManager, so the
            // cache is cleared only after this call has read it.
            BookNoteCollection.BookEntry bookDetail = snapshot.loadAllByIds(noteIds, markIds, scaleNoteIds, bookVersion.id, bookVersion.bookKey);
            bookEntries.add(bookDetail);
            CloudSyncManager.getInstance().removeCache(bookVersion.bookKey);
        }

        return bookEntries;
    }

    // Upload backup JSON (GZip compressed)
    private void uploadBackup(String backUpString) {
        LOG.I("Cloud", "BackUp:" + backUpString);

        // Nothing is sent when the task has no url or the payload is empty.
        if (!StringUtil.isEmpty(url) && !StringUtil.isEmpty(backUpString)) {
            try {
                byte[] backupBody = Zip.gZip(backUpString.getBytes("UTF-8"));
                // The inherited client is used here, while the version request used its own
                // CacheHttpClient; only event 6 is handled, passing the reply to handleStatus().
                client.setOnHttpEventListener(new HttpEventListener() {
                    @Override
                    public void onHttpEvent(HttpChannel task, int event, Object data) {
                        switch (event) {
                            case 6:
                                CloudBackupTask.this.handleStatus(data);
                                break;

                            default:
                                break;
                        }
                    }
                });
                // Any exception while compressing or posting is swallowed, so the backup ends
                // without a status.
                client.postBytesIdentity(url, backupBody);
            } catch (Exception e) {
            }
        }
    }

    private void clearState(String serverVersion) {
    }

    @Override
    public void execute() {
        requestVersions();
    }

    // Request the server versions of the books that have local version data
    private void requestVersions() {
        // A null or empty id list sends nothing.
        int count = idList == null ? 0 : idList.size();
        if (count == 0) {
            return;
        }

        StringBuilder ids = new StringBuilder();
        bookCaches = new LinkedHashMap<String, BackupBookVersion>();
        idToUniqueKey = new LinkedHashMap<Long, String>();
        for (int i = 0; i < count; i++) {
            long bookId = this.idList.get(i);
            LocalBookVersion bookVersion = new LocalBookVersion(bookId);
            // Books for which loadBook() returns false are left out of the request and of both
            // maps.
            boolean hasLocalVersions = bookVersion.loadBook();
            if (hasLocalVersions) {
                // A comma goes only between keys, so keys a, b and c give "a,b,c".
                if (ids.length() > 0) {
                    ids.append(",");
                }
                ids.append(bookVersion.bookKey);

                BackupBookVersion bookCacheObject = new BackupBookVersion();
                bookCacheObject.version = String.valueOf(bookVersion.readTime);
                bookCacheObject.id = bookVersion.id;
                bookCaches.put(bookVersion.bookKey, bookCacheObject);
                idToUniqueKey.put(bookCacheObject.id, bookVersion.bookKey);
            }
        }

        String bids = ids.toString();
        // When no requested book has local versions, no request is made.
        if (StringUtil.isEmpty(bids)) {
            return;
        }
        // Event 6 hands the reply bytes to handleZipBody(); other events are ignored, so a failed
        // request ends the task without notice.
        CacheHttpClient httpGet = new CacheHttpClient();
        httpGet.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpChannel task, int event, Object data) {
                switch (event) {
                    case 6:
                        CloudBackupTask.this.handleZipBody((byte[]) data);
                        break;

                    default:
                        break;
                }
            }
        });

        // The joined keys become the bookids query parameter of the version URL.
        String url = URL.appendURLParam(URL.URL_VERSION + "?bookids=" + bids);
        httpGet.getIdentity(url);
    }


}
