/*
 * Finds English sentences, vocabulary words and phrases in a chapter's text and turns them into
 * highlight items on a LayoutCore. reloadChapterAsync records the chapter in currentChapter and
 * queues a ChapterParseTask. That task scans content through collectHighlights into three lists
 * under the read lock, then posts applyHighlights, which registers the items and reloads the page.
 * Vocabulary, phrase and id tables are static caches, filled lazily for the level from getStarTag
 * and emptied by release(). The shared fair read-write lock keeps closeCoreDeferred from closing a
 * core while any parse, apply or reload step holds the read lock, and the cancelled flag and
 * currentChapter let queued steps quit early.
 */
package com.torbedor.iReader.english;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.JNI.engine.JNIPositionContent;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.read.ui.BookBrowserFragment;
import com.torbedor.iReader.threadpool.FifoThreadPool;
import com.torbedor.iReader.tools.LOG;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.core.StarDictAdapter;
import app.core.StarDictWord;
import dict.VocabularyBridge;
import app.core.WordBean;
import app.core.WordSearch;

public class EnglishDataManager {


    /** 词典数据(根据等级加载) */
    public static Map<String, StarDictWord> words = new ConcurrentHashMap<String, StarDictWord>();
    /**
     * Keyed by lower-case text, since getPhrase lowercases before looking up; loadPhrases may
     * leave a single SENTINEL_KEY entry here so that a level without phrases does not trigger
     * reloads.
     */
    public static Map<String, StarDictWord> phrases = new ConcurrentHashMap<String, StarDictWord>();
    /**
     * Compiled forms of StarDictWord.reg, keyed by phrase text. A pattern that fails to compile is
     * never stored, so it is tried again on each scan.
     */
    public static Map<String, Pattern> patternCache = new ConcurrentHashMap<String, Pattern>();
    /**
     * Filled only through putWordInfo; getWordInfo looks up lower-case keys and never loads
     * anything itself.
     */
    public static Map<String, WordBean> wordInfos = new ConcurrentHashMap<String, WordBean>();
    /**
     * Word-to-id table from VocabularyBridge. Null means not loaded yet, and loadWordIds assigns
     * the map only after building it, so readers never see it half filled.
     */
    public static volatile Map<String, Integer> wordIds;
	
    /**
     * 正在解析的章节索引
     */
    public static volatile int currentChapter = -1;

    /**
     * 引擎线程是否停止解析
     */
    private static volatile boolean cancelled = false;
    /**
     * 可重入读写锁（公平）：读锁可并发，写锁互斥
     */
    private static final ReentrantReadWriteLock lock = new ReentrantReadWriteLock(true);
    /** 写锁获取超时（ms），用于 closeCoreDeferred 避免无限阻塞主线程 */
    private static final long LOCK_TIMEOUT_MS = 500;

    /**
     * Separate monitors, so loading words, phrases and ids do not wait on each other.
     */
    private static final Object wordLock = new Object();
    private static final Object phraseLock = new Object();
    private static final Object idLock = new Object();

    /** 主线程 Handler，用于延迟释放 LayoutCore */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** 已处理内容哈希集合（去重用） */
    public static Set<Integer> processedHashes = Collections.synchronizedSet(new HashSet<Integer>());
    /** 高亮项位置记录（key=hash, value=content） */
    public static Map<Integer, JNIPositionContent> highlightContents = new ConcurrentHashMap<Integer, JNIPositionContent>();
    /** 高亮项词条记录（key=hash, value=id） */
    public static Map<Integer, Integer> highlightLevels = new ConcurrentHashMap<Integer, Integer>();

    /**
     * isPunctuated uses Pattern.matches, so the surrounding .* is what lets a single listed mark
     * anywhere in the text count.
     */
    private static String punctuationRegex = ".*[\\u3002\\uff1b\\uff0c\\uff1a\\u201c\\u201d\\uff08\\uff09\\u3001\\uff1f\\u300a\\u300b"
            + "].*"; // 包含常见中文标点的正则表达式
    /**
     * One character class that isMostlyEnglish counts match by match: each ASCII letter, listed
     * ASCII punctuation mark or whitespace character counts as one English character.
     */
    private static String englishCharRegex = "[a-zA-Z ,.?:;'\"<>\\s]"; // 英文字符正则表达式

    public static long lastWordLoad = 0;
    public static long lastPhraseLoad = 0;
    public static long lastIdLoad = 0;
    public static int wordTotal = 0;
    public static int phraseTotal = 0;
    public static int chapterTotal = 0;
    
    /**
     * Level keys; getStarTag returns one of them, and it is what the dictionary loaders and
     * matchesTag receive.
     */
    public static final String KY_LEVEL = "ky";
    public static final String IELTS_LEVEL = "ielts";
    public static final String CET4_LEVEL = "cet4";
    public static final String CET6_LEVEL = "cet6";
    public static final String GRE_LEVEL = "gre";
    public static final String TOEFL_LEVEL = "toefl";
    public static final String GAZ_LEVEL="gaz";
    
    public final static String XIX_LEVEL = "xix";
    public final static String CHZ_LEVEL = "chz";
    
    /**
     * Display names parallel to levelKeys by index. The last pair maps its name to the empty key,
     * which turns off word matching in scanContent and makes it drop content containing Chinese.
     */
    public static String[] levelNames = new String[] {"小学","初中","高中","四级","无"};
    public static String[] levelKeys = new String[]{XIX_LEVEL,CHZ_LEVEL,GAZ_LEVEL,CET4_LEVEL,""};


    /**
     * Cached level, read from the preferences key vocabulary_level on first use.
     */
    private static String starTag = null;
    /**
     * Placeholder key put into phrases when a level has no phrases, so the map is never empty and
     * loadPhrases stops retrying until release().
     */
    public final static String SENTINEL_KEY = "##_###_##";

    //句子
    private static final int ITEM_TYPE_SENTENCE   = 101;
    //单词
    private static final int ITEM_TYPE_WORD       = 102;
    //词组
    private static final int ITEM_TYPE_WORD_STR   = 104;

    public static Handler getMainHandler() {
        return mainHandler;
    }

    public static ReentrantReadWriteLock getLock() {
        return lock;
    }

    /**
     * Clears the stop flag set by release(); until this is called after a release, every parse,
     * apply and reload step returns at once.
     */
    public static void activate() {
        cancelled = false;
    }

    /**
     * Stops queued work and drops every cache. currentChapter -1 also makes scanContent reject
     * content, and the null wordIds lets loadWordIds query again.
     */
    public static void release() {
        cancelled = true;
        wordIds = null;
        currentChapter = -1;
        highlightContents.clear();
        processedHashes.clear();
        highlightLevels.clear();
        words.clear();
        phrases.clear();
        patternCache.clear();
        wordInfos.clear();
    }

    /**
     * 检查解析是否被停止。
     */
    public static boolean isParsingStopped() {
        return cancelled;
    }

    public static boolean isCancelled() {
        return cancelled;
    }

    public static String getStarTag() {
        if(starTag == null){
            // Falls back to CHZ_LEVEL when no level was ever saved.
            starTag = SPHelperTemp.getInstance().getString("vocabulary_level",CHZ_LEVEL);
        }
        return starTag;
    }

    /**
     * Changes the cached level and saves it, but leaves words, phrases and patternCache as they
     * are; they load for the new level only after release() empties them.
     */
    public static void setStarTag(String level) {
        starTag = level;
        SPHelperTemp.getInstance().setString("vocabulary_level", level);
    }

    /**
     * Returns the position in levelKeys, or 0 when the level is absent, which is also the answer
     * for XIX_LEVEL. For example, cet4 gives 3, while gre, which is not in levelKeys, gives 0, as
     * does null.
     */
    public static int indexOfLevel(String level){
        for (int i = 0; i < levelKeys.length; i++) {
            if(levelKeys[i].equals(level)){
                return i;
            }
        }
        return 0;
    }


    /** 
     * 该词是否为词汇
     */
    public static boolean isVocabularyWord(String word){
        if(TextUtils.isEmpty(word)){
            return false;
        }
        // Unlike getWord, the lookup uses the word exactly as given, so its case must match the
        // keys from VocabularyBridge.
        loadWordIds();
        return wordIds != null && wordIds.get(word) != null;
    }

    public static boolean isPunctuated(String text) {
        return Pattern.matches(punctuationRegex, text);
    }

    /**
     * 创建空的 WordBean
     */
    public static WordBean createEmptyWordInfo(String word) {
        WordBean empty = new WordBean();
        empty.id = -1;
        empty.word = word;
        return empty;
    }

    /**
     * 该内容是否已处理过
     */
    public static boolean isProcessed(JNIPositionContent content) {
        // Deduplication uses hashContent only, so two items with equal positions and text count as
        // one, across chapters, until release() clears the set.
        return processedHashes.contains(hashContent(content));
    }

    public static void markProcessed(JNIPositionContent content) {
        int hash = hashContent(content);
        processedHashes.add(hash);
    }

    /**
     * Concatenates the start position, end position and text before hashing; for example,
     * positions P and Q with text Hi hash the string PQHi. scanContent trims content first, so the
     * hash reflects the trimmed text and its positions.
     */
    public static int hashContent(JNIPositionContent content) {
        // 使用内容的哈希码作为标识
        return (content.posStart + content.posEnd + content.content).hashCode();
    }

    /**
     * 去除首尾空白（含全角空格）
     */
    public static String trimText(String s) {
        // Strips every char up to space, control characters included, and U+3000 from both ends,
        // returning the same instance when nothing was removed. Example: U+3000, space, Hi,
        // newline gives start 2 and end 4, so the result is Hi.
        if (s == null)
            return null;

        int start = 0;
        int end = s.length();

        while (start < end && (s.charAt(start) <= ' ' || s.charAt(start) == '\u3000'))
            start++;

        while (start < end && (s.charAt(end - 1) <= ' ' || s.charAt(end - 1) == '\u3000'))
            end--;

        return (start > 0 || end < s.length()) ? s.substring(start, end) : s;
    }


    /**
     * 判断字符串是否接近英文文本
     * @param text 待检测的字符串
     * @return 如果超过80%的字符是英文字符或空格，返回true，否则返回false
     */
    public static boolean isMostlyEnglish(String text) {
        // The ratio is matched characters over all characters, and the pattern is compiled on each
        // call. Example: Hello followed by a space and two Chinese characters gives 6 of 8, which
        // is 0.75, so the text is not mostly English.
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        Pattern pattern = Pattern.compile(englishCharRegex);
        Matcher matcher = pattern.matcher(text);
        int totalChars = text.length();
        int englishChars = 0;
        while (matcher.find()) {
            englishChars++;
        }
        float ratio = (float) englishChars / totalChars;
        return ratio > 0.8;
    }


    public static StarDictWord getWord(String word) {
        if(TextUtils.isEmpty(word)){
            return null;
        }
        // The first call may load the whole level table. Lookups use lower case, so keys stored
        // with putWord must be lower case to be found here.
        loadWords();
        return words.get(word.toLowerCase());
    }

    public static StarDictWord getPhrase(String phrase) {
        if(TextUtils.isEmpty(phrase)){
            return null;
        }
        loadPhrases();
        return phrases.get(phrase.toLowerCase());
    }

    /** The word of the level with this dictionary id (highlightLevels maps highlights to it). */
    public static StarDictWord getWordById(int id) {
        loadWords();
        return findById(words, id);
    }

    public static StarDictWord getPhraseById(int id) {
        loadPhrases();
        return findById(phrases, id);
    }

    /**
     * Linear scan over all loaded entries; with duplicate ids, the first one in map iteration
     * order wins.
     */
    private static StarDictWord findById(Map<String, StarDictWord> map, int id) {
        for (StarDictWord dword : map.values()) {
            if (dword != null && dword.id == id) {
                return dword;
            }
        }
        return null;
    }

    public static WordBean getWordInfo(String word) {
        if(TextUtils.isEmpty(word)){
            return null;
        }
        return wordInfos.get(word.toLowerCase());
    }
    
    public static JNIPositionContent getHighlightContent(int key) {
        return highlightContents.get(key);
    }

    public static void putWord(String word, StarDictWord dword) {
        // The key is stored exactly as given; getWord lowercases its argument, so mixed-case keys
        // cannot be reached through it.
        words.put(word, dword);
    }

    public static void putPhrase(String phrase, StarDictWord dword) {
        phrases.put(phrase, dword);
    }

    public static void putWordInfo(String word, WordBean info) {
        wordInfos.put(word, info);
    }

    // ==================== 等级数据缓存 ====================

    public static void loadWordIds() {
        // Fast path without locking; the volatile read sees a map only after it has been fully
        // built.
        if(wordIds != null){
            return;
        }
        synchronized (idLock) {
            if(wordIds != null){
                return;
            }
            // Filled before it is assigned. If the repository returns null, the map stays empty and
            // is not loaded again until release().
            Map<String, Integer> ids = new ConcurrentHashMap<String, Integer>();
            List<Map<String,String>> list =  VocabularyBridge.getInstance().queryAllMaskedWords();
            if(list == null){
                wordIds = ids;
                return;
            }
            for (Map<String, String> map : list) {
                if (map == null){
                    continue;
                }
                // A missing word, or a missing or non-numeric id, throws here (ConcurrentHashMap
                // rejects null keys), leaving wordIds null so the next call queries again.
                ids.put(map.get("word"), Integer.valueOf(map.get("id")));
            }
            list.clear();
            wordIds = ids;
        }
    }

    public static void loadWords() {
        final String tag = EnglishDataManager.getStarTag();
        // Loads only while words is empty and a level is set. If the adapter call leaves words
        // empty, every later call enters the lock and asks again.
        if(words.isEmpty() && !TextUtils.isEmpty(tag)){
            synchronized (wordLock) {
                if(words.isEmpty()){// 双重检查锁定模式
                    StarDictAdapter.getInstance().loadWordsByLevel(tag);
                }
            }
        }
    }

    public static void loadPhrases() {
        final String tag = EnglishDataManager.getStarTag();
        if(phrases.isEmpty() && !TextUtils.isEmpty(tag)){
            synchronized (phraseLock) {
                if(phrases.isEmpty()){// 双重检查锁定模式
                    StarDictAdapter.getInstance().loadPhrasesByLevel(tag);
                    if(phrases.isEmpty()){
                        // 占位符：防止 scanContent 对空 phrases 每次都走 synchronized + 重新加载
                        // 确保达成条件后空词组表不再触发重复加载
                        phrases.put(SENTINEL_KEY, new StarDictWord());
                    }
                }
            }
        }
    }

    /**
     * 单个内容项同步高亮判定
     * 
     * @return true表示成功处理了该内容项
     */
    private static boolean scanContent(JNIPositionContent content, LayoutCore core, List<SentenceHighlight> sentenceHights, List<WordHighlight> wordHights, List<WordGroupHighlight> groupHights,  boolean [] needRefresh,  boolean [] needReload) {

        // 未在解析任何章节时直接返回
        if (currentChapter == -1) {
            // -1 is the value before any reloadChapterAsync and after release().
            return false;
        }

        if (content == null || TextUtils.isEmpty(content.content)) {
            return false;
        }

        // 去除首尾空格
        String text = trimText(content.content);
        // Trimming rewrites content in place. posEnd is computed from the untrimmed posStart
        // before posStart itself is replaced; reversing the two lines would shift the end twice.
        // Example: a text with two leading spaces and Hello gives offset 2, so posEnd moves 6
        // characters and posStart moves 2.
        if(text.length() != content.content.length()){
            int offset = content.content.indexOf(text);
            content.content = text;
            // 重新计算去除空白后的起止位置
            content.posEnd = core.convertPosition(content.posStart, offset + text.length() - 1) ;
            content.posStart = core.convertPosition(content.posStart, offset);
        }
        
        // 如果已经处理过，跳过
        if (isProcessed(content)) {
            return false;
        }

        // 标记为已处理
        markProcessed(content);

        
        // 检查是否包含英文内容
        boolean isContainChinese = false;
        boolean isContainEnglish = false;
        // Scans until both scripts have been seen. With no level set, the first CJK ideograph ends
        // the scan, and such content is dropped below either way.
        char[] charArray = content.content.toCharArray();
        for (char ch : charArray) {
            // 判断是否为中文字符（Unicode范围：4E00-9FA5）
            if (ch >= '\u4E00' && ch <= '\u9FA5') {
                if(TextUtils.isEmpty(getStarTag())){
                    // 未设置等级时，包含中文即可停止判断
                    isContainChinese = true;
                    break;
                }
                isContainChinese = true;
            }
            // 判断是否为英文字符（大小写字母）
            else if ((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z')) {
                isContainEnglish = true;
            }
            
            // 如果同时包含中文和英文，提前退出循环
            if (isContainChinese && isContainEnglish) {
                break;
            }
        }

        // Content without a single ASCII letter is already marked processed here, so it is never
        // rescanned.
        if (!isContainEnglish){
            return false;
        }

        if(isContainChinese && TextUtils.isEmpty(getStarTag())){
            return false;
        }

        String[] split = content.content.split("\\b");

        //纯英文，而且分词数>4，就高亮句子
        if (!isContainChinese && split.length > 4) {
            int key = hashContent(content);
            // The text field receives content.posStart, which applyHighlightsAndRefresh passes as
            // both ends of the sentence item.
            sentenceHights.add(new SentenceHighlight(key, content.posStart, content));
            needRefresh[0] = true;
        }

        if(!TextUtils.isEmpty(getStarTag())){
            int index = 0;
            for (String word : split) {
                if(word.length() <= 2){
                    //忽略长度不超过 2 的片段
                    index += word.length();
                    continue;
                }
                StarDictWord dword = getWord(word);
                // getWord lowercases the piece, while the highlight keeps the original spelling
                // and its offset.
                if (dword != null && dword.id >= 0 && dword.matchesTag(getStarTag())) {
                    wordHights.add(new WordHighlight(dword, content, word, index));
                    needReload[0] = true;
                }
                index += word.length();
            }
        }

        if (!isContainChinese && split.length > 4) {
            loadPhrases();
            // Phrases are matched against lower-case text. For ASCII text, lowercasing keeps every
            // index, so the offsets found still fit content.content.
            String text_low = content.content.toLowerCase();
            for (Map.Entry<String,StarDictWord> entry:phrases.entrySet()){
                String phrase = entry.getKey();
                StarDictWord dword = entry.getValue();
                if(TextUtils.isEmpty(phrase) || dword == null || dword.id <= 0){
                    continue;
                }
                int startIndex = -1;
                int endIndex = -1;
                // Without a regex, the literal phrase is searched and endIndex is inclusive; for
                // example, look up found at 4 ends at 10.
                if(TextUtils.isEmpty(dword.reg)){
                    startIndex = WordSearch.indexOfWord(text_low,phrase,0);
                    if(startIndex > -1){
                        endIndex = startIndex + phrase.length() - 1;
                    }
                }else{
                    Pattern p = patternCache.get(phrase);
                    if(p == null){
                        try {
                            p = Pattern.compile(dword.reg);
                            patternCache.put(phrase,p);
                        } catch (Throwable e) {
                            LOG.e(e);
                            continue;
                        }
                    }
                    Matcher m = p.matcher(text_low);
                    if(m != null && m.find()) {
                        // The pattern needs capturing group 1. Its text replaces phrase and is
                        // searched again from the start of the text, so the range is that text's
                        // first occurrence.
                        phrase = m.group(1);
                        startIndex = WordSearch.indexOfWord(text_low,phrase,0);
                        if(startIndex > -1){
                            endIndex = startIndex + phrase.length() - 1;
                        }
                    }
                }
                // Each phrase contributes at most one range per content item.
                if (startIndex > -1 && endIndex > -1) {
                    groupHights.add(new WordGroupHighlight(dword, content, startIndex, endIndex));
                    needReload[0] = true;
                }
            }
        }
        // true means the item was new and passed every filter, even when nothing was added to the
        // lists.
        return true;
    }


    /**
     * 单个单词高亮
     */
    private static boolean addWordHighlightLocal(LayoutCore core, StarDictWord dword, JNIPositionContent content, String word, int index) {
        // Re-checks matchesTag against the current level, so items collected before setStarTag
        // changed it can be dropped here. The item id hashes the text with both converted
        // positions, and highlightLevels maps that id to the dictionary id used by getWordById.
        if (dword.matchesTag(EnglishDataManager.getStarTag())) {
            int endIndex = index + word.length() - 1;

            String startPos = core.convertPosition(content.posStart, index);
            String endPos = core.convertPosition(content.posStart, endIndex) ;
            int wordHash = (content.content + startPos + endPos).hashCode();

            // Uses registerHighlightItemExt, whereas addWordHighlight calls addHighlightItemExt
            // with the same arguments.
            core.registerHighlightItemExt(wordHash, ITEM_TYPE_WORD, startPos, endPos, 4, 0xFF2BC17C);
            highlightLevels.put(wordHash, dword.id);
            return true;
        }
        return false;
    }

    /**
     * 单个单词高亮
     */
    public static boolean addWordHighlight(LayoutCore core, StarDictWord dword, JNIPositionContent content, String word, int index) {
        // Same computation as addWordHighlightLocal, but it logs the positions and calls
        // addHighlightItemExt.
        if (dword.matchesTag(EnglishDataManager.getStarTag())) {
            int endIndex = index + word.length() - 1;

            String startPos = core.convertPosition(content.posStart, index);
            String endPos = core.convertPosition(content.posStart, endIndex) ;
            LOG.I("EnglishDataManager","addWordHight , word: "+word + ", posStart: "+content.posStart+", startIndex: "+index+", endIndex: "+endIndex + ", startPos: "+startPos+", endPos: "+endPos);
            int wordHash = (content.content + startPos + endPos).hashCode();

            core.addHighlightItemExt(wordHash, ITEM_TYPE_WORD, startPos, endPos, 4, 0xFF2BC17C);
            highlightLevels.put(wordHash, dword.id);
            return true;
        }
        return false;
    }

    /**
     * 短语高亮
     */
    private static boolean addGroupHighlightLocal(LayoutCore core, StarDictWord dword, JNIPositionContent content, int index, int endIndex) {
        // Phrase counterpart of addWordHighlightLocal with ITEM_TYPE_WORD_STR; endIndex arrives
        // already inclusive from scanContent.
        if (dword.matchesTag(EnglishDataManager.getStarTag())) {
            
            String startPos = core.convertPosition(content.posStart, index);
            String endPos = core.convertPosition(content.posStart, endIndex) ;
            int groupHash = (content.content + startPos + endPos).hashCode();

            core.registerHighlightItemExt(groupHash, ITEM_TYPE_WORD_STR,startPos, endPos, 4, 0xFF08AAE6);
            highlightLevels.put(groupHash, dword.id);
            return true;
        }
        return false;
    }

    /**
     * 短语高亮
     */
    public static boolean addWordGroupHighlight(LayoutCore core, StarDictWord dword, JNIPositionContent content, int index, int endIndex) {
        // Same as addGroupHighlightLocal, except that it calls addHighlightItemExt.
        if (dword.matchesTag(EnglishDataManager.getStarTag())) {
            
            String startPos = core.convertPosition(content.posStart, index);
            String endPos = core.convertPosition(content.posStart, endIndex) ;
            int groupHash = (content.content + startPos + endPos).hashCode();

            core.addHighlightItemExt(groupHash, ITEM_TYPE_WORD_STR,startPos, endPos, 4, 0xFF08AAE6);
            highlightLevels.put(groupHash, dword.id);
            return true;
        }
        return false;
    }



    /** 句子高亮数据 */
    public static class SentenceHighlight {
        /**
         * hashContent of content; highlightContents maps this key back to content after applying.
         */
        public int key;
        /**
         * Holds the content's start position string, not its text.
         */
        public String text;
        public JNIPositionContent content;
        public SentenceHighlight(int key, String text, JNIPositionContent content) {
            this.key = key;
            this.text = text;
            this.content = content;
        }
    }

    /** 词组高亮数据 */
    public static class WordGroupHighlight {
        public StarDictWord dword;
        public JNIPositionContent content;
        /**
         * Inclusive character offsets into content.content.
         */
        public int index;
        public int endIndex;

        public WordGroupHighlight(StarDictWord dword, JNIPositionContent content, int startIndex, int endIndex) {
            this.dword = dword;
            this.content = content;
            this.index = startIndex;
            this.endIndex = endIndex;
        }
    }

    
    /** 单词高亮数据 */
    public static class WordHighlight {
        public StarDictWord dword;
        public JNIPositionContent content;
        public String word;
        /**
         * Offset of word within content.content.
         */
        public int index;

        public WordHighlight(StarDictWord dword, JNIPositionContent content, String word, int index) {
            this.dword = dword;
            this.content = content;
            this.word = word;
            this.index = index;
        }
    }

    /**
     * 应用高亮结果并刷新 UI
     *
     * @param fragment  BookBrowserFragment 实例
     * @param core      LayoutCore 实例
     * @param chapter   章节索引
     * @param sentenceHights     句子高亮数据列表
     * @param wordHights         单词高亮数据列表
     * @param groupHights        词组高亮数据列表
     * @param needRefresh         呈现是否刷新
     * @param needReload         章节是否刷新
     * @param restorePosition    页码变化时是否跳回打开位置
     * @param onFinish           刷新后执行的回调
     */
    private static void applyHighlightsAndRefresh(BookBrowserFragment fragment, LayoutCore core, int chapter, List<SentenceHighlight> sentenceHights, List<WordHighlight> wordHights, List<WordGroupHighlight> groupHights, boolean needRefresh, boolean needReload, boolean restorePosition, Runnable onFinish) {
        // 统一检查停止标志和 Fragment 有效性
        if (cancelled || fragment == null || core == null) {
            return;
        }
        if (fragment.getActivity() == null || fragment.getActivity().isFinishing()) {
            return;
        }

        // 章节已变更时，停止后续处理
        if (currentChapter != chapter) {
            LOG.I("EnglishDataManager","章节已变更，取消添加高亮 chapter:"+chapter + " mCurrentParseChapter:" + currentChapter);
            return;
        }

        // Each sentence item is registered with one position as both start and end, and recorded
        // in highlightContents so that getHighlightContent(key) returns its content.
        for (SentenceHighlight highlight : sentenceHights) {
            long start = highlight.key;
            String end = highlight.text;
            core.registerHighlightItem(start, ITEM_TYPE_SENTENCE, end, end);
            highlightContents.put(highlight.key, highlight.content);
        }

        // Entries that no longer pass matchesTag for the current level are skipped by the Local
        // helpers without any record.
        for (WordHighlight highlight:wordHights) {
            addWordHighlightLocal(core, highlight.dword, highlight.content, highlight.word, highlight.index);
        }

        for (WordGroupHighlight highlight:groupHights) {
            addGroupHighlightLocal(core, highlight.dword, highlight.content, highlight.index, highlight.endIndex);
        }

        // ===== 记录高亮统计 =====
        LOG.I("EnglishDataManager","applyHighlightsAndRefresh: chapter=" + chapter
                + " sentences=" + sentenceHights.size()
                + " words=" + wordHights.size()
                + " wordGroups=" + groupHights.size()
                + " needReload=" + needReload
                + " needRefresh=" + needRefresh);

        // When neither flag is set, nothing is reloaded and onFinish is not run.
        if(needReload || needRefresh){
            try {
                // Read before the reload so that ChapterReloadTask can tell whether reloading
                // moved the page.
                int pageIndex = core.getPageIndexCur();
                core.reloadChapterPatchItem(true);
                fragment.refreshPageNow();
                Handler uiHandler = fragment.getHandler();
                // A second reload runs 150 ms later on the fragment's handler, under the read
                // lock, and may jump back to the book's open position.
                uiHandler.postDelayed(new ChapterReloadTask(fragment, chapter, restorePosition, pageIndex), 150);

                // onFinish runs right after the first refresh, before the delayed reload; an
                // exception earlier in the try skips it.
                if (onFinish != null) {
                    onFinish.run();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else {
            LOG.I("EnglishDataManager","applyHighlightsAndRefresh - 无需刷新, 章节: " + chapter);
        }
    }

    /**
     * 解析章节并刷新高亮
     */
    public static void reloadChapter(BookBrowserFragment fragment, LayoutCore core, int chapter, boolean needReload) {
        // needReload is passed as the needRefresh argument, without restoring the position.
        reloadChapter(fragment, core, chapter, needReload, false);
    }

    /**
     * 刷新当前页面（带停止标志和 Fragment 生命周期检查）
     * @param fragment BookBrowserFragment
     * @param core LayoutCore
     * @param chapter 章节索引
     */
    public static void reloadChapter(BookBrowserFragment fragment, LayoutCore core, int chapter, boolean needRefresh, boolean restorePosition) {
        reloadChapterAsync(fragment, core, chapter, needRefresh,  restorePosition,null);
    }

    /**
     * 异步刷新当前页面（带停止标志和 Fragment 生命周期检查）
     * @param fragment BookBrowserFragment
     * @param core LayoutCore
     * @param chapter 章节索引
     * @param onComplete 刷新完成后的回调
     */
    public static void reloadChapterAsync(final BookBrowserFragment fragment, final LayoutCore core, final int chapter, final boolean needRefresh, final boolean restorePosition, final Runnable onComplete) {

        // Set before the validity checks, so even a rejected call makes tasks queued for another
        // chapter stop at their next chapter check.
        currentChapter = chapter;
        if(fragment == null || core == null || fragment.getActivity() == null || fragment.getActivity().isFinishing()){
            return;
        }

        // The task does not keep this core; each of its steps reads fragment.layoutCore again.
        FifoThreadPool.execute(new ChapterParseTask(fragment, chapter, needRefresh, restorePosition, onComplete));
    }

    /**
     * 主线程延迟关闭 LayoutCore，持写锁时关闭。
     * 使用 tryLock 避免无限阻塞主线程，超时或中断后重新投递。
     */
    public static void closeCoreDeferred(final LayoutCore core) {
        if (core == null) return;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // 尝试获取写锁（带超时），避免无限阻塞主线程
                try {
                    // Waits up to LOCK_TIMEOUT_MS for the fair write lock. While it waits, new
                    // readers queue behind it, and once it is held, no parse, apply or reload step
                    // is inside the core.
                    if (lock.writeLock().tryLock(LOCK_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                        try {
                            core.close();
                        } finally {
                            lock.writeLock().unlock();
                        }
                    } else {
                        LOG.E("EnglishDataManager", "deferredCloseCore: writeLock timeout, re-post");
                        // Posts itself again instead of giving up, so the core is closed only once
                        // a write lock is actually acquired.
                        mainHandler.post(this);
                    }
                } catch (InterruptedException e) {
                    LOG.E("EnglishDataManager", "deferredCloseCore: interrupted, re-post");
                    mainHandler.post(this);
                }
            }
        });
    }

    /**
     * 在读锁保护下执行任务
     * @param task 待执行的任务
     */
    public static void runWithReadLock(Runnable task) {
        // Runs the task on the caller's thread and returns after it finishes, so anything the task
        // filled is ready when this returns.
        lock.readLock().lock();
        try {
            task.run();
        } finally {
            lock.readLock().unlock();
        }
    }

    // ===== 公开的 helper 方法：分别供独立任务类调用 =====

    public static boolean collectHighlights(JNIPositionContent content, LayoutCore core, List<SentenceHighlight> sentenceHights, List<WordHighlight> wordHights, List<WordGroupHighlight> groupHights,  boolean [] needRefresh,  boolean [] needReload) {
        // Entry point used by ChapterParseTask$ParseRunnable; all filtering happens in
        // scanContent.
        return scanContent(content, core, sentenceHights, wordHights, groupHights, needRefresh, needReload);
    }

    public static void applyHighlights(BookBrowserFragment fragment, LayoutCore core, int chapter, List<SentenceHighlight> sentenceHights, List<WordHighlight> wordHights, List<WordGroupHighlight> groupHights, boolean needRefresh, boolean needReload, boolean restorePosition, Runnable onFinish) {
        // Entry point used by ChapterParseTask$ApplyHighlightsRunnable.
        applyHighlightsAndRefresh(fragment, core, chapter, sentenceHights, wordHights, groupHights, needRefresh, needReload, restorePosition, onFinish);
    }

}
