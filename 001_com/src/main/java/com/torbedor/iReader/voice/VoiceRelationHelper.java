/*
 * Resolves the link between a reading book and its audio counterpart, then opens the side the user
 * asked for. fetchRelation looks up a cached Relation and falls back to a server request that
 * caches and saves the result; valid relations go to a callback. dispatchRelation then picks the
 * player or the reader from the entry and target types. Opening a reader prefers local files, then
 * an online detail page, then a server-provided command run by JavascriptAction. fetchReadSecret
 * chains two requests: one gets a key, and the next gets the command that opens the book.
 */
package com.torbedor.iReader.voice;

import android.app.Activity;
import android.content.Intent;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Entrance.OnlineLauncher;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.idea.HttpJsonLoader;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.activity.ClubPlayerActivity;
import com.torbedor.iReader.voice.entity.ReadSecretKey;
import com.torbedor.iReader.voice.entity.Relation;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.net.HttpChannel;
import com.torbedor.read.edu.R;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.BaseHttpListener;
import app.core.HttpEventListener;
import app.core.RelationManager;
import app.core.ResultHolder;

/**
 * 阅读 / 听书 关联与解密的统一调度。
 */
public class VoiceRelationHelper {

    private static VoiceRelationHelper instance;

    /** 关联缓存有效期：2h */
    public static final int EXPIRE_MS = 2 * 60 * 60 * 1000;

    // 入口 / 目标类型：1=read, 2=ting
    public static final int TYPE_READ = 1;
    public static final int TYPE_LISTEN = 2;
    public static final int TYPE_3 = 3;
    public static final int TYPE_4 = 4;
    public static final int TYPE_5 = 5;
    public static final int TYPE_6 = 6;

    private VoiceRelationHelper() {
    }

    /**
     * Creates the single instance on the first call, taking the class lock only while the field is
     * still null.
     */
    public static VoiceRelationHelper getInstance() {
        if (instance == null) {
            synchronized (VoiceRelationHelper.class) {
                if (instance == null) {
                    instance = new VoiceRelationHelper();
                }
            }
        }
        return instance;
    }

    public interface RelationCallback {
        void onRelation(Relation relation);
    }

    /** 按 mode 选具体打开逻辑；命中并执行后返回 true，否则 false */
    public boolean dispatchRelation(Relation relation, int fromCode, int chapterIndex) {
        // Null or invalid relations open nothing. The switch keys on fromCode XOR relationType, so
        // the pair of codes picks the screen. From 2 to 3 gives 1 and opens the reader, from 1 to
        // 3 gives 2 and opens the player, and equal codes give 0 and return false.
        if (relation == null || !relation.isValid()) return false;
        int toCode = relation.relationType;
        switch (fromCode ^ toCode) {
            case TYPE_READ:
                openBookBrowser(relation, chapterIndex);
                return true;
            case TYPE_LISTEN:
                openClubPlayer(relation, chapterIndex);
                return true;
            default:
                return false;
        }
    }

    /** 打开关联书的播放页（章节参数不使用） */
    private void openClubPlayer(Relation relation, int chapterIndex) {
        // Opens the player with request type 26, the related book as album, and immediate playback
        // requested. Nothing happens when no activity is current.
        Activity activity = APP.getCurrActivity();
        if (activity != null) {
            Intent intent = new Intent(activity, ClubPlayerActivity.class);
            intent.putExtra("reqType", 26);
            intent.putExtra("albumId", relation.relationBookId);
            intent.putExtra("isPlay", true);
            activity.startActivityForResult(intent, 8452);
        }
    }

    /**
     * 打开对应阅读器。优先使用本地的关联精品书，其次本地的关联书（类型 26 的书不算）；
     * 本地都没有时，若有精品书 id 则打开其在线详情页，否则请求打开关联书。
     */
    private void openBookBrowser(Relation relation, int chapterIndex) {
        BookItem voiceItem = null;
        BookItem targetItem = null;
        // A zero id means no related book, so the database is not queried for it.
        if (relation.relationBookId != 0) {
            voiceItem = DBAdapter.getInstance().queryBookID(relation.relationBookId);
        }
        if (relation.relationFineBookId != 0) {
            targetItem = DBAdapter.getInstance().queryBookID(relation.relationFineBookId);
        }
        String path = null;
        // Local items of type 26 are not used as readable files and fall through to the online
        // options.
        if (targetItem != null && targetItem.mType != 26) {
            path = targetItem.mFile;
        } else if (voiceItem != null && voiceItem.mType != 26) {
            path = voiceItem.mFile;
        }
        if (path != null) {
            Activity activity = APP.getCurrActivity();
            if (activity == null) return;
            Intent intent = new Intent(activity, Activity_BookBrowser_TXT.class);
            intent.putExtra("FilePath", path);
            // The chapter jump is passed only for chapter-level relations.
            if (relation.isRelationByChapter()) {
                intent.putExtra("gotoChapter", chapterIndex);
            }
            activity.startActivity(intent);
        } else if (relation.relationFineBookId != 0) { // 打开在线详情页
            String url = URL.URL_BOOK_ONLINE_DETAIL + relation.relationFineBookId;
            OnlineLauncher.openOnlineCurrent(url, "");
        } else {
            // Reached when neither book is available locally and there is no fine book id. The
            // server is then asked how to open the related book.
            openVoiceEbook(relation.relationBookId);
        }
    }

    /**
     * Requests the open command for a book while a cancellable progress dialog is shown, and
     * cancelling the dialog cancels the request. Only events 0 and 5 are handled, and both close
     * the dialog. Event 0 shows a failure toast, and event 5 parses the JSON reply.
     */
    public void openVoiceEbook(int epubid) {
        String url = URL.URL_VOICE_READ_EBK3 + "&bid=" + epubid;
        url = URL.appendURLParam(url);
        final CacheHttpClient httpClient = new CacheHttpClient();
        httpClient.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpChannel task, int eventCode, Object obj) {
                switch (eventCode) {
                    case 0: // 加载失败
                        APP.hideProgressDialog();
                        APP.showToast(R.string.reminder_update_fail);
                        break;
                    case 5: // 返回字符串数据
                        APP.hideProgressDialog();

                        try {
                            JSONObject jsonObject = new JSONObject((String) obj);

                            int code = jsonObject.getInt("status");
                            String msg = jsonObject.optString("msg");

                            // command is required even when status is non-zero. A missing field,
                            // like malformed JSON, is only logged, and the command runs only when
                            // status is 0.
                            String command = jsonObject.getString("command");
                            if (code == 0) {
                                JavascriptAction javaScript = new JavascriptAction();
                                javaScript.do_command(command);
                            }
                        } catch (Exception e) {
                            LOG.e(e);
                        }
                        break;
                }
            }
        });
        APP.showProgressDialog(APP.getString(R.string.opening_tip), new APP.ProgressDialogListener() {
            @Override
            public void onCancel(Object obj) {
                httpClient.cancel();
            }
        }, null);

        httpClient.get2(URL.appendURLParam(url));
    }

    /** 获取解密数据并跳转。 */
    public void fetchReadSecret(int bookId) {
        // First of two steps: this request obtains the key, and on success openReadUrl turns its
        // encStr into the book command. A failure at either step ends the chain with no callback
        // or message.
        String url = URL.URL_READ_SECRET + "&bid=" + bookId;
        url = URL.appendURLParam(url);
        HttpJsonLoader<ReadSecretKey> request = new HttpJsonLoader<ReadSecretKey>() {
            @Override
            public ReadSecretKey parseResponse(String response) throws JSONException {
                JSONObject obj = new JSONObject(response);
                ReadSecretKey k = new ReadSecretKey();
                k.btnText = obj.optString("btnText");
                // encStr is mandatory, and getString throws when it is absent. btnText and type
                // fall back to empty strings.
                k.encStr = obj.getString("encStr");
                k.type = obj.optString("type");
                return k;
            }
        };
        request.setOnHttpJsonEventListener(new BaseHttpListener<ReadSecretKey>() {
            @Override
            public void onSuccess(ResultHolder<ReadSecretKey> result) {
                openReadUrl(result.value);
            }

            @Override
            public void onError(int errorCode, String errMsg) {

            }
        });
        request.get2(url);
    }

    private void openReadUrl(ReadSecretKey key) {
        // The key's encStr is appended as the dk parameter, and the raw response body is run as a
        // command without JSON parsing.
        String url = URL.appendURLParam(URL.URL_READ_BOOK + "?dk=" + key.encStr);
        HttpJsonLoader<String> request = new HttpJsonLoader<String>() {
            @Override
            public String parseResponse(String response) throws JSONException {
                return response;
            }
        };
        request.setOnHttpJsonEventListener(new BaseHttpListener<String>() {
            @Override
            public void onSuccess(ResultHolder<String> result) {
                JavascriptAction javaScript = new JavascriptAction();
                javaScript.do_command(result.value);
            }

            @Override
            public void onError(int errorCode, String errMsg) {

            }
        });
        request.get2(url);
    }

    /**
     * @param bookId 书id
     * @param toCode 关联类型，作为缓存查找条件并写入结果
     * @param from   入口类型 1=read 2=ting
     * @param cb     回调
     */
    public void fetchRelation(final int bookId, final int toCode, final int from, final RelationCallback cb) {

        // 1. 先看缓存
        Relation cached = RelationManager.getInstance().findRelation(bookId, toCode);
        // A cached entry that has not expired ends the lookup even when it is invalid, so no
        // request is made until it expires. Only valid relations reach the callback.
        if (cached != null && !cached.isExpired()) {
            if (cb != null && cached.isValid()) cb.onRelation(cached);
            return;
        }

        // 2. 未命中或过期 → 请求服务端
        String url = URL.URL_RELATION + "&bid=" + bookId + "&from=" + fromParam(from);
        url = URL.appendURLParam(url);

        HttpJsonLoader<Relation> request = new HttpJsonLoader<Relation>() {
            @Override
            public Relation parseResponse(String response) throws JSONException {
                JSONObject obj = new JSONObject(response);
                Relation r = new Relation();
                // The new relation reuses the cached row id when there was one, or -1 otherwise.
                // Its timestamp is the current time, and it carries the same bookId and toCode
                // used for the lookup above.
                r.id = cached != null ? cached.id : -1L;
                r.time = System.currentTimeMillis();
                r.bookId = bookId;
                // Missing ids and a missing type default to 0, and openBookBrowser treats a 0 id
                // as no related book.
                r.relationBookId = obj.optInt("relationPzBookId", 0);
                r.relationFineBookId = obj.optInt("relationJzBookId", 0);
                r.relationBookType = obj.optInt("relationType", 0);
                r.relationType = toCode;
                return r;
            }
        };
        request.setOnHttpJsonEventListener(new BaseHttpListener<Relation>() {
            @Override
            public void onSuccess(ResultHolder<Relation> result) {
                if (result.value != null) {
                    // The result is cached and saved even when it is invalid, but only a valid
                    // relation reaches the callback.
                    RelationManager.getInstance().cacheRelation(result.value);
                    RelationManager.getInstance().saveRelation(result.value);
                    if (cb != null && result.value.isValid()) cb.onRelation(result.value);
                }
            }

            @Override
            public void onError(int errorCode, String errMsg) {
                // 网络失败不回调
            }
        });
        request.get2(url);
    }

    /** 入口类型对应的 from 参数 */
    private String fromParam(int from) {
        // Maps entry codes 1 and 2 to the server's from values and returns null for any other
        // code.
        switch (from) {
            case TYPE_READ:
                return "read";
            case TYPE_LISTEN:
                return "ting";
            default:
                return null;
        }
    }

}
