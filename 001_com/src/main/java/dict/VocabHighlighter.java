/*
 * Marks vocabulary in the reader's current chapter and keeps the caches that marking reads.
 * highlightChapter runs on TaskExecutor and fetches the chapter's position-content segments from
 * LayoutCore. It trims each segment and skips any whose position-plus-text fingerprint is already
 * recorded. It then adds a sentence highlight to English-only segments, word highlights from the
 * level's word map and phrase highlights from the phrase map, and posts a page refresh. All the
 * maps are static, shared by every call until reset() clears them, and filled lazily: word and
 * phrase entries from StarDictDb for getVocabLevel's level, the masked-word index from
 * VocabularyBridge.
 */
package dict;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.JNIPositionContent;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.Plug.Tts.LoadDirction;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.read.ui.BookBrowserFragment;
import com.torbedor.iReader.tools.LOG;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.core.TaskExecutor;

/**
 * 生词高亮工具类
 * <p>分页初始化 -> 位置转换 -> 遍历章节分页对视中的所有内容(JNIPositionContent) -> 遍历每一个文档片段中的每一个词语
 * {@link #highlightChapter(BookBrowserFragment, LayoutCore, int, boolean)}
 */
public class VocabHighlighter {

    /**
     * Key under which each row from queryAllMaskedWords holds the rid that loadDictionary stores
     * in wordIndex.
     */
    public static final String ridKey = "";

    public static final String emptyTag = "";

    public final static String tagThird = "";

    public final static String tagFirst = "";

    public final static String tagFourth = "";

    public final static String tagSecond = "";

    public final static String tagFifth = "";
    /**
     * 词组缓存为空时的占位key
     */
    public static final String emptyCacheKey = "##_###_##";
    /**
     * 生词表缓存，key: 单词
     * {@link VocabularyBridge#queryAllMaskedWords()}
     */
    public static Map<String, Integer> wordIndex = null;
    //英语分级对应词
    public static String[] levelAliases = new String[]{"", "", "", "", ""};

    /**
     * Searched by indexOfLevel, which returns a level's position in this array, so the order of
     * its entries matters.
     */
    public static String[] levelNames = new String[]{"", "", "", "", ""};

    public static final String ieltsLevel = "ielts";

    public static final String toeflLevel = "toefl";
    /**
     * 当前分级 词库
     */
    public static Map<String, StarDict> wordEntries = new ConcurrentHashMap<>();
    /**
     * 当前分级 词组
     */
    public static Map<String, StarDict> phraseEntries = new ConcurrentHashMap<>();
    //历史正则对象
    public static Map<String, Pattern> patternCache = new ConcurrentHashMap<>();
    //自定义的规则
    public static Map<String, WordBean> sentenceRules = new ConcurrentHashMap<>();
    //已处理的内容
    public static Set<Integer> processedHashes = Collections.synchronizedSet(new HashSet<Integer>());
    //保存的内容对象
    public static Map<Integer, JNIPositionContent> positionContents = new ConcurrentHashMap<>();

    /**
     * key: 分段hash
     * value: 生词的rid
     */
    public static Map<Integer, Integer> highlightHashes = new ConcurrentHashMap<>();

    /**
     * Regex that matchesWordPattern requires the whole word to match.
     */
    public static String wordPattern = "";

    /**
     * Compiled again on every matchesMostlyLetters call; each separate match counts once toward
     * that method's ratio.
     */
    public static String letterPattern = "";

    public static long lastWordsLoadTime = 0;

    public static long lastPhraseLoadTime = 0;

    public static long lastSentenceLoadTime = 0;

    public static int wordsLoadCount = 0;
    public static int phraseLoadCount = 0;
    public static int sentenceLoadCount = 0;

    /**
     * Clears every cache and sets currentParseChapter to -1, so a running highlightChapter task
     * stops at its next segment. Later lookups reload from StarDictDb and VocabularyBridge.
     * vocabLevel and the load counters are left as they are.
     */
    public static void reset() {
        wordIndex = null;
        currentParseChapter = -1;
        positionContents.clear();
        processedHashes.clear();
        highlightHashes.clear();
        wordEntries.clear();
        phraseEntries.clear();
        patternCache.clear();
        sentenceRules.clear();
    }

    /**
     * The fingerprints recorded here are what isProcessed checks, so two segments with equal
     * contentHash count as one.
     */
    public static void recordProcessed(JNIPositionContent c) {
        int hash = contentHash(c);
        processedHashes.add(hash);
    }


    public static boolean isProcessed(JNIPositionContent c) {
        int hash = contentHash(c);

        return processedHashes.contains(hash);
    }

    /**
     * 查询当前分级词库中的单词
     *
     * @param word 单词
     */
    public static StarDict getWordEntry(String word) {
        if (TextUtils.isEmpty(word)) {
            return null;
        }
        // Triggers the StarDictDb load only while the map is empty and a level is set; if that
        // load adds nothing, every later lookup queries again.
        ensureWordEntries();
        // 转小写
        word = word.toLowerCase();
        // The key is lower-cased first, so only lower-case keys stored through putWordEntry can
        // match.
        return wordEntries.get(word);
    }

    public static StarDict getPhraseEntry(String word) {
        if (TextUtils.isEmpty(word)) {
            return null;
        }
        // Unlike the word map, a phrase load that finds nothing leaves a placeholder entry, so
        // StarDictDb is not queried again until reset().
        ensurePhraseEntries();
        // 转小写
        word = word.toLowerCase();
        return phraseEntries.get(word);
    }


    /**
     * Nothing is loaded here, so only rules added through putSentenceRule under lower-case keys
     * are found.
     */
    public static WordBean getSentenceRule(String word) {
        if (TextUtils.isEmpty(word)) {
            return null;
        }
        word = word.toLowerCase();
        return sentenceRules.get(word);
    }


    /**
     * Stores the key exactly as given, with no lower-casing.
     */
    public static void putWordEntry(String word, StarDict entry) {
        wordEntries.put(word, entry);
    }

    public static void putPhraseEntry(String word, StarDict entry) {
        phraseEntries.put(word, entry);
    }

    public static void putSentenceRule(String sentence, WordBean rule) {
        sentenceRules.put(sentence, rule);
    }


    /**
     * Positions and text are joined into one string before hashing, so the fingerprint changes
     * whenever a segment's positions or text change.
     */
    public static int contentHash(JNIPositionContent content) {
        //开始位置、结束位置和内容共同作为指纹
        int hash = (content.posStart + content.posEnd + content.content).hashCode();
        return hash;
    }

    /**
     * Returns the English-only segment that highlightChapter stored under its sentence-highlight
     * hash, or null if there is none.
     */
    public static JNIPositionContent getContent(int hash) {
        return positionContents.get(hash);
    }

    public static String vocabLevel = null; //缓存生词等级信息

    /**
     * Reads the stored level once and then returns the cached value. An empty result means no
     * level is chosen, which turns off word and phrase matching in highlightChapter.
     */
    public static String getVocabLevel() {
        if (vocabLevel == null) {
            vocabLevel = SPHelperTemp.getInstance().getString("vocabulary_level", "");
        }
        return vocabLevel;
    }

    /**
     * Updates the cache and the stored preference together; word and phrase entries already cached
     * for the old level stay until reset().
     */
    public static void setVocabLevel(String level) {
        vocabLevel = level;
        SPHelperTemp.getInstance().setString("vocabulary_level", level);
    }

    /**
     * Returns 0 both for the first entry and for any level not in levelNames, so callers cannot
     * tell the two apart.
     */
    public static int indexOfLevel(String level) {
        for (int i = 0; i < levelNames.length; ++i) {
            if (levelNames[i].equals(level)) return i;
        }
        return 0;
    }

    /**
     * 是否是生词
     *
     * @param word 单词
     * @return 是否在生词表中
     */
    public static boolean isWordInDictionary(String word) {
        // The word is looked up as given, without the lower-casing that getWordEntry applies.
        if (TextUtils.isEmpty(word)) return false;
        loadDictionary();
        return null != wordIndex && null != wordIndex.get(word);
    }

    /**
     * 缓存生词表数据
     */
    public static void loadDictionary() {
        // wordIndex is assigned before the query, so a null result leaves an empty, non-null map
        // and no retry happens until reset(). A rid that is not a number makes Integer.valueOf
        // throw out of this method.
        if (wordIndex == null) {
            wordIndex = new ConcurrentHashMap<>();
            List<Map<String, String>> mWords = VocabularyBridge.getInstance().queryAllMaskedWords();
            if (mWords == null) return;
            for (Map<String, String> m : mWords) {
                if (m == null) continue;
                wordIndex.put(m.get("word"), Integer.valueOf(m.get(ridKey)));
            }
            // Clears only the returned list, after its rows have been copied into wordIndex.
            mWords.clear();
        }
    }

    public static void ensureWordEntries() {
        String level = getVocabLevel();
        if (wordEntries.isEmpty() && !TextUtils.isEmpty(level)) {
            StarDictDb.getInstance().cacheNonTaggedWords(level);
        }
    }

    public static void ensurePhraseEntries() {
        String level = getVocabLevel();
        if (phraseEntries.isEmpty() && !TextUtils.isEmpty(level)) {
            StarDictDb.getInstance().cacheTaggedWords(level);
            if (phraseEntries.isEmpty()) {//标记已经缓存过null了,避免重复查数据库
                phraseEntries.put("##_###_##", new StarDict());
            }
        }

    }

    /**
     * 是否是英文字母内容
     */
    public static boolean matchesMostlyLetters(String text) {
        if (TextUtils.isEmpty(text)) return false;
        Pattern pattern = Pattern.compile(letterPattern);
        Matcher m = pattern.matcher(text);
        int length = text.length();
        int matchCount = 0;
        while (m.find()) {
            ++matchCount;
        }
        // The ratio is matches per character and must be strictly above 0.8: in a 10-character
        // text, 9 matches give 0.9 and pass, while 8 give 0.8 and fail.
        float contains = matchCount * 1f / length;

        return contains > 0.8;

    }

    public static boolean matchesWordPattern(String word) {
        return Pattern.matches(wordPattern, word);
    }

    /**
     * Rule items get id -1 and carry the given pattern as their word.
     */
    public static WordBean createRuleItem(String pattern) {
        WordBean rule = new WordBean();
        rule.id = -1;
        rule.word = pattern;
        return rule;
    }

    /**
     * 当前分词的章节索引
     */
    public static int currentParseChapter = -1;

    public static void highlightChapter(final BookBrowserFragment bookFragment, final LayoutCore layout, final int chapter, final boolean forceRefresh) {
        // Set before the task is queued, so a later call for another chapter makes this task
        // return at its next segment.
        currentParseChapter = chapter;
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The task stops before touching the layout if the fragment or its activity is
                // gone or finishing.
                if (bookFragment == null || bookFragment.getActivity() == null || bookFragment.getActivity().isFinishing())
                    return;
                String startPos = core.createPosition(chapter, 0, false);
                JNIPositionContent[] contents = layout.getTTSContentByOneChapter(startPos, LoadDirction.next_here.ordinal(), 1000);
                if (contents == null) return;
                boolean needRefrshUI = forceRefresh;//重新加载标注并刷新UI
                boolean needRedraw = forceRefresh;//仅刷新UI
                for (JNIPositionContent c : contents) {
                    if (currentParseChapter != chapter) {
                        LOG.e("章节发生变更 chapter:" + chapter + " mCurrentParseChapter:" + currentParseChapter);
                        return;
                    }
                    if (c == null || TextUtils.isEmpty(c.content)) continue;
                    final String content = c.content.trim();
                    // Trimming moves the stored positions onto the trimmed text. For "  ab ", l1
                    // is 2 and the new length is 2, so posEnd becomes offset 3 and posStart offset
                    // 2, both counted from the old posStart. posEnd is computed first because it
                    // still needs that old start.
                    if (content.length() != c.content.length()) {
                        int l1 = c.content.indexOf(content);
                        c.content = content;
                        c.posEnd = layout.convertPosition(c.posStart, c.content.length() + l1 - 1);
                        c.posStart = layout.convertPosition(c.posStart, l1);
                    }
                    if (isProcessed(c)) continue;//使用位置+内容作为指纹，已经解析过嗯的不再解析
                    // The fingerprint is recorded before any analysis, so a segment dropped by the
                    // checks below is not examined again until reset().
                    recordProcessed(c);
                    char[] chars = c.content.toCharArray();
                    boolean hasChinese = false;
                    boolean hasEnglish = false;
                    for (char ch : chars) {
                        // Characters in U+4E00 to U+9FA5 count as Chinese. Without a level the
                        // scan stops at the first Chinese character; otherwise it stops once both
                        // kinds have been seen.
                        if (ch >= 0x4E00 && ch <= 0x9FA5) {
                            if (TextUtils.isEmpty(getVocabLevel())) {//非英语 不处理
                                hasChinese = true;
                                break;
                            }
                            hasChinese = true;
                        } else if ((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z')) {
                            hasEnglish = true;
                        }
                        if (hasChinese && hasEnglish) {//需要一些点的中英混杂的语句标记,所以不能简单单位 英文或者中文
                            break;
                        }
                    }
                    if (!hasEnglish) continue;//跳过不含英文的内容
                    if (hasChinese && TextUtils.isEmpty(getVocabLevel())) continue;//非英语 不处理
                    String[] array = c.content.split("");
                    // Only segments with no Chinese and more than four split pieces get the
                    // sentence highlight. Its start and end are both posStart, and the segment is
                    // kept in positionContents under the same hash for getContent.
                    if (!hasChinese && array.length > 4) {//标注英文句子(长度大于4需要标注) 中英混杂的句子不标注
                        int hashCode = contentHash(c);
                        layout.addHighlightItem(hashCode, 101, c.posStart, c.posStart);
                        positionContents.put(hashCode, c);
                        needRedraw = true;
                    }

                    if (!TextUtils.isEmpty(getVocabLevel())) {//英文分级为空不做词语匹配
                        //标注词语
                        int startIndex = 0;
                        // startIndex is the running total of the lengths of the pieces already
                        // passed, used as the current piece's offset from posStart. Pieces of two
                        // characters or fewer are not looked up but still advance it.
                        for (String str : array) {
                            int add = 0;
                            if (str.length() <= 2) {//跳过无用词语
                                add = str.length();
                            } else {
                                StarDict match = getWordEntry(str);
                                if (match != null && match.id >= 0) {
                                    // addWordHighlight is called before the OR, so every match is
                                    // attempted even after a refresh is already needed; the tag
                                    // check inside it can still reject the match.
                                    needRefrshUI = addWordHighlight(layout, match, c, str, startIndex) || needRefrshUI;
                                }
                                add = str.length();
                            }
                            startIndex += add;
                        }
                    }
                    if (!hasChinese && array.length > 4) {//标注词组
                        ensurePhraseEntries();
                        String s = c.content.toLowerCase();
                        // Every phrase entry is tested against the lower-cased segment; entries
                        // with an empty key, a null value or a non-positive id are skipped.
                        for (Map.Entry<String, StarDict> e : phraseEntries.entrySet()) {
                            String word = e.getKey();
                            StarDict entry = e.getValue();
                            if (TextUtils.isEmpty(word) || entry == null || entry.id <= 0) continue;
                            String reg = entry.reg;
                            if (TextUtils.isEmpty(reg)) {
                                // With no regex, the phrase key itself is searched as a whole
                                // word, and only its first occurrence is highlighted.
                                int start = StringSearch.indexOfWord(s, word, 0);
                                if (start > -1) {
                                    int end = start + word.length() - 1;
                                    needRefrshUI = addRangeHighlight(layout, entry, c, start, end) || needRefrshUI;
                                }
                            } else {
                                // Compiled patterns are cached by phrase key. A pattern that fails
                                // to compile is logged and not cached, so compiling is retried for
                                // every later segment.
                                Pattern pattern = patternCache.get(word);
                                if (pattern == null) {
                                    try {
                                        pattern = Pattern.compile(reg);
                                        patternCache.put(word, pattern);
                                    } catch (Throwable ex) {
                                        LOG.e(ex);
                                    }
                                }
                                if (pattern == null) continue;
                                Matcher matcher = pattern.matcher(s);
                                if (matcher == null || !matcher.find()) continue;
                                String phrase = matcher.group(1);
                                // The text of capture group 1 is located again with indexOfWord,
                                // so the highlight lands on its first whole-word occurrence, which
                                // may not be where the regex matched.
                                int start = StringSearch.indexOfWord(s, phrase, 0);
                                if (start > -1) {
                                    int end = start + phrase.length() - 1;
                                    needRefrshUI = addRangeHighlight(layout, entry, c, start, end) || needRefrshUI;
                                }
                            }
                        }
                    }

                }
                //更新UI
                if (needRefrshUI) {
                    // A refresh reloads the chapter's highlight items before scheduling a page
                    // refresh, while a redraw only reschedules the page. Both are handed to
                    // IreaderApplication.post instead of running on the executor thread.
                    IreaderApplication.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            //更新数据
                            layout.reloadChapterPatchItem(true);
                            //更新UI
                            bookFragment.scheduleRefreshPage();
                        }
                    });
                } else if (needRedraw) {
                    IreaderApplication.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            bookFragment.scheduleRefreshPage();
                        }
                    });
                }


            }
        });
    }

    /**
     * Adds a highlight only when the entry matches the current level's tag. The end offset is
     * inclusive: "apple" at startIndex 6 ends at 10. The hash of the text plus both positions keys
     * the layout item and maps to the entry id in highlightHashes.
     */
    public static boolean addWordHighlight(LayoutCore layout, StarDict match, JNIPositionContent c, String word, int startIndex) {
        if (!match.matchesTag(getVocabLevel())) {
            return false;
        }
        int end = startIndex + word.length() - 1;
        String startPos = layout.convertPosition(c.posStart, startIndex);
        String endPos = layout.convertPosition(c.posStart, end);
        int hashCode = (c.content + startPos + endPos).hashCode();
        layout.addHighlightItemExt(hashCode, 102, startPos, endPos, 4, 0xFF2BC17C);
        highlightHashes.put(hashCode, match.id);
        return true;
    }

    /**
     * Works like addWordHighlight, but takes caller-given inclusive start and end offsets and uses
     * a different item type and colour.
     */
    public static boolean addRangeHighlight(LayoutCore layout, StarDict match, JNIPositionContent c, int start, int end) {
        if (!match.matchesTag(getVocabLevel())) {
            return false;
        }
        String startPos = layout.convertPosition(c.posStart, start);
        String endPos = layout.convertPosition(c.posStart, end);
        int hashCode = (c.content + startPos + endPos).hashCode();
        layout.addHighlightItemExt(hashCode, 104, startPos, endPos, 4, 0xFF08AAE6);
        highlightHashes.put(hashCode, match.id);
        return true;
    }

}
