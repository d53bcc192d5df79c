/*
 * Read manager for document-type books. Once a layout core exists, it syncs the book's parsed
 * properties into the stored record and opens the book at the saved position. getBookFeatures
 * lazily creates one DocFeature shared by all instances and samples catalog entries through it,
 * using its string length and the inverse of its direction for each read.
 */
package app.core;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.Book_Property;
import com.torbedor.iReader.Plug.Service.DocFeature;
import com.torbedor.iReader.Plug.Service.IPlugDFService;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.read.Book.BookReadManager;

import java.util.ArrayList;

public class DocBook extends BookReadManager {

    private static IPlugDFService docService;

    public DocBook(String type)
    {
        super(type);
    }

    // 通过排版内核读取指定目录项的文本内容
    private final String readDocString(int index)
    {
        // Text can be read only after getBookFeatures has set the shared service; before that,
        // this returns null.
        if (DocBook.docService == null)
            return null;

        String retString = layoutCore.readStringFromTxt(index, DocBook.docService.getDocStrLen(), !DocBook.docService.getDocDirction());
        if (retString == null)
            return null;

        return retString;
    }

    // 目录多于5项时取前3项和最后2项，否则取全部
    private final ArrayList<String> getDocFeature()
    {
        // With more than 5 entries this reads indices 0, 1, 2 and the last two.
        // With 8 entries it reads 0, 1, 2, 6, 7. With 1 to 5 entries it reads all of
        // them, and with none the list is empty.
        ArrayList<String> ret = new ArrayList<String>();
        int count = layoutCore.getCatalogCount();
        if (count > 5)
        {
            ret.add(readDocString(0));
            ret.add(readDocString(1));
            ret.add(readDocString(2));
            int last = layoutCore.getCatalogCount() - 1;
            ret.add(readDocString(last - 1));
            ret.add(readDocString(last));
        }
        else if (count > 0)
        {
            int size = layoutCore.getCatalogCount() - 1;
            for (int i=0; i<=size; ++i)
            {
                ret.add(readDocString(i));
            }
        }
        return ret;
    }

    @Override
    public boolean supportsHighlight()
    {
        if(layoutCore == null) {
            return false;
        }
        Book_Property property = layoutCore.getBookProperty();
        if (property != null) {
            bookItem.mAuthor = property.getBookAuthor();
            bookItem.mName = property.getBookName();
            // A parsed id of 0 keeps the id already stored on the record instead of wiping it.
            bookItem.mBookID = property.getBookId() != 0 ? property.getBookId() : bookItem.mBookID;
            bookItem.mType = property.getBookType();
            // The record is written back before the open steps run, so the database gets the
            // parsed metadata whether or not the open succeeds.
            DBAdapter.getInstance().updateBook(bookItem);
        }

        applyReadConfig();
        initRecommend();
        loadHighLights();
        layoutCore.insertCover(1, PATH.getCoverDir() + "copyright.xhtml");
        layoutCore.insertCover(2, PATH.getCoverDir() + "copyright.xhtml");
        prepareOpen();
        // The result is whether the core opened at the saved read position; a missing core returns
        // false without touching the record.
        return layoutCore.openPosition(bookItem.mReadPosition, startMode);
    }

    @Override
    public final ArrayList<String> getBookFeatures()
    {
        if (DocBook.docService == null)
        {
            DocBook.docService = new DocFeature();
        }

        if (DocBook.docService == null)
            return null;

        return getDocFeature();
    }

    @Override
    public int getDefaultBookType() {
        return 1;
    }
}
