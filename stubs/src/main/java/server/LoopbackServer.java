// Stand-in for the app's own server, on 127.0.0.1 (see the comment below and README).
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Stands in for the app's own server (the hosts in com.torbedor.iReader.app.URL) on 127.0.0.1, for
 * runs that point the app here through the debug environment's custom host. Everything it answers
 * comes from what it was given: uploads are kept under dataDir/store, book files and chapters are
 * read from dataDir/books (BOOKID.ext, BOOKID/CHAPID.ext; a whole text book is served with its id line "#book BOOKID" first, a whole EPUB with its id as a dc:identifier of opf:scheme "server-book-id"), download lists from dataDir/res/TYPE/,
 * plugins from dataDir/plugins/ID-VERSION.zip; accounts and messages are handed over by addAccount
 * and addMessage. Sign-in is a plain stand-in: it accepts the phone and password it stores.
 * Paths:
 * /cloud/storage2/{getUserDataVer,uploadData,downloadDataV2,getCloudBookList,getCloudBookListV2},
 * /cloud/bookcase/{uploadData,downloadData,file},
 * /cloud/storage2/{delBooks,getCloudBookInfo,getUserNotebooks}, /zybk/api/ting/{getRecordTingList,delTingRecordBatch},
 * app.php?ca=ClientApi_User.{Reservebook,Reservebookdel} (records and reservations handed over by addRecord, addReserve),
 * /k12cloud/out/bookblack/{add,delete,list,listBookIds},
 * /cmnt/booklist/client/{client_add_booklist,client_add_books_v1,client_delete_booklist_v1,client_delete_book_v1,client_my_list_v1,client_get_favorite_v1,
 * client_indexpage_v1 (one class, 1, holding every list),client_list_v1 (its lists by start and size),client_list_by_tag_v1 (those tagBookList put under the tag, likewise),client_update_booklist_v1 (name, description, is_public as sent; a list starts "private"),
 * client_submit_booklist_comment_v1, client_like_v1, client_add_favorite_v1, client_del_favorite_v1 (each reader once; the detail's likable/favorite_able for the asker)},
 * api.php?Act=booklistInfo, api.php?Act=searchMultiple (the held books by name), /webintf/api/bookListComments, /zybk/api/comic/bullet/{list,send},
 * /webintf/api/getVersionUpdateInfoNew (the newest dataDir/apk/VERSION.apk above the app's p3, its notes VERSION.txt), /apk/,
 * app.php?ca=ClientApi_Message.{List,HasNew,Read,ReadAll,DelOne,DelAll,DelBatch},
 * /zybk/api/circle/group/message?act=hasNew (unReadGroup: the messages held unread, published after timestamp),
 * api.php?Act={getOneKeyDownByVer (the download command of BOOKID.ext or BOOKID.Name.ext: free unless books/charged
 * lists BOOKID, one a line, then charged with its order page),getSource,
 * ComicChapter (in chapter order; to an app holding them all, vs=COUNT, only those from sid on)},
 * api.php?Act=getOnlineReader (the read-now command of a held book, as {status, message, command}),
 * order.php?Act=getOrderTmpInfo (a chapter held is free only when books/BOOKID/free lists its number, one a
 * line; others are charged), order.php?Act=chapOrder (order page of a chapter, or with no cp of a whole book), /zybk/api/book/chapter with
 * /webintf/api/cmd?pca=bkChapters.list (the command that opens a book's chapter), /k12drm/k12drm/getTimeStamp,
 * /k12drm/k12drm/getCartoon (a random token for a held comic chapter, books/BOOKID/CHAPTER.zip),
 * /zyapi/bookstore/asset/chapters (which held comic chapters sid..eid are the pupil's: those books/BOOKID/free lists),
 * app.php?ca=Order_Batch.Index (a comic's chosen chapters: their download, or the price of those not bought),
 * app.php?ca=Yousheng_Index.{Detail,Play} (an album's chapters and details), app.php?ca=Yousheng_Index.AssetProgram (the album's chapters that are the pupil's: those audio/ALBUMID/free lists), app.php?ca=Yousheng_Index.BillingTemplate (audio chapters audio/ALBUMID/PROGRAMID.ext, free as listed in
 * audio/ALBUMID/free, else an order), /audio/,
 * /r/download, /download_ext/dl_dyn (a comic chapter's page addresses lead to /comic/page, its file address to /comic/chapter), /comic/page,
 * /comic/chapter (a held comic chapter's file as held, only one of the pupil's: books/BOOKID/free lists it),
 * /zyapi/bookstore/gettheme (skins, like getSource), /res/, /zyapi/bookstore/plugins, /plugins/,
 * /message/taskConfigure (the tasks posted, from the held plugins: 8, the slide config listing them; 23, those newer
 * than the versions posted),
 * /k12user/out/login/loginByPhone, /user/slogin/passwd, /k12_ucenter/slogin/binding, /k12_ucenter/slogin/auto and
 * api.php?Act=autoRegister (a device account by imei), /k12user/out/bind/bindPhone, /k12user/out/info/saveUsrCode,
 * /k12user/out/login/qrCodeSign (refused: the WeChat signature needs the real server's ticket),
 * /k12user/out/info/getUserInfo, /k12user/out/sms/sendSms (the code it sends is read by smsCode),
 * /k12user/out/info/setGrade|getGrade, /k12user/out/parent/checkPassword|forgetCheck|setPassword,
 * /zyapi/bookstore/user/mytab (the parent's phone given to setPassword),
 * /zybk/api/bootup/task (the start-up tasks asked for, from dataDir/bootup/TASK.json, e.g. 8: the comic danmu switch),
 * the network check's page /zybook3/network.html and file /group1/M00/.../*.txt (URL.URL_DIAGNOSE_*: "ok").
 * /zyapi/bookshelf/getCoverPic (covers/BOOKID.ext).
 * /zyuc/homepage/edit/profile (a page whose button hands the app the upload address /zyuc/homepage/edit/avatar), that
 * upload (store/avatar/USER.jpg) and /zyuc/homepage/avatar (the picture; mytab names it as the user's avatar).
 * /reading/record/{addUserTime,addUserProgress,addUserProgressChapter} (reading time reports, kept in store/reading/USER.KIND.json).
 * /zyapi/sns/note/censor (a shared note's check: refused when it holds a word listed in dataDir/censor, one a line).
 * Others: 404.
 */
public class LoopbackServer {
    /** One port per class load, so addresses the app built once stay right for the next server. */
    private static int port;

    private final HttpServer http;
    private final File dataDir;
    private final Map<String, JSONObject> accounts = new LinkedHashMap<>(); // phone -> account
    private final Map<String, String> tokens = new HashMap<>(); // token, auth token or device -> phone
    private final List<JSONObject> messages = new ArrayList<>();
    /** Grade and family password by user (usr), sms code by phone. */
    private final Map<String, String> kept = new java.util.concurrent.ConcurrentHashMap<>();

    private LoopbackServer(HttpServer http, File dataDir) {
        this.http = http;
        this.dataDir = dataDir;
    }

    /** Starts serving dataDir on 127.0.0.1; host() gives the address for the custom-host setting. */
    public static synchronized LoopbackServer start(File dataDir) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        port = http.getAddress().getPort();
        final LoopbackServer server = new LoopbackServer(http, dataDir);
        http.createContext("/", exchange -> server.handle(exchange));
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "LoopbackServer");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        return server;
    }

    public String host() {
        return "http://127.0.0.1:" + port;
    }

    public void stop() {
        http.stop(0);
    }

    /** Creates an account that the phone/password sign-in then accepts. */
    public synchronized void addAccount(String phone, String password, String userName, String nick) throws Exception {
        accounts.put(phone, new JSONObject().put("password", password).put("userName", userName).put("nick", nick));
    }

    /**
     * Holds one message of the message centre under its type (the app's list type; "LIST:TYPE" lists it
     * under LIST with a type of its own, e.g. "remind:off_more"); returns its id.
     */
    public synchronized int addMessage(String type, String title, String content, String url) throws Exception {
        int id = messages.size() + 1;
        String[] t = type.split(":", 2);
        JSONObject m = new JSONObject().put("id", id).put("list", t[0]).put("type", t[t.length - 1]).put("title", title).put("content", content)
                .put("url", url).put("is_read", 0)
                .put("publish_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        messages.add(m);
        return id;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = readAll(ex.getRequestBody());
            Map<String, String> q = params(ex.getRequestURI().getRawQuery());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            // a gzip body (the reading time reports) comes with the form type too: it is no form
            if (type != null && type.startsWith("application/x-www-form-urlencoded") && !(body.length > 1 && body[0] == 0x1f && body[1] == (byte) 0x8b)) {
                q.putAll(params(new String(body, StandardCharsets.UTF_8)));
            }
            String path = ex.getRequestURI().getPath();
            String act = q.containsKey("ca") ? q.get("ca") : q.get("Act");
            byte[] out = route(path, act == null ? "" : act, q, body, type);
            String range = ex.getRequestHeaders().getFirst("Range");
            int from = range != null && range.matches("bytes=\\d+-")
                    ? Integer.parseInt(range.substring(6, range.length() - 1)) : 0;
            if (out == null) {
                send(ex, 404, new byte[0]);
            } else if (from > 0 && from < out.length) { // a download resumed from the bytes it already has
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (out.length - 1) + "/" + out.length);
                send(ex, 206, java.util.Arrays.copyOfRange(out, from, out.length));
            } else {
                send(ex, 200, out);
            }
        } catch (Exception e) {
            send(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private byte[] route(String path, String act, Map<String, String> q, byte[] body, String type) throws Exception {
        switch (path) {
            case "/cloud/storage2/getUserDataVer":
                return gzip(versions(q));
            case "/cloud/storage2/uploadData":
                return backup(new JSONObject(gunzip(body)), q).getBytes(StandardCharsets.UTF_8);
            case "/cloud/storage2/downloadDataV2":
                return gzip(restore(new JSONObject(gunzip(body)), q));
            case "/cloud/storage2/getCloudBookList":
            case "/cloud/storage2/getCloudBookListV2":
                return gzip(cloudBooks(q));
            case "/cloud/bookcase/uploadData":
                return shelfUpload(q, body, type);
            case "/cloud/bookcase/downloadData":
                return shelfDownload(q);
            case "/cloud/bookcase/file":
                return read(new File(dataDir, "store/bookcase/" + safe(q.get("usr")) + ".gzip"));
            case "/cloud/storage2/delBooks":
                return deleteCloudBooks(q.get("usr"), q.getOrDefault("bookIds", ""));
            case "/cloud/storage2/getCloudBookInfo":
                return cloudBookInfo(q.get("usr"), q.get("bookId"));
            case "/cloud/storage2/getUserNotebooks":
                return gzip(notebooks(q.get("usr")));
            case "/k12cloud/out/bookblack/add":
            case "/k12cloud/out/bookblack/delete":
            case "/k12cloud/out/bookblack/list":
            case "/k12cloud/out/bookblack/listBookIds":
                return blacklist(path.substring(path.lastIndexOf('/') + 1), q);
            case "/webintf/api/bookListComments":
                return bookList("comments", q);
            case "/zybk/api/comic/bullet/send":
                hold("danmu", q.get("bookId") + "/" + q.get("chapterId") + "/" + q.get("page"), new JSONObject()
                        .put("bulletId", UUID.randomUUID().toString()).put("usr", q.get("usr")).put("userNick", nickOf(q.get("usr")))
                        .put("content", q.getOrDefault("content", "")).put("bubbleId", q.getOrDefault("boxId", ""))
                        .put("bookId", q.get("bookId")).put("chapterId", q.get("chapterId")).put("bookPage", q.get("page"))
                        .put("percentX", Double.parseDouble(q.getOrDefault("posx", "0")))
                        .put("percentY", Double.parseDouble(q.getOrDefault("posy", "0"))));
                return envelope(0, "", new JSONObject());
            case "/zybk/api/comic/bullet/list":
                return gzip(new String(envelope(0, "", new JSONObject().put("barrageList",
                        held("danmu", q.get("bookId") + "/" + q.get("chapterId") + "/" + q.get("pages"), null))), StandardCharsets.UTF_8));
            case "/webintf/api/getVersionUpdateInfoNew":
                return newerApk(q.getOrDefault("p3", "0"));
            case "/zybk/api/ting/getRecordTingList":
                return envelope(0, "", held("record", q.get("usr"), null));
            case "/zybk/api/ting/delTingRecordBatch":
                return envelope(0, "", held("record", q.get("usr"), q.getOrDefault("bookIds", "")));
            case "/zybook3/app/app.php":
                if ("ClientApi_User.Reservebook".equals(act) || "ClientApi_User.Reservebookdel".equals(act)) {
                    JSONArray books = held("reserve", q.get("usr"), act.endsWith("del") ? q.getOrDefault("bookId", "") : null);
                    return envelope(0, "", new JSONObject().put("tipMessage", "").put("bookList", books));
                }
                if ("Order_Batch.Index".equals(act)) {
                    return batchOrderPage(q.get("bid"), q.getOrDefault("chapters", ""));
                }
                if ("Yousheng_Index.Detail".equals(act) || "Yousheng_Index.Play".equals(act)) {
                    return album(q.getOrDefault("p34", "").replaceAll("^.*?(\\d*)$", "$1"), act.endsWith("Play"));
                }
                if ("Yousheng_Index.AssetProgram".equals(act)) { // the album's chapters that are the pupil's: those audio/ALBUMID/free lists
                    byte[] free = read(new File(dataDir, "audio/" + safe(q.get("id")) + "/free"));
                    return envelope(0, "", new JSONObject().put("assetList", new JSONArray(free == null ? "[]" : "[" + String.join(",", new String(free, StandardCharsets.UTF_8).trim().split("\\s+")) + "]")));
                }
                if ("Yousheng_Index.BillingTemplate".equals(act)) {
                    q.putAll(params(new String(body, StandardCharsets.UTF_8)));
                    return audioBilling(q.get("id"), q.get("programId"), "1".equals(q.get("onlyToken")));
                }
                return act.startsWith("ClientApi_Message.") ? message(act.substring(18), q) : null;
            case "/zybook/u/p/api.php":
            case "/zybook3/u/p/api.php":
                if ("autoRegister".equals(act)) {
                    return deviceAccount(q.get("imei"), true);
                }
                if ("booklistInfo".equals(act)) {
                    return bookList("info", q);
                }
                if ("searchMultiple".equals(act)) {
                    return searchBooks(q.getOrDefault("keyWord", ""), q);
                }
                if ("getOnlineReader".equals(act)) { // {status, message, command}: the command that reads a held book now
                    File f = bookFile(new File(dataDir, "books"), q.get("bid"));
                    return new JSONObject().put("status", f == null ? 1 : 0).put("message", f == null ? "no such book" : "")
                            .put("command", f == null ? "" : downloadCommand(q.get("bid"), "readNow", f).toString()).toString().getBytes(StandardCharsets.UTF_8);
                }
                if ("getOneKeyDownByVer".equals(act)) {
                    return bookCommand(q.get("bid"), "download");
                } else if ("ComicChapter".equals(act)) {
                    return comicChapters(q.get("bid"), q.get("sid"), q.get("vs"));
                }
                return "getSource".equals(act) ? downloadList(q.get("type")) : null;
            case "/zybook/u/p/order.php":
                return "getOrderTmpInfo".equals(act) ? chapterFee(q.get("bid"), q.get("cp"))
                        : "chapOrder".equals(act) ? orderPage(q.get("bid"), q.get("cp")) : null;
            case "/zyapi/bookstore/asset/chapters":
                return comicAssets(q.get("bookIds"), Integer.parseInt(q.get("sid")), Integer.parseInt(q.get("eid")));
            case "/zybk/api/book/chapter":
                return bookChapter(q.get("bookId"), q.get("chapterId"));
            case "/webintf/api/cmd":
                return "bkChapters.list".equals(q.get("pca")) ? chapterCommand(q.getOrDefault("dk", "")) : null;
            case "/zybook3/network.html": // the network check: a server that answers says "ok"
            case "/group1/M00/77/AD/wKgHPVVa2CWEV2TCAAAAAHkj3Uc317259337.txt":
                return "ok".getBytes(StandardCharsets.UTF_8);
            case "/zybk/api/bootup/task":
                return bootTasks(q.getOrDefault("tasks", ""));
            case "/k12drm/k12drm/getTimeStamp":
                return envelope(0, "", new JSONObject().put("timeStamp", String.valueOf(System.currentTimeMillis() / 1000)));
            case "/k12drm/k12drm/getCartoon":
                return comicToken(q.get("bookId"), q.get("chapterId"));
            case "/zyapi/bookstore/gettheme":
                return downloadList(q.get("type"));
            case "/r/download": // a book held by chapters: its file names its chapter count and holds no chapter yet (the reader adds those it fetches)
                return new File(dataDir, "books/" + safe(q.get("bid"))).isDirectory() ? shell(new File(dataDir, "books/" + safe(q.get("bid"))))
                        : wholeBook(bookFile(new File(dataDir, "books"), q.get("bid")), q.get("bid"));
            case "/download_ext/dl_dyn":
                return chapterFile(q.get("bid"), q.get("startChapID"));
            case "/reading/record/addUserTime": // reading time reports (gzip JSON), kept as sent
            case "/reading/record/addUserProgress":
            case "/reading/record/addUserProgressChapter":
                return readingReport(path.substring(path.lastIndexOf('/') + 1), new JSONObject(gunzip(body)));
            case "/zyapi/sns/note/censor": { // body 1: the note may be shared; 0: it holds a word listed in dataDir/censor
                byte[] words = read(new File(dataDir, "censor"));
                boolean refused = words != null && java.util.Arrays.stream(new String(words, StandardCharsets.UTF_8).split("\\R"))
                        .anyMatch(w -> !w.trim().isEmpty() && q.getOrDefault("content", "").contains(w.trim()));
                return envelope(0, "", refused ? 0 : 1);
            }
            case "/zyapi/bookshelf/getCoverPic": // a book's cover picture, covers/BOOKID.ext
                return read(bookFile(new File(dataDir, "covers"), q.get("bookId")));
            case "/comic/page":
                return comicPage(q.get("bid"), q.get("cp"), q.get("page"));
            case "/comic/chapter":
                return isFree("books/" + safe(q.get("bid")), q.get("cp")) ? read(bookFile(new File(dataDir, "books/" + safe(q.get("bid"))), q.get("cp"))) : null;
            case "/zybk/api/circle/group/message": // act=hasNew: the unread messages held, published after timestamp (seconds; -1: all)
                return "hasNew".equals(q.get("act")) ? unreadSince(Long.parseLong(q.getOrDefault("timestamp", "-1"))) : null;
            case "/message/taskConfigure":
                return taskConfigure(params(new String(body, StandardCharsets.UTF_8)));
            case "/zyapi/bookstore/plugins":
                return plugin(q.get("plugin_id"), q.getOrDefault("plugin_version", "0"));
            case "/k12user/out/login/loginByPhone":
                return signIn(q.get("phone"), q.get("pCode"), q.get("imei"));
            case "/user/slogin/passwd":
                return signIn(q.get("user_name"), q.get("password"), q.get("imei"));
            case "/k12_ucenter/slogin/binding":
                return binding(q.get("imei"));
            case "/k12_ucenter/slogin/auto":
                return deviceAccount(q.get("imei"), false);
            case "/k12user/out/bind/bindPhone":
                return !signedIn(q) ? envelope(1, "not signed in", null) : !smsMatches(q) ? envelope(1, "wrong code", null)
                        : keep("bind:" + q.get("userName"), q.get("phone"), envelope(0, "", new JSONObject()));
            case "/k12user/out/info/saveUsrCode":
                return signedIn(q) ? keep("qr:" + q.get("sn") + ":" + q.get("code"), q.get("userName"), envelope(0, "", new JSONObject()))
                        : envelope(1, "not signed in", null);
            case "/k12user/out/login/qrCodeSign":
                return envelope(1, "WeChat sign-in is not available", null);
            case "/k12user/out/info/getUserInfo":
                return signedIn(q) ? userInfo(q.get("token")) : envelope(1, "not signed in", null);
            case "/k12user/out/sms/sendSms":
                return sendSms(q.get("phone"));
            case "/k12user/out/info/setGrade":
                return keep("grade:" + q.get("usr"), q.get("gradeId"), envelope(0, "", new JSONObject()));
            case "/k12user/out/info/getGrade":
                return envelope(0, "", new JSONObject().put("gradeId", kept.getOrDefault("grade:" + q.get("usr"), "")));
            case "/k12user/out/parent/checkPassword":
                return envelope(0, "", q.containsKey("passwd") ? q.get("passwd").equals(kept.get("family:" + q.get("usr")))
                        : kept.containsKey("family:" + q.get("usr")));
            case "/zyapi/bookstore/user/mytab": // the parent's phone, as given when the family password was set; the user's nick and avatar
                return envelope(0, "", new JSONObject().put("parent", new JSONObject().put("phone", kept.getOrDefault("parent:" + q.get("usr"), "")))
                        .put("userInfo", new JSONObject().put("nick", nickOf(q.get("usr"))).put("avatar", avatarUrl(q.get("usr")))));
            case "/zyuc/homepage/edit/profile": // the profile page: its button asks the app (web bridge) to upload a picture here
                return profilePage(q.get("usr"));
            case "/zyuc/homepage/edit/avatar": // the picture uploaded (multipart "upfile"), kept as store/avatar/USER.jpg
                write(new File(dataDir, "store/avatar/" + safe(q.get("usr")) + ".jpg"), multipart(body, type).get("upfile"));
                return envelope(0, "", new JSONObject().put("avatar", avatarUrl(q.get("usr"))));
            case "/zyuc/homepage/avatar":
                return read(new File(dataDir, "store/avatar/" + safe(q.get("usr")) + ".jpg"));
            case "/k12user/out/parent/forgetCheck":
                return smsMatches(q) ? envelope(0, "", new JSONObject()) : envelope(1, "wrong code", null);
            case "/k12user/out/parent/setPassword":
                return smsMatches(q) ? keep("family:" + q.get("usr"), q.get("passwd"), keep("parent:" + q.get("usr"), q.get("phone"), envelope(0, "", new JSONObject())))
                        : envelope(1, "wrong code", null);
            default:
                if (path.startsWith("/cmnt/booklist/client/")) {
                    return bookList(path.substring(22), q);
                }
                if (path.startsWith("/res/") || path.startsWith("/plugins/") || path.startsWith("/audio/") || path.startsWith("/apk/")) {
                    File f = dataDir;
                    for (String segment : path.substring(1).split("/")) {
                        f = new File(f, safe(segment));
                    }
                    return read(f);
                }
                return null;
        }
    }

    // ---- cloud notes: one stored book (bookbase, bookmarks, booknotes, bookScaleNotes) per user and book id
    private static final String[] LISTS = {"bookmarks", "booknotes", "bookScaleNotes"};

    private File cloudFile(String usr, String bookId) {
        return new File(dataDir, "store/cloud/" + safe(usr) + "/" + safe(bookId) + ".json");
    }

    private synchronized String versions(Map<String, String> q) throws Exception {
        JSONArray res = new JSONArray();
        for (String bookId : q.getOrDefault("bookids", "").split(",")) {
            if (bookId.isEmpty()) {
                continue;
            }
            JSONObject stored = stored(q.get("usr"), bookId);
            JSONObject v = new JSONObject().put("bookid", bookId);
            for (String list : LISTS) {
                JSONArray items = stored.optJSONArray(list);
                JSONArray ver = new JSONArray();
                for (int i = 0; items != null && i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    ver.put(new JSONObject().put("uniquecheck", item.optString("uniquecheck"))
                            .put("marktime", item.optLong("marktime")));
                }
                v.put(list.equals("bookScaleNotes") ? "bookScaleNotesVerList" : list + "VerList", ver);
            }
            res.put(v);
        }
        return new JSONObject().put("status", "0").put("res", res).toString();
    }

    private JSONObject stored(String usr, String bookId) throws Exception {
        File f = cloudFile(usr, bookId);
        return f.exists() ? new JSONObject(new String(read(f), StandardCharsets.UTF_8)) : new JSONObject();
    }

    private synchronized String backup(JSONObject upload, Map<String, String> q) throws Exception {
        String usr = q.containsKey("usr") ? q.get("usr") : upload.optString("usr");
        JSONArray books = upload.optJSONArray("books");
        for (int b = 0; books != null && b < books.length(); b++) {
            JSONObject book = books.getJSONObject(b);
            JSONObject base = book.optJSONObject("bookbase");
            if (base == null || base.optString("bookid").isEmpty()) {
                continue;
            }
            JSONObject stored = stored(usr, base.optString("bookid"));
            stored.put("bookbase", base);
            JSONArray deleted = book.optJSONArray("delList");
            for (String list : LISTS) {
                Map<String, JSONObject> byKey = new LinkedHashMap<>();
                JSONArray old = stored.optJSONArray(list);
                for (int i = 0; old != null && i < old.length(); i++) {
                    byKey.put(old.getJSONObject(i).optString("uniquecheck"), old.getJSONObject(i));
                }
                JSONArray items = book.optJSONArray(list);
                for (int i = 0; items != null && i < items.length(); i++) {
                    byKey.put(items.getJSONObject(i).optString("uniquecheck"), items.getJSONObject(i));
                }
                for (int i = 0; deleted != null && i < deleted.length(); i++) {
                    byKey.remove(deleted.getString(i));
                }
                stored.put(list, new JSONArray(byKey.values()));
            }
            stored.put("ctime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            write(cloudFile(usr, base.optString("bookid")), stored.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject().put("status", "0").put("msg", "").toString();
    }

    private synchronized String restore(JSONObject request, Map<String, String> q) throws Exception {
        String usr = q.containsKey("usr") ? q.get("usr") : request.optString("usr");
        JSONObject versions = request.optJSONObject("versionlist");
        String bookId = versions == null ? "" : versions.optString("bookid");
        JSONObject stored = bookId.isEmpty() ? new JSONObject() : stored(usr, bookId);
        stored.remove("ctime");
        return new JSONObject().put("status", "0").put("res", stored).toString();
    }

    private synchronized String cloudBooks(Map<String, String> q) throws Exception {
        JSONArray list = new JSONArray();
        File[] files = new File(dataDir, "store/cloud/" + safe(q.get("usr"))).listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            JSONObject stored = new JSONObject(new String(read(files[i]), StandardCharsets.UTF_8));
            JSONObject base = stored.getJSONObject("bookbase");
            if (base.optString("bookid").matches("\\d+")) {
                File book = bookFile(new File(dataDir, "books"), base.optString("bookid"));
                list.put(new JSONObject().put("bookid", base.getInt("bookid")).put("name", base.optString("name"))
                        .put("type", base.optInt("type")).put("ctime", stored.optString("ctime"))
                        // the paged list (getCloudBookList) reads the book's file too; one page holds them all
                        .put("updatetime", stored.optString("ctime")).put("downloadUrl", host() + "/r/download?bid=" + base.getInt("bookid"))
                        .put("suffix", book == null ? "txt" : book.getName().substring(book.getName().lastIndexOf('.') + 1)));
            }
        }
        return new JSONObject().put("status", "0").put("res", new JSONObject().put("bookList", list)
                .put("totalPages", 1).put("total", list.length())).toString();
    }

    private synchronized byte[] deleteCloudBooks(String usr, String bookIds) throws Exception {
        for (String bookId : bookIds.split(",")) {
            cloudFile(usr, bookId).delete();
        }
        return new JSONObject().put("status", "0").put("msg", "").toString().getBytes(StandardCharsets.UTF_8);
    }

    /** A cloud book opens from the book file the server holds for it (dataDir/books), named as backed up. */
    private synchronized byte[] cloudBookInfo(String usr, String bookId) throws Exception {
        File book = bookFile(new File(dataDir, "books"), bookId);
        JSONObject base = stored(usr, bookId).optJSONObject("bookbase");
        if (book == null || base == null) {
            return new JSONObject().put("status", "1").put("msg", "no such cloud book").toString().getBytes(StandardCharsets.UTF_8);
        }
        String name = book.getName();
        JSONObject info = new JSONObject().put("bookid", bookId).put("name", base.optString("name"))
                .put("type", base.optInt("type")).put("suffix", name.substring(name.lastIndexOf('.') + 1))
                .put("downloadUrl", host() + "/r/download?bid=" + enc(bookId))
                .put("updatetime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(cloudFile(usr, bookId).lastModified())));
        return new JSONObject().put("status", "0").put("res", new JSONObject().put("bookInfo", info.toString()))
                .toString().getBytes(StandardCharsets.UTF_8);
    }

    /** The books with notes or bookmarks in the cloud, with their counts. */
    private synchronized String notebooks(String usr) throws Exception {
        JSONArray res = new JSONArray();
        File[] files = new File(dataDir, "store/cloud/" + safe(usr)).listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            JSONObject stored = new JSONObject(new String(read(files[i]), StandardCharsets.UTF_8));
            JSONObject base = stored.getJSONObject("bookbase");
            int[] counts = new int[LISTS.length];
            for (int l = 0; l < LISTS.length; l++) {
                counts[l] = stored.has(LISTS[l]) ? stored.getJSONArray(LISTS[l]).length() : 0;
            }
            res.put(new JSONObject().put("bookid", base.optString("bookid")).put("name", base.optString("name"))
                    .put("author", base.optString("author")).put("type", base.optInt("type"))
                    .put("flag", counts[0] + counts[1] + counts[2] > 0 ? 1 : 0).put("updatetime", files[i].lastModified())
                    .put("marknum", counts[0]).put("notenum", counts[1]).put("noteScaleNum", counts[2]));
        }
        return new JSONObject().put("status", "0").put("res", res).toString();
    }

    /** The family blacklist of a parent account (ku): book (1), video (2) and audio (3) ids, paged by list. */
    private synchronized byte[] blacklist(String action, Map<String, String> q) throws Exception {
        String[][] kinds = {{"bookIds", "1"}, {"videoIds", "2"}, {"tingIds", "3"}};
        if (action.equals("add") || action.equals("delete")) {
            for (String[] kind : kinds) {
                String ids = q.getOrDefault(kind[0], "");
                if (action.equals("delete")) {
                    held("black", q.get("ku"), ids.replaceAll("([^,]+)", kind[1] + ":$1"));
                    continue;
                }
                for (String id : ids.isEmpty() ? new String[0] : ids.split(",")) {
                    held("black", q.get("ku"), kind[1] + ":" + id);
                    File book = bookFile(new File(dataDir, "books"), id);
                    hold("black", q.get("ku"), new JSONObject().put("id", kind[1] + ":" + id).put("bookId", id)
                            .put("resType", Integer.parseInt(kind[1]))
                            .put("bookName", book == null ? id : book.getName().replaceAll("\\.[^.]*$", "")));
                }
            }
            return envelope(0, "", new JSONObject());
        }
        JSONArray lists = new JSONArray();
        JSONArray all = held("black", q.get("ku"), null);
        String resType = q.getOrDefault("resType", "0");
        for (int i = 0; i < all.length(); i++) {
            if (resType.equals("0") || resType.equals(all.getJSONObject(i).optString("resType"))) {
                lists.put(all.getJSONObject(i));
            }
        }
        int size = Math.max(1, Integer.parseInt(q.getOrDefault("pageSize", "20")));
        int page = Math.max(1, Integer.parseInt(q.getOrDefault("page", "1")));
        JSONArray shown = new JSONArray();
        for (int i = (page - 1) * size; action.equals("list") && i < Math.min(lists.length(), page * size); i++) {
            shown.put(lists.get(i));
        }
        JSONObject pager = new JSONObject().put("currentPage", page).put("totalRecord", lists.length())
                .put("totalPage", Math.max(1, (lists.length() + size - 1) / size));
        return envelope(0, "", new JSONObject().put("pager", pager).put("lists", action.equals("list") ? shown : lists));
    }

    // ---- book lists: made by users, with their books and comments
    private final Map<String, JSONObject> bookLists = new LinkedHashMap<>();
    private int bookListIds; // the last id given: ids stay unique when a list is deleted

    /** Puts a held book list under a tag, as the server's editors do: the app's create and update calls send no tags. */
    public synchronized void tagBookList(String bookListId, String tag) throws Exception {
        bookLists.get(bookListId).getJSONArray("tags").put(tag);
    }

    private synchronized byte[] bookList(String action, Map<String, String> q) throws Exception {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        JSONObject list = bookLists.get(q.getOrDefault("booklist_id", ""));
        switch (action) {
            case "client_add_booklist":
                list = new JSONObject().put("id", String.valueOf(++bookListIds)).put("name", q.get("name"))
                        .put("description", q.getOrDefault("description", "")).put("type", q.getOrDefault("type", "1"))
                        .put("user_name", q.get("user_name")).put("user_nick", nickOf(q.get("user_name")))
                        .put("create_time", time).put("books", new JSONArray()).put("comments", new JSONArray()).put("tags", new JSONArray())
                        .put("is_public", "private") // create sends none; the app reads any list not "public" as private
                        .put("like", 0).put("fav_num", 0).put("likers", new JSONObject()).put("savers", new JSONObject());
                bookLists.put(list.getString("id"), list);
                // falls through: the books it is made with are added
            case "client_add_books_v1": {
                if (list == null) {
                    return envelope(1, "no such book list", null);
                }
                JSONArray books = new JSONArray(q.getOrDefault("books", "[]"));
                for (int i = 0; i < books.length(); i++) {
                    String id = books.getJSONObject(i).getString("id");
                    File book = bookFile(new File(dataDir, "books"), id);
                    list.getJSONArray("books").put(new JSONObject().put("id", id)
                            .put("name", book == null ? id : book.getName().replaceAll("\\.[^.]*$", ""))
                            .put("description", books.getJSONObject(i).optString("desc")).put("can_add_bookshelf", "1"));
                }
                list.put("update_time", time).put("count", list.getJSONArray("books").length());
                return envelope(0, "OK", new JSONObject().put("id", Integer.parseInt(list.getString("id")))
                        .put("times", list.getJSONArray("books").length()));
            }
            case "client_update_booklist_v1":
                if (list == null) {
                    return envelope(1, "no such book list", null);
                }
                list.put("name", q.getOrDefault("name", list.getString("name")))
                        .put("description", q.getOrDefault("description", list.getString("description")))
                        .put("is_public", q.getOrDefault("is_public", list.getString("is_public"))); // "public" or "private", as the edit screen's switch sends it
                return envelope(0, "OK", new JSONObject().put("id", list.getString("id")));
            case "client_delete_booklist_v1": // the maker removes their list
                if (list == null || !list.getString("user_name").equals(q.get("user_name"))) {
                    return envelope(1, "no such book list", null);
                }
                bookLists.remove(list.getString("id"));
                return envelope(0, "OK", new JSONObject());
            case "client_delete_book_v1": // the maker takes a book out of their list
                if (list == null || !list.getString("user_name").equals(q.get("user_name"))) {
                    return envelope(1, "no such book list", null);
                }
                for (int i = list.getJSONArray("books").length() - 1; i >= 0; i--) {
                    if (list.getJSONArray("books").getJSONObject(i).getString("id").equals(q.get("book_id"))) {
                        list.getJSONArray("books").remove(i);
                    }
                }
                list.put("update_time", time).put("count", list.getJSONArray("books").length());
                return envelope(0, "OK", new JSONObject());
            case "client_like_v1": // a reader likes a list once (the app has no unlike); saves it, or takes it out of their saved lists
            case "client_add_favorite_v1":
            case "client_del_favorite_v1": {
                if (list == null) {
                    return envelope(1, "no such book list", null);
                }
                boolean like = action.equals("client_like_v1"), add = !action.equals("client_del_favorite_v1");
                JSONObject who = list.getJSONObject(like ? "likers" : "savers"); // user name: when
                if (add == who.has(q.getOrDefault("user_name", ""))) {
                    return envelope(1, like ? "already liked" : add ? "already saved" : "not saved", null);
                }
                if (add) {
                    who.put(q.getOrDefault("user_name", ""), time);
                } else {
                    who.remove(q.getOrDefault("user_name", ""));
                }
                list.put(like ? "like" : "fav_num", who.length());
                return envelope(0, "OK", new JSONObject());
            }
            case "client_my_list_v1":
            case "client_get_favorite_v1":
            case "client_list_v1":
            case "client_list_by_tag_v1": // the lists whose tags (tagBookList) hold the tag, paged as client_list_v1
            case "client_indexpage_v1": {
                JSONArray lists = new JSONArray();
                for (JSONObject l : bookLists.values()) {
                    if (action.equals("client_my_list_v1") ? l.getString("user_name").equals(q.get("user_name"))
                            : action.equals("client_list_by_tag_v1") ? l.getJSONArray("tags").toString().contains(JSONObject.quote(q.getOrDefault("tag", "")))
                            : action.equals("client_get_favorite_v1") ? l.getJSONObject("savers").has(q.getOrDefault("user_name", "")) : true) {
                        lists.put(new JSONObject(l, new String[]{"id", "name", "description", "type", "user_name",
                                "user_nick", "create_time", "update_time", "count", "tags", "like", "fav_num", "is_public"})
                                .put("comment_num", l.getJSONArray("comments").length())
                                .put("favorite_time", l.getJSONObject("savers").optString(q.getOrDefault("user_name", ""))));
                    }
                }
                JSONObject page = new JSONObject().put("total", lists.length()).put("book_lists", lists);
                if (action.startsWith("client_list_")) { // the one class's (or tag's) lists from start (counted from 1), size of them
                    int start = Math.max(1, Integer.parseInt(q.getOrDefault("start", "1")));
                    JSONArray shown = new JSONArray();
                    for (int i = start - 1; i < Math.min(lists.length(), start - 1 + Integer.parseInt(q.getOrDefault("size", "10"))); i++) {
                        shown.put(lists.get(i));
                    }
                    return envelope(0, "OK", action.equals("client_list_v1") ? new JSONObject().put("id", "1").put("class_name", "All book lists")
                            .put("booklist_info", page.put("book_lists", shown)) : page.put("book_lists", shown));
                }
                return envelope(0, "OK", action.equals("client_indexpage_v1") ? new JSONArray().put(new JSONObject()
                        .put("id", "1").put("class_name", "All book lists").put("has_more", "false")
                        .put("size", lists.length()).put("booklist_info", page)) : page);
            }
            case "info":
            case "comments":
            case "client_submit_booklist_comment_v1":
                if (list == null) {
                    return envelope(1, "no such book list", null);
                }
                JSONArray comments = list.getJSONArray("comments");
                if (action.equals("info")) {
                    JSONObject info = new JSONObject(list.toString()).put("total", list.getJSONArray("books").length())
                            .put("comment_num", comments.length()).put("can_add", "1")
                            .put("addition_books", new JSONObject().put("total", 0).put("addition_books", new JSONArray()))
                            .put("likable", !list.getJSONObject("likers").has(q.getOrDefault("user_name", "")))
                            .put("favorite_able", !list.getJSONObject("savers").has(q.getOrDefault("user_name", "")));
                    info.remove("comments");
                    info.remove("likers");
                    info.remove("savers");
                    return envelope(0, "OK", info);
                } else if (action.equals("comments")) {
                    return envelope(0, "OK", new JSONObject().put("count", comments.length()).put("list", comments));
                }
                JSONObject comment = new JSONObject().put("id", list.getString("id") + "-" + (comments.length() + 1))
                        .put("content", q.getOrDefault("content", "")).put("user_name", q.get("user_name"))
                        .put("user_nick", nickOf(q.get("user_name"))).put("time", time);
                comments.put(comment);
                return envelope(0, "OK", comment);
            default:
                return null;
        }
    }

    /** A page of the held books (books/BOOKID.Name.ext) whose name holds the keyword, in any case, as the book search lists them; with type=bkList, of the held book lists, under bkList. */
    private synchronized byte[] searchBooks(String keyWord, Map<String, String> q) throws Exception {
        JSONArray found = new JSONArray();
        boolean lists = "bkList".equals(q.get("type"));
        for (JSONObject l : lists ? bookLists.values() : new ArrayList<JSONObject>()) {
            if (!keyWord.isEmpty() && l.getString("name").toLowerCase().contains(keyWord.toLowerCase())) {
                found.put(new JSONObject(l, new String[]{"id", "name", "description", "type", "user_name", "user_nick", "create_time", "count", "tags"})
                        .put("comment_num", l.getJSONArray("comments").length()));
            }
        }
        File[] files = lists ? null : new File(dataDir, "books").listFiles();
        java.util.Arrays.sort(files == null ? new File[0] : files);
        for (int i = 0; files != null && i < files.length; i++) {
            String id = files[i].getName().replaceAll("\\..*$", "");
            String name = bookName(files[i], id).replaceAll("\\.[^.]*$", "");
            if (files[i].isFile() && id.matches("\\d+") && !keyWord.isEmpty() && name.toLowerCase().contains(keyWord.toLowerCase())) {
                found.put(new JSONObject().put("data_type", 0).put("data_info", new JSONObject().put("bookId", Integer.parseInt(id))
                        .put("displayBookName", name).put("bookAuthor", "").put("picUrl", "").put("bookDescription", "")));
            }
        }
        int size = Math.max(1, Integer.parseInt(q.getOrDefault("pageSize", "20")));
        int page = Math.max(1, Integer.parseInt(q.getOrDefault("currentPage", "1")));
        JSONArray shown = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(found.length(), page * size); i++) {
            shown.put(found.get(i));
        }
        JSONObject pager = new JSONObject().put("currentPage", page).put("totalRecord", found.length()).put("pageSize", size)
                .put("totalPage", Math.max(1, (found.length() + size - 1) / size));
        return envelope(0, "OK", new JSONObject().put(lists ? "bkList" : "book", new JSONObject().put("page", pager).put("datas", shown)));
    }

    private String nickOf(String userName) {
        for (JSONObject a : accounts.values()) {
            if (a.optString("userName").equals(userName)) {
                return a.optString("nick");
            }
        }
        return userName == null ? "" : userName;
    }

    /** The address of a user's uploaded picture (changes with each upload), "" when none. */
    private String avatarUrl(String usr) {
        File f = new File(dataDir, "store/avatar/" + safe(usr) + ".jpg");
        return f.isFile() ? host() + "/zyuc/homepage/avatar?usr=" + enc(usr) + "&v=" + f.lastModified() : "";
    }

    private byte[] profilePage(String usr) {
        return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>My profile</title></head><body>\n"
                + "<p><img id=\"avatar\" width=\"96\" height=\"96\" src=\"" + avatarUrl(usr) + "\"></p><p>" + nickOf(usr) + "</p>\n"
                + "<button onclick='TorbeDorJS.do_command(JSON.stringify({Action: \"photo\", Data: {uploadUrl: \"" + host()
                + "/zyuc/homepage/edit/avatar\", uploadCallback: \"uploaded\"}}))'>Change picture</button>\n"
                + "<script>function uploaded(answer) { document.getElementById(\"avatar\").src = JSON.parse(answer).body.avatar; }</script>\n"
                + "</body></html>").getBytes(StandardCharsets.UTF_8);
    }

    /** The newest held APK when its version is above the app's; "OK" (quoted) when the app is up to date. */
    private byte[] newerApk(String haveVersion) throws Exception {
        File newest = null;
        File[] files = new File(dataDir, "apk").listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            String name = files[i].getName();
            if (name.matches("\\d+\\.apk") && Long.parseLong(name.substring(0, name.length() - 4)) > Long.parseLong(haveVersion)
                    && (newest == null || name.compareTo(newest.getName()) > 0)) {
                newest = files[i];
            }
        }
        if (newest == null) {
            return "\"OK\"".getBytes(StandardCharsets.UTF_8);
        }
        String version = newest.getName().substring(0, newest.getName().length() - 4);
        File notes = new File(newest.getParentFile(), version + ".txt");
        JSONArray info = new JSONArray();
        for (String line : notes.isFile() ? Files.readAllLines(notes.toPath(), StandardCharsets.UTF_8) : new ArrayList<String>()) {
            info.put(line);
        }
        return new JSONObject().put("VesionId", version).put("VersionName", version).put("FileName", newest.getName())
                .put("UpdateUrl", host() + "/apk/" + enc(newest.getName())).put("Updateinfo", info).put("Force", false)
                .toString().getBytes(StandardCharsets.UTF_8);
    }

    /** An audiobook another device listened to (a listening record) of a user. */
    public void addRecord(String usr, int albumId, String name, String author) throws Exception {
        hold("record", usr, new JSONObject().put("id", albumId).put("name", name).put("author", author).put("type", 1)
                .put("downloadTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
    }

    /** A book the user reserved in the book store (a web page, not the app). */
    public void addReserve(String usr, String bookId, String name, String author) throws Exception {
        hold("reserve", usr, new JSONObject().put("id", bookId).put("name", name).put("author", author)
                .put("createTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
    }

    private final Map<String, JSONArray> held = new HashMap<>();

    private synchronized void hold(String kind, String usr, JSONObject item) {
        held.computeIfAbsent(kind + ":" + usr, k -> new JSONArray()).put(item);
    }

    /** The held items of a user, after dropping those whose id is in the comma list delete. */
    private synchronized JSONArray held(String kind, String usr, String delete) throws Exception {
        JSONArray items = held.computeIfAbsent(kind + ":" + usr, k -> new JSONArray());
        for (int i = items.length() - 1; delete != null && i >= 0; i--) {
            if (("," + delete + ",").contains("," + items.getJSONObject(i).optString("id") + ",")) {
                items.remove(i);
            }
        }
        return items;
    }

    /** A reading time report, one line each in store/reading/USER.KIND.json. */
    private synchronized byte[] readingReport(String kind, JSONObject report) throws Exception {
        File f = new File(dataDir, "store/reading/" + safe(report.optString("userName")) + "." + kind + ".json");
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), (report + "\n").getBytes(StandardCharsets.UTF_8), java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
        return envelope(0, "", new JSONObject());
    }

    // ---- cloud shelf: the uploaded gzip file is kept per user and handed back by address
    private byte[] shelfUpload(Map<String, String> q, byte[] body, String type) throws Exception {
        Map<String, byte[]> parts = multipart(body, type);
        byte[] file = parts.get("file");
        String usr = parts.containsKey("usr") ? new String(parts.get("usr"), StandardCharsets.UTF_8) : q.get("usr");
        if (file == null || parts.containsKey("fileSign")
                && !md5(file).equalsIgnoreCase(new String(parts.get("fileSign"), StandardCharsets.UTF_8))) {
            return envelope(1, "file sign does not match", null);
        }
        synchronized (this) {
            write(new File(dataDir, "store/bookcase/" + safe(usr) + ".gzip"), file);
        }
        return envelope(0, "", null);
    }

    private synchronized byte[] shelfDownload(Map<String, String> q) throws Exception {
        String usr = q.get("usr");
        File f = new File(dataDir, "store/bookcase/" + safe(usr) + ".gzip");
        if (!f.exists()) {
            return envelope(20711, "no shelf backup", null);
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(f.lastModified()));
        return envelope(0, "shelf backup of " + time, host() + "/cloud/bookcase/file?usr=" + enc(usr));
    }

    // ---- message centre: messages of one type, newest first, paged by id
    private synchronized byte[] message(String action, Map<String, String> q) throws Exception {
        String type = q.getOrDefault("type", "");
        List<JSONObject> ofType = new ArrayList<>();
        for (int i = messages.size() - 1; i >= 0; i--) {
            if (type.equals(messages.get(i).optString("list")) && !messages.get(i).optBoolean("deleted")) {
                ofType.add(messages.get(i));
            }
        }
        String ids = "," + q.getOrDefault("ids", q.getOrDefault("id", "")) + ",";
        switch (action) {
            case "List": {
                int lastId = Integer.parseInt(q.getOrDefault("lastId", "0"));
                int size = Integer.parseInt(q.getOrDefault("pageSize", "20"));
                boolean older = "up".equals(q.get("turnType")) && lastId > 0;
                JSONArray list = new JSONArray();
                int left = 0;
                for (JSONObject m : ofType) {
                    if (older ? m.getInt("id") < lastId : m.getInt("id") > lastId) {
                        if (list.length() < size) {
                            list.put(m);
                        } else {
                            left++;
                        }
                    }
                }
                int endId = list.length() == 0 ? lastId : list.getJSONObject(list.length() - 1).getInt("id");
                JSONObject page = new JSONObject().put("has_next", left > 0 ? 1 : 0).put("end_id", endId)
                        .put("page_size", size).put("total_record", ofType.size());
                return envelope(0, "", new JSONObject().put("list", list).put("page", page));
            }
            case "HasNew": {
                int unread = 0;
                for (JSONObject m : ofType) {
                    unread += m.getInt("is_read") == 0 ? 1 : 0;
                }
                return envelope(0, "", new JSONObject().put(type, new JSONObject().put("num", unread)));
            }
            case "Read":
            case "ReadAll":
            case "DelOne":
            case "DelAll":
            case "DelBatch":
                for (JSONObject m : ofType) {
                    if (action.endsWith("All") || ids.contains("," + m.getInt("id") + ",")) {
                        if (action.startsWith("Read")) {
                            m.put("is_read", 1);
                        } else {
                            m.put("deleted", true);
                        }
                    }
                }
                return envelope(0, "", new JSONObject());
            default:
                return null;
        }
    }

    private synchronized byte[] unreadSince(long seconds) throws Exception {
        int unread = 0;
        for (JSONObject m : messages) {
            long published = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(m.getString("publish_time")).getTime() / 1000;
            unread += m.getInt("is_read") == 0 && !m.optBoolean("deleted") && published > seconds ? 1 : 0;
        }
        return envelope(0, "", new JSONObject().put("unReadGroup", unread));
    }

    // ---- books, chapters, download lists and plugins from the folders given
    private static File bookFile(File dir, String id) {
        File[] files = dir.listFiles();
        for (int i = 0; id != null && files != null && i < files.length; i++) {
            String name = files[i].getName();
            if (files[i].isFile() && (name.equals(id) || name.startsWith(id + "."))) {
                return files[i];
            }
        }
        return null;
    }

    /**
     * A chapter the server holds comes from dl_dyn. It is free (FeeType -1) only when books/BOOKID/free
     * lists its number; any other is charged (FeeType 1, CHAPTER_PRICE) with the address of its order page.
     * It names the chapter (ChapterId, and a comic's ChapterName from its header), as the comic reader puts the
     * buy page on that chapter's slot, and a comic's book (BookName, from the header), which the reader's info bar shows there.
     */
    private byte[] chapterFee(String bid, String chapter) throws Exception {
        File held = bookFile(new File(dataDir, "books/" + safe(bid)), chapter);
        if (held == null) {
            return null;
        }
        String url = host() + "/download_ext/dl_dyn?type=9&bid=" + enc(bid) + "&startChapID=" + enc(chapter)
                + "&endChapID=" + enc(chapter);
        JSONObject charging = isFree("books/" + safe(bid), chapter) ? new JSONObject().put("FeeType", -1).put("Price", "0")
                : new JSONObject().put("FeeType", 1).put("Price", CHAPTER_PRICE).put("OrderUrl", orderUrl(bid, chapter));
        JSONObject header = new JSONObject();
        if (held.getName().endsWith(".zip")) { // a comic chapter and its book are named in its header
            try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(held)) {
                header = new JSONObject(new String(readAll(zip.getInputStream(zip.getEntry("header.json"))), StandardCharsets.UTF_8));
            }
        }
        return new JSONObject().put("Data", new JSONObject().put("Charging", charging)
                .put("DownloadInfo", new JSONObject().put("FileId", Integer.parseInt(bid)).put("DownloadUrl", url)
                        .put("ChapterId", Integer.parseInt(chapter)).put("ChapterName", header.optString("chapName"))
                        .put("BookName", header.optString("bookName"))))
                .toString().getBytes(StandardCharsets.UTF_8);
    }

    private static final String CHAPTER_PRICE = "10";

    /** The file of a book held by chapters as the engine reads it: the count of its chapters (the highest number held), no chapter. */
    private static byte[] shell(File book) {
        int count = 0;
        for (String name : book.list()) {
            count = name.matches("\\d+\\..*") ? Math.max(count, Integer.parseInt(name.substring(0, name.indexOf('.')))) : count;
        }
        return ("#chapters " + count + "\n\n").getBytes(StandardCharsets.UTF_8);
    }

    /** The file of a whole book: a text book's starts with its id, #book BOOKID, an EPUB's package names it as an identifier of the server's scheme, as the engine reads a book file's id; others as held. */
    private static byte[] wholeBook(File book, String bid) throws Exception {
        byte[] data = read(book);
        if (data != null && bid.matches("\\d+") && book.getName().toLowerCase(java.util.Locale.ROOT).endsWith(".epub")) {
            return identified(book, data, Integer.parseInt(bid));
        }
        if (data == null || !bid.matches("\\d+") || !book.getName().toLowerCase(java.util.Locale.ROOT).endsWith(".txt")) {
            return data;
        }
        byte[] id = ("#book " + Integer.parseInt(bid) + "\n").getBytes(StandardCharsets.UTF_8);
        byte[] file = java.util.Arrays.copyOf(id, id.length + data.length);
        System.arraycopy(data, 0, file, id.length, data.length);
        return file;
    }

    /** An EPUB whose package (its .opf) adds the book's id as a dc:identifier of opf:scheme "server-book-id"; a file that is no zip as held. */
    private static byte[] identified(File book, byte[] data, int id) throws Exception {
        try {
            return rezipped(book, (name, entry) -> name.endsWith(".opf") ? new String(entry, StandardCharsets.UTF_8)
                    .replaceFirst("<dc:identifier", "<dc:identifier opf:scheme=\"server-book-id\">" + id + "</dc:identifier>$0").getBytes(StandardCharsets.UTF_8) : entry);
        } catch (java.util.zip.ZipException e) {
            return data;
        }
    }

    /** How rezipped changes an entry: its name and bytes in, the bytes written out. */
    private interface EntryEdit {
        byte[] apply(String name, byte[] data) throws Exception;
    }

    /** The zip file written again, each entry's bytes passed through edit. */
    private static byte[] rezipped(File f, EntryEdit edit) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(f); java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(out)) {
            for (java.util.Enumeration<? extends java.util.zip.ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                String name = e.nextElement().getName();
                byte[] data = edit.apply(name, readAll(zip.getInputStream(zip.getEntry(name))));
                z.putNextEntry(new java.util.zip.ZipEntry(name));
                z.write(data);
            }
        }
        return out.toByteArray();
    }

    /** Whether the free list of a data folder (its file "free", one number a line) names the chapter. */
    private boolean isFree(String folder, String chapter) throws IOException {
        return listed(folder + "/free", chapter);
    }

    /** Whether a list file of the data folder (one entry a line) names the item. */
    private boolean listed(String path, String item) throws IOException {
        byte[] list = read(new File(dataDir, path));
        return list != null && java.util.Arrays.asList(new String(list, StandardCharsets.UTF_8).trim().split("\\s+"))
                .contains(item);
    }

    private String orderUrl(String bid, String chapter) {
        return host() + "/zybook/u/p/order.php?Act=chapOrder&bid=" + enc(bid) + "&cp=" + enc(chapter);
    }

    /** The order page of a charged chapter, or of a charged whole book (no chapter): its price, and that it is not bought (nothing is ever paid here). */
    private byte[] orderPage(String bid, String chapter) {
        return ("<html><head><meta charset=\"utf-8\"></head><body><h3>" + (chapter == null || chapter.isEmpty() ? "Book " : "Chapter " + safe(chapter) + " of book ") + safe(bid)
                + "</h3><p>Price: " + CHAPTER_PRICE + "</p><p>This " + (chapter == null || chapter.isEmpty() ? "book" : "chapter") + " is not bought.</p></body></html>")
                .getBytes(StandardCharsets.UTF_8);
    }

    /** The name a book file carries after its id (BOOKID.Name.ext), else the file's own name. */
    private static String bookName(File f, String id) {
        String name = f.getName().substring(id.length());
        return name.startsWith(".") && name.indexOf('.', 1) > 0 ? name.substring(1) : f.getName();
    }

    /** The command that downloads a whole held book (charged as downloadCommand says), as {"command":...}. */
    private byte[] bookCommand(String bid, String action) throws Exception {
        File f = bookFile(new File(dataDir, "books"), bid);
        if (f == null) {
            return envelope(1, "no such book", null);
        }
        return new JSONObject().put("command", downloadCommand(bid, action, f)).toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * A whole held book is free (FeeType -1) unless books/charged lists its id (one a line): then it is charged
     * (FeeType 1, CHAPTER_PRICE) with the address of its order page.
     */
    private JSONObject downloadCommand(String bid, String action, File f) throws Exception {
        JSONObject info = new JSONObject().put("Type", 1).put("FileId", Integer.parseInt(bid))
                .put("FileName", bookName(f, bid)).put("DownloadUrl", host() + "/r/download?type=3&bid=" + enc(bid)).put("Version", 1);
        JSONObject charging = !listed("books/charged", bid)
                ? new JSONObject().put("FeeType", -1).put("Price", "0")
                : new JSONObject().put("FeeType", 1).put("Price", CHAPTER_PRICE).put("OrderUrl", orderUrl(bid, ""));
        return new JSONObject().put("Action", action).put("Data", new JSONObject().put("DownloadInfo", info).put("Charging", charging));
    }

    /** A link to a held book's chapter: its key (BOOKID_CHAPTER) for the chapter command. */
    private byte[] bookChapter(String bid, String chapter) throws Exception {
        if (bid == null || !bid.matches("\\d+") || chapter == null || !chapter.matches("\\d+")
                || bookFile(new File(dataDir, "books"), bid) == null && bookFile(new File(dataDir, "books/" + bid), chapter) == null) {
            return envelope(1, "no such chapter", null);
        }
        return envelope(0, "", new JSONObject().put("encStr", bid + "_" + chapter));
    }

    /**
     * The command that opens a chapter: a book held as one file is read at once (readNow); a book held
     * by chapters is read online, the chapter charged as getOrderTmpInfo says.
     */
    private byte[] chapterCommand(String key) throws Exception {
        String[] ids = key.split("_");
        if (ids.length != 2 || !key.matches("\\d+_\\d+")) {
            return envelope(1, "no such chapter", null);
        }
        File whole = bookFile(new File(dataDir, "books"), ids[0]);
        JSONObject command;
        if (whole != null) {
            command = downloadCommand(ids[0], "readNow", whole);
        } else {
            byte[] answer = chapterFee(ids[0], ids[1]);
            if (answer == null) {
                return envelope(1, "no such chapter", null);
            }
            JSONObject fee = new JSONObject(new String(answer, StandardCharsets.UTF_8)).getJSONObject("Data");
            fee.getJSONObject("DownloadInfo").put("Type", 2).put("FileName", "Book " + ids[0] + ".ebk3")
                    .put("ChapterId", Integer.parseInt(ids[1]));
            command = new JSONObject().put("Action", "onlineReader").put("Data", fee);
        }
        return new JSONObject().put("code", 0).put("msg", "").put("body", command.toString()).toString()
                .getBytes(StandardCharsets.UTF_8);
    }

    // ---- comics: chapters are paint files books/BOOKID/CHAPTER.zip (header.json and the pages)
    /** The chapter list; an app holding all of them (vs, its count, is the held count) gets only those from sid on. */
    private byte[] comicChapters(String bid, String sid, String vs) throws Exception {
        File[] files = new File(dataDir, "books/" + safe(bid)).listFiles();
        java.util.Arrays.sort(files == null ? new File[0] : files, java.util.Comparator.comparing((File f) -> f.getName().length()).thenComparing(File::getName));
        JSONArray chapters = new JSONArray(), free = new JSONArray();
        String name = "Comic " + safe(bid);
        for (int i = 0; files != null && i < files.length; i++) {
            String file = files[i].getName();
            if (file.matches("\\d+\\.zip")) {
                try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(files[i])) {
                    JSONObject header = new JSONObject(new String(readAll(zip.getInputStream(zip.getEntry("header.json"))),
                            StandardCharsets.UTF_8));
                    name = header.optString("bookName", name);
                    chapters.put(new JSONObject().put("id", Integer.parseInt(file.substring(0, file.length() - 4)))
                            .put("chapterName", header.optString("chapName")).put("size", files[i].length()));
                    if (isFree("books/" + safe(bid), file.substring(0, file.length() - 4))) {
                        free.put(Integer.parseInt(file.substring(0, file.length() - 4)));
                    }
                }
            }
        }
        if (chapters.length() == 0) {
            return null;
        }
        int total = chapters.length();
        for (int i = total - 1; String.valueOf(total).equals(vs) && sid != null && i >= 0; i--) {
            if (chapters.getJSONObject(i).getInt("id") < Integer.parseInt(sid)) {
                chapters.remove(i);
            }
        }
        JSONObject attr = new JSONObject().put("bookId", bid).put("bookName", name).put("totalcp", total)
                .put("author", "").put("cs", 0).put("version", total);
        return new JSONObject().put("attr", attr).put("freecp", free).put("chapters", chapters).toString()
                .getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Which of a comic's held chapters sid..eid are the pupil's (asset): nothing is ever bought here (orderPage), so
     * those books/BOOKID/free lists; the whole book never is.
     */
    private byte[] comicAssets(String bid, int sid, int eid) throws Exception {
        JSONArray chapters = new JSONArray();
        for (int id = sid; id <= eid; id++) {
            if (bookFile(new File(dataDir, "books/" + safe(bid)), String.valueOf(id)) != null) {
                chapters.put(new JSONObject().put("cId", id).put("asset", isFree("books/" + safe(bid), String.valueOf(id))));
            }
        }
        return new JSONObject().put("res", new JSONObject().put("bookAssetList", new JSONArray().put(new JSONObject()
                .put("asset", false).put("chapterAssetList", chapters)))).toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The order page of a comic's chosen chapters (ids joined by commas). When each held one is the pupil's (free, as
     * comicAssets says) the page hands the app their download (web bridge "download" with batchData, each from dl_dyn);
     * else it names those not bought and their price.
     */
    private byte[] batchOrderPage(String bid, String chapters) throws Exception {
        JSONArray batch = new JSONArray();
        StringBuilder unbought = new StringBuilder();
        for (String cp : chapters.split(",")) {
            if (cp.matches("\\d+") && bookFile(new File(dataDir, "books/" + safe(bid)), cp) != null) {
                if (isFree("books/" + safe(bid), cp)) {
                    batch.put(new JSONObject().put("id", Integer.parseInt(cp)).put("downloadURL", host()
                            + "/download_ext/dl_dyn?type=9&bid=" + enc(bid) + "&startChapID=" + cp + "&endChapID=" + cp));
                } else {
                    unbought.append(' ').append(cp);
                }
            }
        }
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body><h3>Book " + safe(bid) + "</h3>";
        if (unbought.length() > 0 || batch.length() == 0) {
            return (page + "<p>" + (batch.length() == 0 && unbought.length() == 0 ? "No chapter held." : "Chapters" + unbought
                    + " are not bought. Price: " + CHAPTER_PRICE + " each.") + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
        }
        JSONObject command = new JSONObject().put("Action", "download").put("Data", new JSONObject()
                .put("DownloadInfo", new JSONObject().put("FileId", Integer.parseInt(bid)).put("FileName", "Comic " + safe(bid))
                        .put("DownloadUrl", batch.getJSONObject(0).getString("downloadURL")))
                .put("Charging", new JSONObject().put("FeeType", -1).put("Price", "0")).put("bookCatalog", new JSONObject().put("type", 2))
                .put("batchData", new JSONObject().put("batchChapters", batch).put("toManager", false)));
        return (page + "<p>Chapters downloading.</p><script>TorbeDorJS.do_command(JSON.stringify(" + command
                + "))</script></body></html>").getBytes(StandardCharsets.UTF_8);
    }

    /**
     * A held chapter; a comic's (CHAPTER.zip) with its header's page addresses pointing at /comic/page, as the reader fetches pages online,
     * and its file address (epubURL) at /comic/chapter, as a download fetches the chapter.
     */
    private byte[] chapterFile(String bid, String chapter) throws Exception {
        File f = bookFile(new File(dataDir, "books/" + safe(bid)), chapter);
        if (f == null || !f.getName().endsWith(".zip")) {
            return read(f);
        }
        return rezipped(f, (name, data) -> {
            if (!name.equals("header.json")) {
                return data;
            }
            JSONObject header = new JSONObject(new String(data, StandardCharsets.UTF_8));
            header.put("epubURL", host() + "/comic/chapter?bid=" + enc(bid) + "&cp=" + enc(chapter)); // the file a download fetches
            JSONArray pages = header.getJSONArray("pageList");
            for (int i = 0; i < pages.length(); i++) {
                pages.getJSONObject(i).put("url", host() + "/comic/page?bid=" + enc(bid) + "&cp=" + enc(chapter)
                        + "&page=" + pages.getJSONObject(i).getInt("index"));
            }
            return header.toString().getBytes(StandardCharsets.UTF_8);
        });
    }

    /** One page (its image entry) of a held comic chapter. */
    private byte[] comicPage(String bid, String chapter, String page) throws Exception {
        File f = bookFile(new File(dataDir, "books/" + safe(bid)), chapter);
        if (f == null || !f.getName().endsWith(".zip") || page == null) {
            return null;
        }
        try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(f)) {
            java.util.zip.ZipEntry entry = zip.getEntry(page);
            return entry == null ? null : readAll(zip.getInputStream(entry));
        }
    }

    /** A token for a held comic chapter: random bytes, since no real token is made here (the reader's core refuses it). */
    private byte[] comicToken(String bid, String chapter) throws Exception {
        if (bid == null || chapter == null || bookFile(new File(dataDir, "books/" + safe(bid)), chapter) == null) {
            return envelope(1, "no such chapter", null);
        }
        return envelope(0, "", new JSONObject().put("token", randomToken()));
    }

    private static String randomToken() {
        byte[] token = new byte[32];
        new java.security.SecureRandom().nextBytes(token);
        return java.util.Base64.getEncoder().encodeToString(token);
    }

    // ---- audio: chapters are files audio/ALBUMID/PROGRAMID.ext (or PROGRAMID.Name.ext); free only when audio/ALBUMID/free lists them
    /**
     * An album's chapter list (Detail) or its details (Play). The app's URL joins the album id onto the
     * value of its last common parameter (p34), where the parameter's name is a string the code hides.
     */
    private byte[] album(String album, boolean info) throws Exception {
        File[] files = album.isEmpty() ? null : new File(dataDir, "audio/" + album).listFiles();
        java.util.Arrays.sort(files == null ? new File[0] : files);
        JSONArray programs = new JSONArray();
        for (int i = 0; files != null && i < files.length; i++) {
            String id = files[i].getName().replaceAll("^(\\d+)\\..*$", "$1");
            if (id.matches("\\d+")) {
                String name = bookName(files[i], id);
                programs.put(new JSONObject().put("programId", Integer.parseInt(id)).put("programSize", String.valueOf(files[i].length()))
                        .put("programName", name.equals(files[i].getName()) ? "Chapter " + id : name.substring(0, name.lastIndexOf('.'))));
            }
        }
        if (programs.length() == 0) {
            return envelope(1, "no such album", null);
        }
        return envelope(0, "", info ? new JSONObject().put("playInfo", new JSONObject().put("commonInfo", new JSONObject()
                .put("id", Integer.parseInt(album)).put("name", "Album " + album).put("issues", String.valueOf(programs.length()))))
                : new JSONObject().put("detail", new JSONObject().put("programList", programs)));
    }

    private byte[] audioBilling(String album, String programs, boolean onlyToken) throws Exception {
        String program = programs == null ? null : programs.split(",")[0];
        File f = bookFile(new File(dataDir, "audio/" + safe(album)), program);
        if (f == null) {
            return envelope(1, "no such chapter", null);
        }
        if (!isFree("audio/" + safe(album), program)) {
            if (onlyToken) {
                return envelope(1, "chapter not bought", new JSONObject().put("vipStatus", 0));
            }
            return envelope(0, "", new JSONObject().put("status", 3).put("orderInfo", new JSONObject().put("url", orderUrl(album, program))));
        }
        if (onlyToken) { // a new token for a chapter already fetched
            return envelope(0, "", new JSONObject().put("token", randomToken()).put("type", "3").put("vipStatus", 0));
        }
        JSONObject info = new JSONObject().put("url", host() + "/audio/" + safe(album) + "/" + enc(f.getName()))
                .put("token", randomToken()).put("tokenType", "3").put("quality", 0);
        return envelope(0, "", new JSONObject().put("status", 0).put("downloadInfo", info));
    }

    private byte[] downloadList(String type) throws Exception {
        JSONArray result = new JSONArray();
        File[] files = new File(dataDir, "res/" + safe(type)).listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            String name = files[i].getName();
            result.put(new JSONObject().put("Type", Integer.parseInt(type)).put("ver", 1)
                    .put("ShowName", name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name)
                    .put("FileName", name).put("DownloadUrl", host() + "/res/" + type + "/" + enc(name))
                    .put("Size", String.valueOf(files[i].length())).put("Crc", md5(read(files[i]))));
        }
        return new JSONObject().put("Result", result).toString().getBytes(StandardCharsets.UTF_8);
    }

    /** The start-up tasks asked for (tasks=8,2), each with the data held in bootup/TASK.json; tasks without data are left out. */
    private byte[] bootTasks(String tasks) throws Exception {
        JSONArray body = new JSONArray();
        for (String task : tasks.split(",")) {
            File f = new File(dataDir, "bootup/" + safe(task) + ".json");
            if (task.matches("\\d+") && f.isFile()) {
                body.put(new JSONObject().put("task", Integer.parseInt(task)).put("data", new String(read(f), StandardCharsets.UTF_8)));
            }
        }
        return envelope(0, "", body);
    }

    /** Plugin id -> the newest held version, from dataDir/plugins/ID-VERSION.zip. */
    private Map<String, String> newestPlugins() {
        Map<String, String> newest = new java.util.TreeMap<>();
        File[] files = new File(dataDir, "plugins").listFiles();
        java.util.regex.Pattern zip = java.util.regex.Pattern.compile("(.+)-(\\d+(\\.\\d+)?)\\.zip");
        for (int i = 0; files != null && i < files.length; i++) {
            java.util.regex.Matcher m = zip.matcher(files[i].getName());
            if (m.matches() && (!newest.containsKey(m.group(1)) || Double.parseDouble(m.group(2)) > Double.parseDouble(newest.get(m.group(1))))) {
                newest.put(m.group(1), m.group(2));
            }
        }
        return newest;
    }

    /** The newest held zip of the plugin when it is newer than the version the app has; code 1: nothing newer. */
    private byte[] plugin(String id, String haveVersion) throws Exception {
        String newest = id == null ? null : newestPlugins().get(id);
        if (newest == null) {
            return envelope(404, "no such plugin", null);
        } else if (Double.parseDouble(newest) <= Double.parseDouble(haveVersion)) {
            return envelope(1, "no newer plugin", null);
        }
        return envelope(0, "", new JSONObject().put("type", id).put("version", newest)
                .put("downloadUrl", host() + "/plugins/" + enc(id + "-" + newest + ".zip")));
    }

    /**
     * The tasks posted (tasks=8,23&data={"23":[{"id":..,"version":..}]}) that the held plugins answer, each as
     * {task, version, flag, interval, data}: 8, the slide config whose plug-ins slide lists the newest zip of each;
     * 23, the plugins newer than the versions posted (type, version, downloadUrl). Others are left out.
     */
    private byte[] taskConfigure(Map<String, String> q) throws Exception {
        Map<String, String> newest = newestPlugins();
        Map<String, Double> posted = new HashMap<>();
        JSONArray have = new JSONObject(q.getOrDefault("data", "{}")).optJSONArray("23");
        for (int i = 0; have != null && i < have.length(); i++) {
            posted.put(have.getJSONObject(i).optString("id"), have.getJSONObject(i).optDouble("version", 0));
        }
        StringBuilder slide = new StringBuilder("<resources><SlideLine><Slide id=\"plugins\" SlideName=\"Plug-ins\">");
        JSONArray newer = new JSONArray();
        for (Map.Entry<String, String> p : newest.entrySet()) {
            String url = host() + "/plugins/" + enc(p.getKey() + "-" + p.getValue() + ".zip");
            slide.append("<Plugin pluginName=\"").append(safe(p.getKey())).append("\" pluginShowName=\"").append(safe(p.getKey()))
                    .append("\" pluginVersion=\"").append(p.getValue()).append("\" pluginURL=\"").append(url).append("\"/>");
            if (Double.parseDouble(p.getValue()) > posted.getOrDefault(p.getKey(), -1d)) {
                newer.put(new JSONObject().put("type", p.getKey()).put("version", p.getValue()).put("downloadUrl", url));
            }
        }
        String slideXml = slide.append("</Slide></SlideLine></resources>").toString();
        JSONArray data = new JSONArray();
        for (String task : q.getOrDefault("tasks", "").split(",")) {
            String d = "8".equals(task) && !newest.isEmpty() ? slideXml : "23".equals(task) && newer.length() > 0 ? newer.toString() : null;
            if (d != null) {
                data.put(new JSONObject().put("task", Integer.parseInt(task)).put("version", Integer.toHexString(d.hashCode()))
                        .put("flag", "Y").put("interval", 3600).put("route", 0).put("data", d));
            }
        }
        return new JSONObject().put("code", 0).put("data", data).toString().getBytes(StandardCharsets.UTF_8);
    }

    // ---- sign-in stand-in: accepts the stored phone/password, then the binding from the same device
    private synchronized byte[] signIn(String phone, String password, String device) throws Exception {
        JSONObject a = phone == null ? null : accounts.get(phone);
        if (a == null || !a.getString("password").equals(password)) {
            return envelope(1, "wrong phone or password", null);
        }
        String token = UUID.randomUUID().toString();
        String authToken = UUID.randomUUID().toString();
        tokens.put(token, phone);
        tokens.put(authToken, phone);
        tokens.put("device:" + device, phone);
        JSONObject profile = new JSONObject().put("nick", a.getString("nick")).put("phone", phone);
        return envelope(0, "", new JSONObject().put("authToken", authToken).put("uid", a.getString("userName"))
                .put("userName", a.getString("userName")).put("token", token).put("usrMsg", profile.toString()));
    }

    private synchronized byte[] binding(String device) throws Exception {
        String phone = tokens.get("device:" + device);
        if (phone == null) {
            return envelope(1, "not signed in", null);
        }
        JSONObject a = accounts.get(phone);
        return envelope(0, "", new JSONObject().put("name", a.getString("userName")).put("reg_type", "1")
                .put("nick", a.getString("nick")).put("phone", phone).put("token", tokenOf(phone)));
    }

    /** The text message a phone would get: the code sendSms sent to it last. */
    public synchronized String smsCode(String phone) {
        return kept.get("sms:" + phone);
    }

    private synchronized byte[] sendSms(String phone) throws Exception {
        if (phone == null || phone.isEmpty()) {
            return envelope(1, "no phone", null);
        }
        kept.put("sms:" + phone, String.valueOf(1000 + new java.security.SecureRandom().nextInt(9000))); // 4 boxes in the app
        return envelope(0, "", new JSONObject().put("interval", 60).put("remains", 9));
    }

    private synchronized boolean smsMatches(Map<String, String> q) {
        String code = q.containsKey("pCode") ? q.get("pCode") : q.get("code");
        return code != null && code.equals(kept.get("sms:" + q.get("phone")));
    }

    /** The k12 user name and token a signed-in request carries belong together. */
    private synchronized boolean signedIn(Map<String, String> q) throws Exception {
        String phone = q.get("token") == null ? null : tokens.get(q.get("token"));
        return phone != null && accounts.get(phone).getString("userName").equals(q.get("userName"));
    }

    /** The device account (no sign-in, no token) of one device, made on its first registration. */
    private synchronized byte[] deviceAccount(String device, boolean auto) throws Exception {
        if (device == null || device.isEmpty()) {
            return auto ? new JSONObject().put("Status", "ERR").toString().getBytes(StandardCharsets.UTF_8)
                    : envelope(1, "no device", null);
        }
        String name = "d" + md5(device.getBytes(StandardCharsets.UTF_8)).substring(0, 12);
        if (auto) { // no UserToken: the session it carries is signed with the real server's key
            return new JSONObject().put("Status", "OK").put("Data", new JSONObject().put("UserName", name)
                    .put("Rgt", "0").put("NickName", name).put("UserToken", "")).toString().getBytes(StandardCharsets.UTF_8);
        }
        return envelope(0, "", new JSONObject().put("name", name).put("reg_type", "0").put("nick", name));
    }

    private byte[] keep(String key, String value, byte[] answer) {
        kept.put(key, value == null ? "" : value);
        return answer;
    }

    private String tokenOf(String phone) {
        for (Map.Entry<String, String> e : tokens.entrySet()) {
            if (!e.getKey().startsWith("device:") && e.getValue().equals(phone)) {
                return e.getKey();
            }
        }
        return "";
    }

    private synchronized byte[] userInfo(String token) throws Exception {
        String phone = token == null ? null : tokens.get(token);
        if (phone == null) {
            return envelope(1, "not signed in", null);
        }
        JSONObject a = accounts.get(phone);
        return envelope(0, "", new JSONObject().put("userName", a.getString("userName"))
                .put("nick", a.getString("nick")).put("bindPhone", kept.getOrDefault("bind:" + a.getString("userName"), phone)).put("avatar", ""));
    }

    // ---- plumbing
    private static byte[] envelope(int code, String msg, Object body) throws Exception {
        JSONObject o = new JSONObject().put("code", code).put("msg", msg);
        if (body != null) {
            o.put("body", body);
        }
        return o.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static Map<String, byte[]> multipart(byte[] body, String type) {
        Map<String, byte[]> parts = new HashMap<>();
        if (type == null || !type.contains("boundary=")) {
            return parts;
        }
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + type.substring(type.indexOf("boundary=") + 9))) {
            int head = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (head > 0 && name > 0 && name < head) {
                String value = part.substring(head + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
                parts.put(part.substring(name + 6, part.indexOf('"', name + 6)),
                        value.getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return parts;
    }

    private static Map<String, String> params(String query) throws IOException {
        Map<String, String> map = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    private static String safe(String name) {
        return name == null || name.isEmpty() ? "_" : name.replaceAll("[^A-Za-z0-9._-]", "_").replace("..", "_");
    }

    private static String enc(String s) {
        try {
            return java.net.URLEncoder.encode(s == null ? "" : s, "UTF-8").replace("+", "%20");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String md5(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static byte[] gzip(String s) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(s.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    private static String gunzip(byte[] data) throws IOException {
        return new String(readAll(new GZIPInputStream(new ByteArrayInputStream(data))), StandardCharsets.UTF_8);
    }

    private static byte[] read(File f) throws IOException {
        return f == null || !f.isFile() ? null : Files.readAllBytes(f.toPath());
    }

    private static void write(File f, byte[] data) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, byte[] data) throws IOException {
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
