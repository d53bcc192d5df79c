/*
 * Scans a tag-structured table-of-contents text file line by line, treating lines that contain
 * <UL>, </UL> and <LI> (any case, spaces allowed inside the brackets) as list open, list close and
 * item start, and any other line as an attribute line of the current item. buildRanges records the
 * start and end line of every list in rangeGroups, grouped by nesting depth. The two load methods
 * then reopen filePath with the stored charset and read only the lines of one list. While doing so
 * they skip nested lists and mark the item that owns each one as a directory. parseChapters
 * instead builds one flat list of every item with its depth. All of these share chapters,
 * rangeGroups, filePath and charset, so buildRanges must run before loadGroupChapters or
 * loadChapterRange, and stop() can end any scan from another thread.
 */
package app.core;

import com.torbedor.iReader.JNI.parser.ChapterItem;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class ChapterListParser {
    private static final int BUFFER_SIZE = 2048;
    private static final int TYPE_NONE = 0;
    private static final int TYPE_NAV = 1;
    private static final int TYPE_UL = 2;
    private static final int TYPE_LI = 3;
    private static final int TYPE_TEXT = 4;
    private static final int TYPE_CLOSE = 5;
    private static final int FLAG_IN_UL = 1;
    private static final int FLAG_IN_LI = 16;
    private static final int FLAG_ATTR = 256;
    private static final int FLAG_BODY = 4096;
    /**
     * Both FLAG_IN_UL and FLAG_IN_LI (1 + 16); parseChapters creates items and reads attributes
     * only while both bits are set in its state word.
     */
    private static final int FLAG_CHAPTER = 17;
    private static final int FLAG_CHAPTER_MASK = 4113;
    /**
     * The leading and trailing .* let matches() find the tag anywhere in the line. UL_TAG_PATTERN
     * also matches opening tags, so callers test UL_OPEN_PATTERN first.
     */
    private static final Pattern UL_OPEN_PATTERN = Pattern.compile(".*<\\s*UL\\s*>.*", Pattern.CASE_INSENSITIVE);
    private static final Pattern UL_TAG_PATTERN = Pattern.compile(".*<\\/?\\s*UL\\s*>.*", Pattern.CASE_INSENSITIVE);
    private static final Pattern LI_PATTERN = Pattern.compile(".*<\\s*LI\\s*>.*", Pattern.CASE_INSENSITIVE);
    public ArrayList<Range> pendingRanges;
    /**
     * Stored by buildRanges and parseChapters and used by the load methods to decode filePath.
     */
    public String charset;
    public int totalGroups;
    /**
     * Volatile so a stop() call on another thread is seen by the read loops; every scan method
     * resets it to false before reading.
     */
    public volatile boolean stopped;
    public String filePath;
    /**
     * Outer index is list nesting depth, 0 for outermost lists; each inner list holds that depth's
     * ranges in file order. Filled by buildRanges and cleared by both buildRanges and
     * parseChapters.
     */
    public ArrayList<ArrayList<Range>> rangeGroups = new ArrayList<>(8);
    /**
     * Result list shared by all scans and returned as this same object. The load methods clear it
     * first, while parseChapters appends to whatever it already holds.
     */
    public ArrayList<ChapterItem> chapters = new ArrayList<>(8);

    /**
     * Takes the first quoted string after '=' as the attribute name and the next quoted string
     * after a further '=' as its value. For example, <param name="Local" value="c1.htm"> sets
     * path to c1.htm. A line missing any '=' or quote leaves mChap untouched.
     */
    public void parseAttr(final FileBrowserItem mChap, final String str) {

        int startIndex = str.indexOf('=');
        if (-1 == startIndex)
            return;

        startIndex = str.indexOf('\"', startIndex + 1);
        if (-1 == startIndex)
            return;

        int endIndex = str.indexOf('\"', startIndex + 1);
        if (-1 == endIndex)
            return;

        // Only the name is lower-cased, so NAME and Name both match below while the value keeps
        // its case.
        final String attrName = str.substring(startIndex + 1, endIndex).toLowerCase();

        startIndex = str.indexOf('=', endIndex + 1);
        if (-1 == startIndex)
            return;

        startIndex = str.indexOf('\"', startIndex + 1);
        if (-1 == startIndex)
            return;

        endIndex = str.indexOf('\"', startIndex + 1);
        if (-1 == endIndex)
            return;

        final String attrValue = str.substring(startIndex + 1, endIndex);

        if (attrName.equals("name")) {
            mChap.mName = attrValue;
        } else if (attrName.equals("local")) {
            mChap.path = attrValue;
        }
    }

    /**
     * Line numbers count from 1 in i, k is the current list depth and m the 0-based index of the
     * last item seen in the current list (-1 before the first). The file is read with FileReader,
     * so with the platform default charset; charsetName is only stored for the load methods.
     * Returns false only for a null path; a read error ends the scan and still returns true.
     * Example: lines <UL>,<LI>,<LI>,<UL>,<LI>,</UL>,</UL> give depth 0 the range (start 1, end 7,
     * parent -1, group -1) and depth 1 the range (start 4, end 6, parent 0, group 1).
     */
    public boolean buildRanges(final String path, final String charsetName) {
        if (path == null)
            return false;
        this.charset = charsetName;
        this.stopped = false;
        this.filePath = path;
        this.rangeGroups.clear();
        try {
            FileReader fileReader = new FileReader(this.filePath);
            BufferedReader bufferedReader = new BufferedReader(fileReader);
            int i = 0;
            int k = 0;
            int m = -1;
            Matcher matcher1 = UL_OPEN_PATTERN.matcher("");
            Matcher matcher2 = UL_TAG_PATTERN.matcher("");
            Matcher matcher3 = LI_PATTERN.matcher("");
            while (!this.stopped) {
                String str = bufferedReader.readLine();
                if (str == null)
                    break;
                i += 1;
                matcher1.reset(str);
                matcher2.reset(str);
                matcher3.reset(str);
                // A line holding an opening tag together with a closing tag or an <LI> counts only
                // as an opening, because of the continue below.
                if (matcher1.matches()) {
                    // Index of the list still open one level up, which is the last range added at
                    // that depth.
                    int parentIndex = (k > 0) ? this.rangeGroups.get(k - 1).size() - 1 : -1;
                    // groupIndex takes m, the index of the item in the enclosing list that
                    // precedes this nested list; the end line stays 0 until the closing tag is
                    // seen.
                    Range rg = new Range(i, 0, parentIndex, m);
                    ArrayList<Range> rglist = null;
                    // Depth grows by one per opening tag, so a missing depth is always exactly the
                    // next one to append.
                    if (this.rangeGroups.size() <= k) {
                        rglist = new ArrayList<Range>();
                        this.rangeGroups.add(rglist);
                    } else {
                        rglist = this.rangeGroups.get(k);
                    }
                    rglist.add(rg);
                    k += 1;
                    // The new list counts its own items from -1.
                    m = -1;
                    continue;
                }

                if (matcher2.matches()) {
                    ArrayList<Range> rglist = null;
                    if (k > 0) {
                        k -= 1;
                        rglist = this.rangeGroups.get(k);
                    }

                    // an unmatched closing tag ends the scan
                    if (rglist == null)
                        break;
                    // The last range at this depth is the list being closed, since deeper opens
                    // never add to this depth.
                    Range rg = rglist.get(rglist.size() - 1);
                    if (rg == null)
                        break;

                    rg.endLine = i;
                    // Restores the enclosing list's item counter saved at the opening tag, so
                    // counting resumes where it left off.
                    m = rg.groupIndex;
                    continue;
                }

                if (matcher3.matches())
                    m += 1;
            }
            bufferedReader.close();
            return true;
        } catch (PatternSyntaxException e) {
        } catch (IOException e) {
        }
        return true;
    }

    /**
     * Builds the flat item list from the whole file without using ranges; i here is a bit set of
     * FLAG_IN_UL and FLAG_IN_LI, and k is the depth below the outermost list. It clears
     * rangeGroups, so buildRanges has to run again before a load method. Returns null for a null
     * path; a read error ends the scan and returns what was gathered. Example:
     * <UL>,<LI>,<UL>,<LI>,</UL>,</UL> yields an item of level 0 marked as a directory followed by
     * an item of level 1.
     */
    public ArrayList<ChapterItem> parseChapters(final String path, final String charsetName) {
        if (path == null)
            return null;
        this.charset = charsetName;
        this.stopped = false;
        this.filePath = path;
        this.rangeGroups.clear();
        try (FileInputStream fis = new FileInputStream(this.filePath)) {
            InputStreamReader br = new InputStreamReader(fis, this.charset);
            BufferedReader br2 = new BufferedReader(br);
            int i = 0;
            int k = 0;
            Matcher m1 = UL_OPEN_PATTERN.matcher("");
            Matcher m2 = UL_TAG_PATTERN.matcher("");
            Matcher m3 = LI_PATTERN.matcher("");
            FileBrowserItem mChapter = null;
            while (!this.stopped) {
                String str = br2.readLine();
                if (str != null) {
                    m1.reset(str);
                    m2.reset(str);
                    m3.reset(str);
                    if (m1.matches()) {
                        // Only a list opened inside another list raises the depth, so items of the
                        // outermost list get level 0.
                        if ((i & FLAG_IN_UL) == FLAG_IN_UL) {
                            k++;
                        }
                        // The nested list belongs to the last item created above it, which becomes
                        // a directory.
                        if ((mChapter != null) && (mChapter.mLevel < k)) {
                            mChapter.directory = true;
                        }
                        i |= FLAG_IN_UL;
                    } else {
                        if (m2.matches()) {
                            // Leaving a depth-0 list clears FLAG_IN_UL, so later lines create no
                            // items until a new <UL>; the XOR with all ones is a bitwise NOT.
                            if (k < 1)
                                i &= (FLAG_IN_UL ^ 0xFFFFFFFF);
                            i &= (FLAG_IN_LI ^ 0xFFFFFFFF);
                            if (k > 0)
                                k--;
                        } else {
                            if (m3.matches()) {
                                i |= FLAG_IN_LI;
                                // An <LI> outside any list sets FLAG_IN_LI but creates no item.
                                if ((i & FLAG_CHAPTER) == FLAG_CHAPTER) {
                                    mChapter = new FileBrowserItem();
                                    mChapter.mLevel = k;
                                    this.chapters.add(mChapter);
                                }
                            } else if ((i & FLAG_CHAPTER) == FLAG_CHAPTER)
                                parseAttr(mChapter, str);
                        }
                    }

                } else
                    break;
            }
            br2.close();
        } catch (PatternSyntaxException ex) {
        } catch (IOException ex) {
        }
        return this.chapters;
    }

    /**
     * Lists the items of range rangeIdx at depth groupIdx, using the ranges from buildRanges;
     * rangeGroups.get(groupIdx + 1), when present, supplies the nested lists to skip. Below depth
     * 0 a '..' entry is placed first. An end line of 0, for a list that was never closed, reads to
     * the end of the file. Each directory item's index is set to its nested list's position in the
     * deeper depth's range list, ready for a call with groupIdx + 1.
     */
    public ArrayList<ChapterItem> loadGroupChapters(final int groupIdx, final int rangeIdx) {
        final ArrayList<Range> rgList = this.rangeGroups.get(groupIdx);
        ArrayList<Range> upRgList = null;
        if (groupIdx < this.rangeGroups.size() - 1)
            upRgList = this.rangeGroups.get(groupIdx + 1);
        Range rg = rgList.get(rangeIdx);
        this.chapters.clear();
        if (groupIdx != 0) {
            final FileBrowserItem item = new FileBrowserItem("..", "..", rg.level);
            this.chapters.add(item);
        }
        this.stopped = false;
        int lineIndex = 0;
        int ugi = 0;
        Range urg = null;
        if (upRgList != null) {
            // Finds the first nested range that starts after this list's opening line; ugi is its
            // index in upRgList.
            while ((ugi < upRgList.size()) && (!this.stopped)) {
                urg = (Range) upRgList.get(ugi);
                if (urg.startLine > rg.startLine) {
                    break;
                }
                ugi++;
            }
        }
        if (this.stopped) {
            return this.chapters;
        }
        try (FileInputStream fis = new FileInputStream(this.filePath)) {
            InputStreamReader in = new InputStreamReader(fis, this.charset);
            BufferedReader reader = new BufferedReader(in);
            // Reads exactly rg.startLine lines, the <UL> line included, so the next read returns
            // the first line inside the list.
            do {
                lineIndex += 1;
            } while (lineIndex <= rg.startLine && !this.stopped && reader.readLine() != null);
            Matcher m3 = LI_PATTERN.matcher("");
            lineIndex = rg.startLine;
            FileBrowserItem mChapter = null;
            String str;
            while (!this.stopped && ((str = reader.readLine()) != null)) {
                lineIndex += 1;
                // The closing line itself, where lineIndex equals endLine, is still processed.
                if ((lineIndex > rg.endLine) && (rg.endLine != 0)) {
                    break;
                }
                m3.reset(str);
                if ((urg != null) && (lineIndex == urg.startLine)) {
                    // skip the nested list and mark the last item as its owner
                    int skipCount = urg.startLine;
                    while ((skipCount <= urg.endLine - 1) && (!this.stopped)) {
                        skipCount += 1;
                        reader.readLine();

                    }
                    lineIndex = urg.endLine;
                    // The nested list is credited to the most recently added entry.
                    // index is the list's index in rangeGroups.get(groupIdx + 1).
                    FileBrowserItem lastChapter = (FileBrowserItem) this.chapters.get(this.chapters.size() - 1);

                    lastChapter.directory = true;
                    lastChapter.index = ugi;
                    ugi += 1;
                    if (upRgList.size() > ugi) {
                        urg = (Range) upRgList.get(ugi);
                    } else
                        urg = null;

                } else if (m3.matches()) {
                    mChapter = new FileBrowserItem();
                    this.chapters.add(mChapter);
                } else if (mChapter != null) {
                    // Expects exactly one '=' in each part, as in <param name="Name"
                    // value="Chapter 1">. The split gives three parts, the text between the first
                    // and last quote of the third part is Chapter 1, and Name found in the second
                    // part selects mName. A value containing '=' gives more parts and is skipped,
                    // and an empty value fails the t2 > t1 + 1 test. The match on Name and Local
                    // is case-sensitive, unlike parseAttr.
                    String[] strs = str.split("=");
                    if (strs.length == 3) {
                        int t1 = strs[2].indexOf('\"');

                        int t2 = strs[2].lastIndexOf('\"');
                        if ((t1 != -1) && (t2 != -1) && (t2 > t1 + 1)) {
                            String subStr2 = strs[2].substring(t1 + 1, t2);
                            if (strs[1].indexOf("Name") != -1)
                                mChapter.mName = subStr2;
                            else if (strs[1].indexOf("Local") != -1)
                                mChapter.path = subStr2;
                        }
                    }
                }
            }
            reader.close();
        } catch (IOException ex) {
        }
        return this.chapters;
    }

    /**
     * Sets the volatile flag the read loops check, so a running scan ends at its next check; the
     * next scan call clears it again.
     */
    public void stop() {
        this.stopped = true;
    }

    public final ArrayList<ChapterItem> getChapterList() {
        return this.chapters;
    }

    /**
     * Works like loadGroupChapters, but merges into one list the items of every range at depth
     * groupIdx that shares the level and groupIndex of range rangeIdx. It starts from the first
     * such range in the list, even if that range lies before rangeIdx. The file is read once,
     * forward, and each matching range is read in turn. Attributes go through parseAttr, and lines
     * shorter than three characters are ignored.
     */
    public ArrayList<ChapterItem> loadChapterRange(final int groupIdx, int rangeIdx) {
        final ArrayList<Range> rgList = this.rangeGroups.get(groupIdx);
        ArrayList<Range> upRgList = null;
        if (groupIdx < this.rangeGroups.size() - 1)
            upRgList = this.rangeGroups.get(groupIdx + 1);
        Range rg = rgList.get(rangeIdx);
        final int level = rg.level;
        final int groupIndex = rg.groupIndex;
        // i ends at the earliest matching index, or at rangeIdx when no match comes before it.
        int i = 0;
        while (i < rangeIdx) {
            final Range tmpRg = rgList.get(i);
            if (tmpRg.level == level && tmpRg.groupIndex == rg.groupIndex) {
                rg = tmpRg;
                rangeIdx = i;
                break;
            }
            i++;
        }
        this.chapters.clear();
        if (groupIdx != 0) {
            final FileBrowserItem item = new FileBrowserItem("..", "..", rg.level);
            this.chapters.add(item);
        }
        this.stopped = false;
        int lineIndex = 0;
        int ugi = 0;
        Range urg = null;
        if (upRgList != null) {
            while (ugi < upRgList.size() && !this.stopped) {
                urg = upRgList.get(ugi);
                if (urg.startLine > rg.startLine) {
                    break;
                }
                ugi++;
            }
        }
        if (this.stopped) {
            return this.chapters;
        }
        try {
            InputStreamReader in = new InputStreamReader(new FileInputStream(this.filePath), this.charset);
            BufferedReader reader = new BufferedReader(in);
            do {
                ++lineIndex;

            } while (lineIndex <= rg.startLine && !this.stopped && reader.readLine() != null);

            final Matcher m3 = LI_PATTERN.matcher("");
            lineIndex = rg.startLine;
            FileBrowserItem mChapter = null;
            while (i < rgList.size() && !this.stopped) {
                // An unclosed list gets Integer.MAX_VALUE as its end, so it is read to the end of
                // the file; the change stays in the stored Range.
                if (rg.endLine == 0) {
                    rg.endLine = Integer.MAX_VALUE;
                }
                String str;
                while (!this.stopped && ((str = reader.readLine()) != null)) {
                    lineIndex += 1;
                    // The line that triggers this break has already been read and is not
                    // processed. The reader is never rewound, so lines between one matching range
                    // and the next are read and skipped.
                    if (lineIndex > rg.endLine) {
                        break;
                    }
                    // Needed for every range after the first, whose lines before the opening line
                    // are still ahead of the reader.
                    if (lineIndex <= rg.startLine) {
                        continue;
                    }
                    // Too short to hold an <LI> tag or a quoted name and value.
                    if (str.length() < 3) {
                        continue;
                    }
                    m3.reset(str);
                    if ((urg != null) && (lineIndex == urg.startLine)) {
                        // skip the nested list and mark the last item as its owner
                        int skipCount = urg.startLine;
                        while (skipCount <= urg.endLine - 1 && !this.stopped) {
                            skipCount++;
                            reader.readLine();
                        }
                        lineIndex = urg.endLine;
                        FileBrowserItem lastChapter = (FileBrowserItem) this.chapters.get(this.chapters.size() - 1);
                        // Only the first nested list found under an item sets index.
                        if (!lastChapter.directory) {
                            lastChapter.directory = true;
                            lastChapter.index = ugi;
                        }
                        ugi++;
                        if (upRgList.size() > ugi) {
                            urg = upRgList.get(ugi);
                            continue;
                        }
                        urg = null;
                        continue;
                    } else if (m3.matches()) {
                        mChapter = new FileBrowserItem();
                        this.chapters.add(mChapter);
                        continue;
                    } else if (mChapter != null) {
                        parseAttr(mChapter, str);
                        continue;
                    }
                }
                // Advances to the next range at this depth with the same groupIndex and level;
                // running off the end leaves rangeIdx at the list size, which ends the outer loop.
                do {
                    rangeIdx += 1;
                    if (rangeIdx >= rgList.size() || this.stopped) {
                        break;
                    }
                    rg = rgList.get(rangeIdx);

                } while (rg.groupIndex != groupIndex || rg.level != level);
                // Moves the nested-list cursor past lists that start at or before the new range's
                // opening line, so the skip test lines up with it again.
                while (urg != null && urg.startLine <= rg.startLine) {
                    ugi++;
                    urg = (ugi < upRgList.size()) ? upRgList.get(ugi) : null;
                }
                i = rangeIdx;
            }
            reader.close();
        } catch (IOException ex) {
        }
        return this.chapters;
    }

    /**
     * Returns null instead of throwing for an index outside the current chapters list.
     */
    public final ChapterItem getChapterAt(int index) {
        ChapterItem item = null;
        if (index < 0 || index >= this.chapters.size()) {
            return null;
        }
        item = (ChapterItem) this.chapters.get(index);
        return item;
    }

    /**
     * Line span of one list as recorded by buildRanges. startLine is the 1-based line of its
     * opening tag, and endLine is the line of its closing tag, or 0 while unclosed. parentIndex is
     * the position of the enclosing list at the next shallower depth (-1 at depth 0), and
     * groupIndex is the 0-based index of the item before it in the enclosing list (-1 if none).
     * buildRanges never assigns level, so its ranges keep 0.
     */
    public final class Range {
        public int level;
        public int startLine;
        public int endLine;
        public int parentIndex;
        public int groupIndex;

        public Range() {
            super();
        }

        public Range(final int startLine, final int endLine, final int parentIndex, final int groupIndex) {
            this.startLine = startLine;
            this.endLine = endLine;
            this.parentIndex = parentIndex;
            this.groupIndex = groupIndex;
        }
    }

}
