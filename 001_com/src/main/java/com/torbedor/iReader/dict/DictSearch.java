/*
 * Looks English words up in a local SQLite dictionary and hands the result to a
 * TranslateWordListener as a DictParaphrasisInfo. It also builds two web search URLs and starts
 * word pronunciation. initDict sets the dict, xml and voice paths under a data folder and copies
 * the downloaded dictionary there; until it runs, the paths sit under external storage.
 * startTranslate reads one stardict row and rebuilds it as the same status/message JSON that
 * parseParaphrasis reads. The parse helpers then fill the info object; they share no state beyond
 * the result object they are handed, and optString gives "" for any missing key.
 */
package com.torbedor.iReader.dict;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.read.Tts.TTSEnglishWordManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.StarDbHelper;
import app.core.StarDictWord;
import app.core.WordLookupCallback;

public class DictSearch implements WordLookupCallback {
    private static final String sdCardRoot = Environment.getExternalStorageDirectory().getAbsolutePath();

    private static final String xmlDirPath = sdCardRoot+File.separator+"searchword/xml";

    private static final String dictDirPath = sdCardRoot+File.separator+"searchword/dict";

    private static final String voiceFilePath = sdCardRoot+File.separator+"searchword/voice/viki.amr";

    private static final long dictSignature = 69425876L;

    /**
     * These are the working paths. They start at the external-storage defaults above and initDict
     * replaces them, e.g. dataDir "/data/r" gives "/data/r/dict".
     */
    private String currentDictDir = dictDirPath;
    private String currentXmlDir = xmlDirPath;
    private String voicePath = voiceFilePath;

    private boolean localMode = false;

    /**
     * Joins the array under key with "; ", e.g. ["went","goes"] gives "went; goes". A missing,
     * non-array or empty value gives "". The last element is appended after the loop so no
     * trailing separator appears.
     */
    private String joinJsonArray(JSONObject obj, String key) throws JSONException {
        JSONArray jsonArray = obj.optJSONArray(key);
        if (jsonArray != null && jsonArray.length() > 0) {
            StringBuffer sb = new StringBuffer();
            for (int cnt = 0; cnt < (jsonArray.length() - 1); cnt ++) {
                sb.append(jsonArray.get(cnt));
                sb.append("; ");
            }
            sb.append(jsonArray.get(jsonArray.length() - 1));
            return sb.toString();
        }
        return "";
    }

    /**
     * Writes the Base64 text in "voice_data" as bytes to voicePath and plays that file with a new
     * MediaPlayer. Any exception, such as a missing key, is caught and nothing plays.
     */
    private void playVoiceData(JSONObject jsonObject, String word) {
        try {
            String data = jsonObject.getString("voice_data");
            File output = new File(voicePath);
            // An old clip is removed first. When none exists, its parent folders may not exist yet
            // either, so they are created.
            if (output.exists()) {
                output.delete();
            } else {
                File parent = output.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
            }

            try {
                FileOutputStream outFile = new FileOutputStream(output);
                byte[] src = Base64.decode(data.getBytes("ascii"), Base64.DEFAULT);
                outFile.write(src);
                outFile.flush();
                outFile.close();
            } catch (Exception ex) {
            }

            MediaPlayer mPlayer = new MediaPlayer();
            mPlayer.reset();
            mPlayer.setDataSource(voicePath);
            mPlayer.prepare();
            mPlayer.start();
        } catch (Exception ex) {
        }
    }

    /**
     * Fills the word-form block. A form key that is absent or empty ends up as "" rather than
     * null, e.g. word_past ["went"] gives mPast "went".
     */
    private void parseWordForms(JSONObject jsonObject, DictParaphrasisInfo resultInfo) throws JSONException {
        // DictBxInfo is an inner class, so a throwaway DictParaphrasisInfo serves as its enclosing
        // instance; resultInfo is not that instance. The same pattern recurs in the helpers below.
        resultInfo.mBxInfo = new DictParaphrasisInfo().new DictBxInfo();
        resultInfo.mBxInfo.mPast = joinJsonArray(jsonObject,"word_past");
        resultInfo.mBxInfo.mIng = joinJsonArray(jsonObject,"word_ing");
        resultInfo.mBxInfo.mDone = joinJsonArray(jsonObject,"word_done");
        resultInfo.mBxInfo.mThird = joinJsonArray(jsonObject,"word_third");
        resultInfo.mBxInfo.mPl = joinJsonArray(jsonObject,"word_pl");
        resultInfo.mBxInfo.mEr = joinJsonArray(jsonObject,"word_er");
        resultInfo.mBxInfo.mEst = joinJsonArray(jsonObject,"word_est");
    }

    /**
     * Reads the cc_mean block. "type" is required: if it is absent, getInt throws and
     * parseParaphrasis returns null for the whole lookup. The other fields default to "".
     */
    private void parseCcMeanInfo(JSONObject jsonObject, DictParaphrasisInfo resultInfo) throws JSONException {
        DictParaphrasisInfo.CCMeanInfo ccMeanInfo = new DictParaphrasisInfo().new CCMeanInfo();
        ccMeanInfo.mType = jsonObject.getInt("type");
        ccMeanInfo.mRadical = jsonObject.optString("radical");
        ccMeanInfo.mCompose = jsonObject.optString("compose");
        ccMeanInfo.mStrokes = jsonObject.optString("strokes");
        ccMeanInfo.mWord = jsonObject.optString("word");
        ccMeanInfo.mWubi = jsonObject.optString("wubi");
        ccMeanInfo.mStructure = jsonObject.optString("structure");

        // When spells is absent, mSpells is left unset.
        JSONArray jsonArray = jsonObject.optJSONArray("spells");
        if (jsonArray != null) {
            ccMeanInfo.mSpells = parseCcSpells(jsonArray);
        }
        resultInfo.mCCInfo = ccMeanInfo;
    }

    /**
     * Builds one CCSpell per array element, keeping order. getJSONObject throws if an element is
     * not an object, which ends the whole parse.
     */
    private DictParaphrasisInfo.CCSpell[] parseCcSpells(JSONArray jsonArray) throws JSONException {
        java.util.List<DictParaphrasisInfo.CCSpell> list = new java.util.LinkedList<DictParaphrasisInfo.CCSpell>();
        for (int cnt = 0; cnt < jsonArray.length(); cnt ++) {
            DictParaphrasisInfo.CCSpell ccSpell = new DictParaphrasisInfo().new CCSpell();
            JSONObject subJsonObject = jsonArray.getJSONObject(cnt);
            ccSpell.mSpell = subJsonObject.optString("spell");
            ccSpell.mPhrase = subJsonObject.optString("phrase");

            JSONArray meanJsonArray = subJsonObject.optJSONArray("means");
            // An absent or empty means list leaves mMeans unset rather than giving a zero-length
            // array; the words list below follows the same rule.
            if (meanJsonArray != null && meanJsonArray.length() > 0) {
                ccSpell.mMeans = new String[meanJsonArray.length()];
                for (int i = 0; i < meanJsonArray.length(); i ++) {
                    ccSpell.mMeans[i] = meanJsonArray.getString(i);
                }
            }

            ccSpell.mAntonym = subJsonObject.optString("antonym");
            ccSpell.mSynonym = subJsonObject.optString("synonym");

            meanJsonArray = subJsonObject.optJSONArray("words");
            if (meanJsonArray != null && meanJsonArray.length() > 0) {
                ccSpell.mWords = new String[meanJsonArray.length()];
                for (int i = 0; i < meanJsonArray.length(); i ++) {
                    ccSpell.mWords[i] = meanJsonArray.getString(i);
                }
            }

            ccSpell.mSentences = subJsonObject.optString("sentences");
            ccSpell.mUsage = subJsonObject.optString("usage");
            list.add(ccSpell);
        }
        return list.toArray(new DictParaphrasisInfo.CCSpell[0]);
    }

    /**
     * Turns each part entry into a DictCxsInfo, with part as mCx and the means strings as mJxs.
     * Entries from startTranslate hold one meaning each, e.g. {"part":"v.","means":["去"]}.
     */
    private void parseCxsInfos(JSONArray jsonArray, DictParaphrasisInfo.DictYbsInfo ybsInfo) throws JSONException {
        java.util.List<DictParaphrasisInfo.DictCxsInfo> list = new java.util.LinkedList<DictParaphrasisInfo.DictCxsInfo>();
        for (int i = 0; i < jsonArray.length(); i ++) {
            DictParaphrasisInfo.DictCxsInfo cxsInfo = new DictParaphrasisInfo().new DictCxsInfo();
            JSONObject subObject = jsonArray.getJSONObject(i);
            cxsInfo.mCx = subObject.optString("part");
            JSONArray subArray = subObject.optJSONArray("means");
            // Here an empty means array gives a zero-length mJxs; only a missing one leaves it
            // unset.
            if (subArray != null) {
                java.util.List<String> temp = new java.util.LinkedList<String>();
                for (int cnt = 0; cnt < subArray.length(); cnt ++) {
                    temp.add(subArray.getString(cnt));
                }
                cxsInfo.mJxs = temp.toArray(new String[0]);
            }
            list.add(cxsInfo);
        }

        ybsInfo.mCxsInfo = list.toArray(new DictParaphrasisInfo.DictCxsInfo[0]);
    }

    /**
     * Copies the three phonetic keys. startTranslate supplies only ph_en, so mKkFy and mCoFy come
     * out as "".
     */
    private void parsePhonetics(JSONObject cxObject, DictParaphrasisInfo.DictYbsInfo ybsInfo) {
        ybsInfo.mKkFy = cxObject.optString("ph_am");
        ybsInfo.mDjFy = cxObject.optString("ph_en");
        ybsInfo.mCoFy = cxObject.optString("word_symbol");
    }

    /**
     * Returns null for empty input, for a status other than 1 (a missing status counts as 0), for
     * a missing message, or for any exception, which is logged.
     */
    private DictParaphrasisInfo parseParaphrasis(String result) {
        if (TextUtils.isEmpty(result)) {
            return null;
        }
        DictParaphrasisInfo resultInfo = new DictParaphrasisInfo();
        try {
            JSONObject jsonObject = new JSONObject(result);
            if (jsonObject.optInt("status", 0) != 1) {
                return null;
            }

            jsonObject = jsonObject.getJSONObject("message");

            // 解析基础词典信息，包含音标和词形变化信息
            JSONObject baseInfo = jsonObject.optJSONObject("baseInfo");
            if (baseInfo != null) {
                // A baseInfo without a symbols array throws, which drops the whole result.
                JSONArray sb = baseInfo.getJSONArray("symbols");
                java.util.List<DictParaphrasisInfo.DictYbsInfo> tempList = new java.util.LinkedList<DictParaphrasisInfo.DictYbsInfo>();
                // Entries of symbols that are not objects are skipped, so mYbsInfos can be shorter
                // than the array.
                for (int cnt = 0; cnt < sb.length(); cnt ++) {
                    DictParaphrasisInfo.DictYbsInfo ybsInfo = new DictParaphrasisInfo().new DictYbsInfo();
                    JSONObject cxObject = sb.optJSONObject(cnt);
                    if (cxObject != null) {
                        parsePhonetics(cxObject, ybsInfo);

                        JSONArray cxsArray = cxObject.optJSONArray("parts");
                        if (cxsArray != null) {
                            parseCxsInfos(cxsArray, ybsInfo);
                        }
                        tempList.add(ybsInfo);
                    }
                }
                resultInfo.mYbsInfos = tempList.toArray(new DictParaphrasisInfo.DictYbsInfo[0]);

                JSONObject wordForm = baseInfo.optJSONObject("exchange");
                if (wordForm != null) {
                    parseWordForms(wordForm, resultInfo);
                }
            }

            JSONObject ccMeanObject = jsonObject.optJSONObject("cc_mean");
            if (ccMeanObject != null) {
                parseCcMeanInfo(ccMeanObject, resultInfo);
            }

            return resultInfo;
        } catch (Exception ex) {
            LOG.e(ex);
        }
        return null;
    }

    @Override
    public void showWordCard(String word) {
        startPronounce(word);
    }

    @Override
    public String generateBaikeSearchUrl(String word) {
        // Null becomes "", then the word is trimmed and percent-encoded, e.g. " new york " gives
        // "new%20york" in the word parameter.
        String value = word;
        if (value == null) {
            value = "";
        }
        value = value.trim();
        value = Uri.encode(value);
        String url = String.format("https://wapbaike.baidu.com/search/word?word=%s&pic=1&enc=utf8", value);
        return url;
    }

    @Override
    public String generateIcibaSearchUrl(String word) {
        // Same null, trim and encode rule as above, but the word becomes the last path segment.
        String value = word;
        if (value == null) {
            value = "";
        }
        value = value.trim();
        value = Uri.encode(value);
        String url = "https://wap.iciba.com/cword/" + value;
        return url;
    }

    @Override
    public void initDict(String dataDir, boolean isLocal) {
        localMode = isLocal;
        String relativeDir = dataDir + File.separator;
        currentDictDir = relativeDir + "dict";
        currentXmlDir = relativeDir + "xml";
        voicePath = relativeDir + "voice/viki.amr";

        prepareDictFiles();
    }

    @Override
    public void translateWord(String word, TranslateWordListener listener) {
        startTranslate(word, listener);
    }

    /** The word dictionary the app downloads (EnglishDictDownloader) is copied into the dictionary folder. */
    private void prepareDictFiles() {
        // The file name carries StarDbHelper.DB_VERSION, so a new version lands under a new name.
        // The copy runs only when sizes differ. A missing target reads as length 0, so the first
        // call copies any non-empty source, and an equal size counts as already copied.
        File source = new File(PATH.getMarketDir() + "star" + StarDbHelper.DB_VERSION);
        File target = new File(currentDictDir, source.getName());
        if (source.exists() && source.length() != target.length()) {
            FILE.copy(source.getPath(), target.getPath());
        }
    }

    private void startPronounce(String word) {
        TTSEnglishWordManager.getInstance().playWord(word, null);
    }

    /**
     * Looks the word up in the dictionary folder and hands it on in the form parseParaphrasis reads:
     * the phonetic and one part a translation line ("v. 去"), and the word forms of "exchange"
     * ("p:went/d:gone").
     */
    private void startTranslate(String word, TranslateWordListener listener) {
        // info stays null on every failure path, and a null info becomes TranslateError below.
        DictParaphrasisInfo info = null;
        // Runs again on each lookup, so a dictionary downloaded after initDict is picked up here.
        prepareDictFiles();
        File db = new File(currentDictDir, "star" + StarDbHelper.DB_VERSION);
        // An empty word or a missing database file skips the query and goes straight to
        // TranslateError.
        if (!TextUtils.isEmpty(word) && db.exists()) {
            SQLiteDatabase sql = null;
            Cursor cursor = null;
            try {
                sql = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
                // Matches the trimmed word case-insensitively; only the first matching row is
                // used.
                cursor = sql.rawQuery("select * from stardict where word = ? collate nocase", new String[]{word.trim()});
                if (cursor.moveToFirst()) {
                    StarDictWord entry = StarDictWord.fromCursor(cursor);
                    JSONArray parts = new JSONArray();
                    // Each translation line becomes one part. "v. 去" has ". " at index 1, so part
                    // is "v." and the meaning is "去". With no ". " the index is -1, so part is ""
                    // and the whole trimmed line is the meaning.
                    for (String line : String.valueOf(entry.translation).split("\n")) {
                        int dot = line.indexOf(". ");
                        parts.put(new JSONObject().put("part", dot > 0 ? line.substring(0, dot + 1) : "")
                                .put("means", new JSONArray().put(line.substring(dot + 1).trim())));
                    }
                    JSONObject exchange = new JSONObject();
                    // Pairs each one-letter exchange prefix with the JSON key parseWordForms
                    // reads; the loop with i += 2 walks these pairs.
                    String[] keys = {"p", "word_past", "d", "word_done", "i", "word_ing", "3", "word_third", "s", "word_pl", "r", "word_er", "t", "word_est"};
                    // "p:went/d:gone" splits into "p:went" and "d:gone", giving word_past ["went"]
                    // and word_done ["gone"]. substring(2) drops the prefix and colon. Unknown
                    // prefixes are ignored, and a repeated prefix keeps its last value.
                    for (String form : TextUtils.isEmpty(entry.exchange) ? new String[0] : entry.exchange.split("/")) {
                        for (int i = 0; i < keys.length; i += 2) {
                            if (form.startsWith(keys[i] + ":")) {
                                exchange.put(keys[i + 1], new JSONArray().put(form.substring(2)));
                            }
                        }
                    }
                    JSONObject symbol = new JSONObject().put("ph_en", entry.phonetic).put("parts", parts);
                    JSONObject baseInfo = new JSONObject().put("symbols", new JSONArray().put(symbol)).put("exchange", exchange);
                    // Wrapping the result in status 1 and message makes parseParaphrasis accept
                    // it. No cc_mean is supplied, so mCCInfo stays unset.
                    info = parseParaphrasis(new JSONObject().put("status", 1)
                            .put("message", new JSONObject().put("baseInfo", baseInfo)).toString());
                }
            } catch (Exception e) {
                LOG.e(e);
            } finally {
                // Cursor and database are closed on every path, including after a parse exception.
                if (cursor != null) {
                    cursor.close();
                }
                if (sql != null) {
                    sql.close();
                }
            }
        }
        if (info == null) {
            listener.TranslateError();
        } else {
            listener.TranslateOk(info);
        }
    }

}
