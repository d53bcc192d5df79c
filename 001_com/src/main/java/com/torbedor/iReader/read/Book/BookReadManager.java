/*
 * Reading manager built over the layout core, which lays out the book and tracks positions,
 * highlights and the catalog. loadBook copies the book's properties into bookItem and the
 * database, then applies the read configuration and inserts cover pages. It then starts the
 * recommendation updater and opens the core at startPosition. Touch-down saves the current
 * position and read time. createHighlight and release keep highlight rows, the core's mark list
 * and the idea manager consistent, and they fold or remove highlights that the core merges. Long
 * press stores a bookmark with a short summary, and getLocalIdeas merges highlights and percent
 * ideas into one date-sorted list.
 */
package com.torbedor.iReader.read.Book;

import android.database.Cursor;
import android.text.TextUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.highlight.MarkResult;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.parser.Positon;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.editor.parser.HtmlParser;
import com.torbedor.read.edu.R;

import java.util.ArrayList;
import java.util.Collections;

import app.core.Annotation;
import app.core.IdeaInfo;
import app.core.IdeaManager;
import app.core.ParagraphIdeaDao;
import app.core.StreamWriter;
import app.core.StringUtil;

import com.torbedor.iReader.bookshelf.manager.CloudSyncManager;
public abstract class BookReadManager extends AbstractBook
{

    /**
     * Maximum number of characters kept in a bookmark summary.
     */
    private static final int DEFAULT_SUMMARY_LENGTH = 50;

    /**
     * Created on the first initRecommend call and reused on later calls.
     */
    public com.torbedor.iReader.read.Book.recommend.RecommendUpdater recommender;

    public BookReadManager(String bookPath)
    {
        super(bookPath);
    }

    @Override
    public boolean loadBook()
    {
        // Without a layout core there is nothing to read properties from or open, so loading
        // fails.
        if (layoutCore == null)
            return false;
        bookProperty = layoutCore.getBookProperty();
        if (bookProperty != null)
        {
            bookItem.mAuthor = bookProperty.getBookAuthor();
            bookItem.mName = bookProperty.getBookName();
            // A zero book id from the properties counts as absent, so the existing mBookID is
            // kept.
            bookItem.mBookID = bookProperty.getBookId() != 0 ? bookProperty.getBookId() : bookItem.mBookID;
            bookItem.mType = bookProperty.getBookType();
            DBAdapter.getInstance().updateBook(bookItem);
        }
        // Configuration, the cover pages and the recommendations are all set up before the book is
        // opened at startPosition.
        applyReadConfig();
        layoutCore.insertCover(1, PATH.getCoverDir() + "copyright.xhtml");
        layoutCore.insertCover(2, PATH.getCoverDir() + "copyright.xhtml");
        initRecommend();
        prepareOpen();
        // The result of opening at startPosition with startMode is the result of loadBook.
        return layoutCore.openPosition(startPosition, startMode);
    }

    @Override
    public void onTouchDown(float x, float y)
    {
        // A position is read only when the core reports the book open; a null position aborts the
        // whole save, so the read time is not touched either.
        if (layoutCore != null && layoutCore.isBookOpened())
        {
            String position = layoutCore.getPosition();
            if (position == null)
                return;
            bookItem.mReadPosition = position;
            bookItem.mReadPercent = layoutCore.getPositionPercent();
        }
        bookItem.mReadTime = System.currentTimeMillis();
        // An mID of -1 means the book has no row yet; only an existing row may be pushed to the
        // front under time sorting.
        if (bookItem.mID == -1)
            DBAdapter.getInstance().insertBook(bookItem);
        else
        {
            DBAdapter.getInstance().updateBook(bookItem);
            if (BookSHUtil.isTimeSort())
                DBAdapter.getInstance().pushBookToFirstOrder(bookItem.mID);
        }
    }

    @Override
    public void onTouchEvent(Object eventObj, float x, float y)
    {
    }

    @Override
    public boolean isReady()
    {
        return false;
    }

    @Override
    public boolean isPageLoaded()
    {
        return true;
    }

    @Override
    public boolean isLoading()
    {
        return true;
    }

    @Override
    public boolean canTurnPage()
    {
        // When there are no book properties, switching is allowed; otherwise the property's
        // canFanjianConversion flag decides.
        return bookProperty == null ? true : bookProperty.canFanjianConversion();
    }

    @Override
    public String getChapterContent(String chapterPath)
    {
        return null;
    }

    public void applyReadConfig()
    {
        Config_Read config = ConfigMgr.getInstance().getReadConfig();
        // The language option stays on only if the book allows it and the config has it on. The
        // result is written back to the shared config, e.g. config true with canTurnPage false
        // gives 0, and mLanguage becomes false.
        int canToggleLanguage = canTurnPage() && config.mLanguage ? 1 : 0;
        config.mLanguage = canToggleLanguage == 1 ? true : false;
        layoutCore.setConfigLanguage(canToggleLanguage);
        // Orientation is pushed to the core, and the turn effect is reloaded, only when this
        // book's layout differs from the configured one.
        if (isVerticalLayout() != ConfigMgr.getInstance().getReadConfig().mIsVLayout)
        {
            layoutCore.setConfigIsVerticalLayout(isVerticalLayout());
            layoutCore.reloadTurnEffect();
        }
        // Runs in every case so the language setting above takes effect.
        layoutCore.applyConfigChange();
    }

    /**
     * Builds a highlight from the core's current selection and inserts it to get a row id.
     * isBoolean decides whether remarks from highlights absorbed by a merge are concatenated into
     * the new one. Returns null when there is no core.
     */
    public BookHighLight createHighlight(String remark, int color, boolean isBoolean)
    {
        if (layoutCore == null)
            return null;
        BookHighLight item = new BookHighLight();
        item.bookDbId = bookItem.mID;
        item.positionS = layoutCore.getHighlightPosition(true);
        item.positionE = layoutCore.getHighlightPosition(false);
        // Read with id -1 before any row exists; after a merge the content is read again with the
        // real id.
        item.summary = layoutCore.getHighlightContent(-1, 0);
        item.remark = remark;
        item.color = color;
        // The row must exist first, because its id is passed to the core and to the idea as
        // highlightId.
        item.id = DBAdapter.getInstance().insertHighLight(item);
        item.unique = com.torbedor.iReader.cloud3.CloudUtil.concatThree(com.torbedor.iReader.cloud3.CloudUtil.getBookIdentifier(bookItem), item.positionS, item.positionE);
        item.mIdea = new IdeaInfo();
        // The core's chapter index is zero-based and the idea stores it one-based, e.g. index 0
        // gives chapterId 1.
        item.mIdea.chapterId = layoutCore.getHighlightParagraphChapterIndex() + 1;
        item.mIdea.paragraphId = layoutCore.getHighlightParagraphID();
        item.mIdea.paragraphOffset = layoutCore.getHighlightParagraphSrcOff();
        item.mIdea.highlightId = item.id;
        // When the chapter has no name, a formatted label built from chapter index + 1 is used.
        item.mIdea.chapterName = TextUtils.isEmpty(layoutCore.getChapterNameCur()) ? String.format(APP.getString(R.string.idea_from_chapter), layoutCore.getChapIndexCur() + 1) : layoutCore.getChapterNameCur();
        item.mIdea.type = 2;
        // Only a successfully inserted highlight (id not -1) is registered with the idea manager.
        if (ideaManagerRef != null && ideaManagerRef.get() != null && item.id != -1)
            ideaManagerRef.get().addHighLight(item);
        int externalOps[] = new int[]{0, 1};
        // The core creates the mark only for a positive id.
        if (item.id > 0)
        {
            MarkResult result = new MarkResult();
            layoutCore.createHighlight(item.id, item.getType(), 1, externalOps, result);
            // Merged means the core combined the new range with existing highlights, whose ids
            // come back from getDelItems.
            if (result.isMerged())
            {
                long deleteIDs[] = result.getDelItems();
                StringBuilder sb = new StringBuilder();
                // merged: collect the remarks of the highlights that were absorbed
                boolean includeRemark = false;
                Cursor cursor = DBAdapter.getInstance().queryHighLightByKeyIds(deleteIDs);
                while (cursor.moveToNext())
                {
                    String tempRemark = cursor.getString(cursor.getColumnIndex("remark"));
                    // includeRemark is reassigned on every row, so after the loop it reflects the
                    // last row read; hasRemark turns true as soon as any row qualifies.
                    includeRemark = BookHighLight.getType(tempRemark) == 1;
                    if (includeRemark)
                    {
                        item.hasRemark = true;
                        if (isBoolean)
                        {
                            sb.append(tempRemark);
                            sb.append("\n");
                        }
                    }
                }
                cursor.close();
                // Drops the trailing newline left by the loop, e.g. "a\nb\n" becomes "a\nb".
                if (sb.length() > 0)
                    sb.deleteCharAt(sb.length() - 1);
                // If the merge involved a paragraph idea, the stored idea replaces the new one,
                // with its chapter id refreshed to the one-based value.
                if (result.getParagraphMarkType() != -1)
                {
                    IdeaInfo ideaInfo = ParagraphIdeaDao.getInstance().getParagraphIdea(result.getParagraphMarkID());
                    if (ideaInfo != null)
                    {
                        ideaInfo.chapterId = layoutCore.getHighlightParagraphChapterIndex() + 1;
                        item.mIdea = ideaInfo;
                    }
                }
                item.mIdea.type = 1;
                boolean isPrivate = false;
                // Each absorbed highlight row is deleted. When the idea manager knows it, its
                // unique key is rebuilt from the book identifier and positions, its deletion is
                // uploaded, and it is handed back to the manager.
                for (int i = 0; i < deleteIDs.length; i++)
                {
                    DBAdapter.getInstance().deleteHighLight(deleteIDs[i]);
                    if (ideaManagerRef != null && ideaManagerRef.get() != null)
                    {
                        BookHighLight deleteItem = ideaManagerRef.get().getHighLightByUnique(deleteIDs[i]);
                        if (deleteItem != null)
                        {
                            deleteItem.unique = com.torbedor.iReader.cloud3.CloudUtil.concatThree(com.torbedor.iReader.cloud3.CloudUtil.getBookIdentifier(getBookItem()), deleteItem.positionS, deleteItem.positionE);
                            if (deleteItem.isPrivate())
                                isPrivate = true;
                            ideaManagerRef.get().deleteIdeaUpload(deleteItem, TextUtils.isEmpty(deleteItem.remark), null);
                            ideaManagerRef.get().addHighLight(deleteItem);
                        }
                    }
                }
                // The idea is typed 1 if any absorbed highlight was private, otherwise 2.
                item.mIdea.type = isPrivate ? 1 : 2;
                if (remark != null)
                    sb.append(remark);
                // Used only when no remark text was collected: an empty string if the last
                // absorbed row had a remark, otherwise null.
                remark = includeRemark ? "" : null;

                // The merged range from the core replaces the original selection, so the unique
                // key below is built from the merged positions.
                item.positionS = result.getMarkPosS();
                item.positionE = result.getMarkPosE();
                item.summary = layoutCore.getHighlightContent((int) item.id, includeRemark ? 1 : 0);
                item.remark = sb.length() > 0 ? sb.toString() : remark;
                // style holds the current time in milliseconds.
                item.style = System.currentTimeMillis();
                DBAdapter.getInstance().updateHighLight(item);
                if (ideaManagerRef != null && ideaManagerRef.get() != null && !item.isPrivate())
                {
                    item.unique = com.torbedor.iReader.cloud3.CloudUtil.concatThree(com.torbedor.iReader.cloud3.CloudUtil.getBookIdentifier(getBookItem()), item.positionS, item.positionE);
                    ideaManagerRef.get().deleteIdea(item, TextUtils.isEmpty(item.remark), null);
                }
            }
        }

        // The idea is saved on every path, including when the insert or core creation did not
        // happen.
        ParagraphIdeaDao.getInstance().save(item.mIdea);
        return item;
    }

    public void initRecommend()
    {
        // isLoading returns true in this class, so the updater runs unless a subclass overrides
        // it.
        if (!isLoading())
            return;
        try
        {
            if (recommender == null)
            {
                recommender = new com.torbedor.iReader.read.Book.recommend.RecommendUpdater();
                recommender.setListener(new com.torbedor.iReader.read.Book.recommend.RecommendUpdater.RecommendListener()
                {
                    @Override
                    public void onFile(String localPath, int offset, int length)
                    {
                        // The core can be gone by the time a file arrives, so the insert is
                        // skipped then.
                        if (layoutCore != null)
                            layoutCore.insertRecomend(localPath, offset, length);
                    }
                });
            }
            // getBookFeatures returns null in this class.
            recommender.update(bookItem, getBookFeatures(), getChapterCount());
        }
        catch (Exception e)
        {
            // Failures are only printed, so loadBook still goes on to open the book.
            e.printStackTrace();
        }
    }

    /**
     * Reports whether a bookmark already exists at the core's current position; the arguments are
     * not used. It returns false with no core and true when the position is null.
     */
    @Override
    public boolean onPressAt(String pt, float ptx, float pty)
    {
        if (layoutCore == null)
            return false;
        String bookMarkPos = layoutCore.getPosition();
        if (bookMarkPos == null)
            return true;
        BookMark bookMark = new BookMark();
        bookMark.mPositon = bookMarkPos;
        bookMark.mBookID = bookItem.mID;
        return DBAdapter.getInstance().queryByUniQuecheckBookMarkExsit(bookMark.mBookID, bookMark.mPositon);
    }

    @Override
    public boolean onLongPress(String pt, float ptx, float pty)
    {
        if (layoutCore == null)
            return false;
        // With no readable position no bookmark is made and false is returned.
        String bookMarkPos = layoutCore.getPosition();
        if (bookMarkPos == null)
            return false;
        BookMark bookMark = new BookMark();
        bookMark.mPositon = bookMarkPos;
        bookMark.mPercent = layoutCore.getPositionPercent();
        bookMark.mBookID = bookItem.mID;
        StringBuilder sb = new StringBuilder(DEFAULT_SUMMARY_LENGTH);
        int[] pKeys = layoutCore.getCurrentPageParagraphIDs();
        if (pKeys != null)
        {
            for (int key : pKeys)
            {
                String sTemp = layoutCore.getParagraphContent(key).trim();
                if ((sb.length() + sTemp.length()) > DEFAULT_SUMMARY_LENGTH)
                {
                    int left = DEFAULT_SUMMARY_LENGTH - sb.length();
                    if (left > 0)
                        sb.append(sTemp.substring(0, Math.min(left, sTemp.length())));
                    break;
                }
                else
                {
                    sb.append(sTemp);
                }
            }
        }
        // The summary is the text at the current position, cut to DEFAULT_SUMMARY_LENGTH by
        // Util.getMaxLenStr.
        String summary = layoutCore.getPositionContent();
        summary = Util.getMaxLenStr(summary, DEFAULT_SUMMARY_LENGTH);
        if (!TextUtils.isEmpty(summary)){
            bookMark.mSummary = summary;
        } else {
            // When that text is empty, the current catalog item's name is used, and failing that a
            // fixed label.
            ChapterItem catalogItem = (ChapterItem) layoutCore.getCatalogItemCur();
            summary = catalogItem != null ? catalogItem.mName : null;
            if (TextUtils.isEmpty(summary)) {
                summary = "版权页";
            }
            bookMark.mSummary = summary;
        }
        bookMark.mDate = System.currentTimeMillis();

        long id = DBAdapter.getInstance().insertBookMark(bookMark);
        // Success means the insert returned an id other than -1.
        return id != -1;
    }

    @Override
    public ArrayList<BookHighLight> getBookHighLight()
    {
        return DBAdapter.getInstance().queryHighLightsList(bookItem.mID);
    }

    @Override
    public ArrayList<BookMark> getBookMarkList()
    {
        return DBAdapter.getInstance().queryBookMarksA(bookItem.mID);
    }

    public ArrayList<String> getBookFeatures()
    {
        return null;
    }

    @Override
    public int getChapterCount()
    {
        if (layoutCore == null)
            return 0;
        else
            return layoutCore.getCatalogCount();
    }

    @Override
    public ArrayList<Annotation> getLocalIdeas()
    {
        // Null lists from either source are skipped, so the result is empty rather than null when
        // nothing exists.
        ArrayList<Annotation> retLists = new ArrayList<>();
        ArrayList<BookHighLight> highlights = DBAdapter.getInstance().queryHighLightsList(bookItem.mID);
        if (highlights != null)
            retLists.addAll(highlights);
        ArrayList<com.torbedor.iReader.idea.bean.PercentIdea> ideas = IdeaManager.getInstance().getPercentIdeas(bookItem.mID);
        if (ideas != null)
            retLists.addAll(ideas);
        // Highlights and percent ideas are sorted together by the shared highlight date
        // comparator.
        Collections.sort(retLists, com.torbedor.iReader.cloud3.CloudUtil.getComparatorHighLightDate());
        int size = retLists.size();
        if (size > 0)
        {
            for (Annotation idea : retLists)
                idea.remarkSimpleFormat = HtmlParser.parseHtml(idea.remark, 3, -1);
        }
        return retLists;
    }

    @Override
    public boolean isLayoutDone()
    {
        // With no properties this reports true; otherwise the property's canTextToSpeach flag
        // decides.
        return bookProperty == null ? true : bookProperty.canTextToSpeach();
    }

    @Override
    public void clearState()
    {
        if (layoutCore == null)
            return;
        layoutCore.clearHighlightItems();
    }

    @Override
    public long getChapterOffset(String pt, int offset)
    {
        // Uses pt as the remark and offset as the color, with remark collection on. It returns the
        // new highlight's id, which is -1 when there is no core or the insert failed.
        Annotation idea = createHighlight(pt, offset, true);
        return idea == null ? -1 : idea.id;
    }

    @Override
    public boolean addBookMark(BookMark item)
    {
        return DBAdapter.getInstance().deleteBookMark(item.mID);
    }

    @Override
    public boolean removeBookMarks(ArrayList<BookMark> mBookMarks)
    {
        return DBAdapter.getInstance().deleteBookMarks(mBookMarks);
    }

    @Override
    public boolean hasMedia()
    {
        return false;
    }

    @Override
    public boolean hasIdeas()
    {
        return false;
    }

    @Override
    public boolean hasBookMarks()
    {
        return false;
    }

    @Override
    public void addLocalIdea(Annotation item)
    {
        // Removes the given annotation: a highlight is deleted from the database and the core, and
        // anything else is deleted through IdeaManager as a PercentIdea.
        if (item == null || layoutCore == null)
            return;
        boolean bIdea = item instanceof BookHighLight;
        if (bIdea)
        {
            BookHighLight highLight = (BookHighLight) item;
            DBAdapter.getInstance().deleteHighLight(highLight.id);
            layoutCore.deleteHighlightItem(highLight.id, highLight.getType());
        }
        else
        {
            IdeaManager.getInstance().delete((com.torbedor.iReader.idea.bean.PercentIdea) item);
        }

        if (ideaManagerRef != null && ideaManagerRef.get() != null)
        {
            if (bIdea)
            {
                BookHighLight highLight = (BookHighLight) item;
                // The unique key is rebuilt from the book identifier and positions before the
                // highlight is handed back to the idea manager.
                highLight.unique = com.torbedor.iReader.cloud3.CloudUtil.concatThree(com.torbedor.iReader.cloud3.CloudUtil
                        .getBookIdentifier(getBookItem()), highLight.positionS, highLight.positionE);
                ideaManagerRef.get().addHighLight((BookHighLight) item);
            }
            else if (item instanceof com.torbedor.iReader.idea.bean.PercentIdea)
            {
                ideaManagerRef.get().addPercentIdea((com.torbedor.iReader.idea.bean.PercentIdea) item);
            }
            // Only non-private items have their deletion uploaded.
            if (!item.isPrivate())
            {
                ideaManagerRef.get().deleteIdeaUpload(item, false, null);
            }
            if (item instanceof com.torbedor.iReader.idea.bean.PercentIdea)
            {
                // Percent ideas show in the info bar, so it is refreshed after one is removed.
                layoutCore.onRefreshInfobar();
            }
        }
    }

    @Override
    public void release()
    {
        // Mode 0 overlaps are deleted together with their notes. Unique keys are built from the
        // rows' stored positions before the rows are deleted, because the keys need those
        // positions. When the book identifier is empty, none of this happens.
        long[] ids = layoutCore.deleteHighlightOverlap(0);
        if (ids != null && ids.length > 0)
        {
            String bookUnique = com.torbedor.iReader.cloud3.CloudUtil.getBookIdentifier(getBookItem());
            if (!StringUtil.isEmpty(bookUnique))
            {
                ArrayList<String> lists = new ArrayList<>();
                Cursor cursor = DBAdapter.getInstance().queryHighLightByKeyIds(ids);
                while (cursor.moveToNext())
                {
                    String pS = cursor.getString(cursor.getColumnIndex("positionstart"));
                    String pE = cursor.getString(cursor.getColumnIndex("positionend"));
                    String unique = com.torbedor.iReader.cloud3.CloudUtil.concatThree(bookUnique, pS, pE);
                    lists.add(unique);
                }
                cursor.close();
                for (int i = 0; i < ids.length; i++)
                {
                    DBAdapter.getInstance().deleteHighLight(ids[i]);
                }
                // Local notes of kind 2 matching the collected unique keys are removed for this
                // book.
                com.torbedor.iReader.cloud3.CloudSyncManager.getInstance().deleteNotesLocal(2,
                        bookUnique, lists);
            }
        }
        // Mode 1 overlaps get the same cleanup as highlights absorbed in createHighlight: row
        // deletion, deletion upload and a hand-back to the idea manager.
        ids = layoutCore.deleteHighlightOverlap(1);
        if (ids != null && ids.length > 0)
        {
            for (int i = 0; i < ids.length; i++)
            {
                DBAdapter.getInstance().deleteHighLight(ids[i]);
                if (ideaManagerRef != null && ideaManagerRef.get() != null)
                {
                    BookHighLight deleteItem = ideaManagerRef.get().getHighLightByUnique(ids[i]);
                    if (deleteItem != null)
                    {
                        deleteItem.unique = com.torbedor.iReader.cloud3.CloudUtil.concatThree(com.torbedor.iReader.cloud3.CloudUtil.getBookIdentifier(getBookItem()), deleteItem.positionS, deleteItem.positionE);
                        ideaManagerRef.get().deleteIdeaUpload(deleteItem, TextUtils.isEmpty(deleteItem.remark), null);
                        ideaManagerRef.get().addHighLight(deleteItem);
                    }
                }
            }
        }
    }

    @Override
    public Positon locatePosition(String idea)
    {
        return null;
    }

    @Override
    public void addHighLight(BookHighLight item, int color)
    {
        // Only the color changes; positions and remark are kept as they are in the row.
        item.color = color;
        DBAdapter.getInstance().updateHighLight(item);
    }

    @Override
    public void updateIdea(Annotation item, String idea)
    {
        if (item == null)
            return;
        if (item instanceof BookHighLight && layoutCore != null)
        {
            BookHighLight highLight = (BookHighLight) item;
            // The old type is taken before the remark changes, because the core is told to switch
            // the mark from the old type to the new one.
            int oldType = highLight.getType();
            item.remark = idea;
            item.remarkSimpleFormat = HtmlParser.parseHtml(StringUtil.isNullOrEmpty(idea) ? "" : idea, 3, -1);
            DBAdapter.getInstance().updateHighLight(highLight);
            layoutCore.editHighlightItem(highLight.id, oldType, highLight.getType());
        }
        else
        {
            // A percent idea's style takes the edit time in milliseconds.
            item.style = System.currentTimeMillis();
            item.remark = idea;
            item.remarkSimpleFormat = HtmlParser.parseHtml(StringUtil.isNullOrEmpty(idea) ? "" : item.remark, 3, -1);
            IdeaManager.getInstance().update((com.torbedor.iReader.idea.bean.PercentIdea) item);
        }

    }

    @Override
    public ArrayList<ChapterItem> getChapters(boolean loadText)
    {
        // The list is built once from the core's catalog and cached; loadText is not used. Without
        // a core an empty list is cached and returned on later calls.
        if (chapters == null)
        {
            chapters = new ArrayList<>();
            if (layoutCore != null)
            {
                int countCatalog = layoutCore.getCatalogCount();
                for (int i = 0; i < countCatalog; i++)
                {
                    chapters.add((ChapterItem) layoutCore.getCatalogItemByPositon(i));
                }
            }
        }
        return (ArrayList<ChapterItem>) chapters;
    }

    @Override
    public String getCharset()
    {
        return null;
    }

    @Override
    public StreamWriter getMediaStream()
    {
        return null;
    }

    @Override
    public int getPictureCreaterType()
    {
        return 0;
    }

}
