/*
 * Models one openable book on top of a native layout engine. The static create picks a subclass
 * from the file extension, and the constructor finds or inserts the book's database record. A
 * LayoutCore handed in through setCore then does opening, paging, chapter moves and position
 * jumps, so setCore must come before openBook and the move methods, which do not check for null.
 * After opening, initBookData reads the file's properties into bookProperty, which later drives
 * the layout direction and the completed checks. Static helpers remove a book's database rows,
 * files and caches.
 */
package com.torbedor.iReader.read.Book;

import android.database.Cursor;
import android.text.TextUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.parser.Positon;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.Book_Property;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.core.serializedEpub.SerializedEpubHelper;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.threadpool.SharedThreadPool;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.core.Annotation;
import app.core.BookFile;
import app.core.DocBook;
import app.core.Ebk3Book;
import app.core.LocalBook;
import app.core.NonLoadingBook;
import app.core.SpecialBook;
import app.core.StreamWriter;
import app.core.StringUtil;
import app.core.UmdBook;

public abstract class AbstractBook {
    public static final int STATUS_INIT_LOADING = 20711;
    public static final int STATUS_IMPORTING = 20712;
    public static final int DOWNLOAD_STATUS_DOWNLOADING = 0;
    public static final int DOWNLOAD_STATUS_SUCCESS = 1;
    public static final int DOWNLOAD_STATUS_FAILED = 2;
    public static final int DOWNLOAD_STATUS_WAITING = 3;
    public static final int STATUS_NONE = 0;
    public static final int STATUS_405 = 405;

    public static final int STATUS_CLICK_TO_DOWNLOAD = 406;
    public static final int STATUS_INIT_PROGRESS = 407;
    public static final int STATUS_408 = 408;

    public static final int RESULT_DEFAULT = 0;
    public static final int RESULT_READ_ERROR = 1;
    public static final int RESULT_CHAPTER_ERROR = 2;
    public static final int RESULT_MEMORY_ERROR = 3;
    public static final int RESULT_EMPTY_STRING = 4;
    public static final int RESULT_OK = 5;
    public static final int RESULT_FILE_ERROR = 9;
    public static final int RESULT_BOOK_RESERVED = 10;
    public static final int RESULT_CARTOON = 6;
    public static final int RESULT_NEED_BUY = 7;
    public static final int RESULT_NEED_RETRY = 8;
    public static final int RESULT_NETWORK_ERROR = 20704;
    public static final int RESULT_NOT_LOGGED_IN = 20706;
    public static final int RESULT_NOT_PURCHASED = 20707;
    public static final int RESULT_INSUFFICIENT_BALANCE = 20708;
    public static final int RESULT_OUT_OF_MEMORY = 20709;
    public static final int RESULT_INIT_DONE = 20710;

    /**
     * The public fields below are read and written directly by subclasses and callers, so they
     * carry the shared state between the constructor, the open sequence and the layout engine.
     */
    public StreamWriter mediaStream;
    public List<ChapterItem> chapters;
    public boolean fineBookNotFromEbk=false;
    public String openBookPosition;
    public WeakReference<IdeaManager> ideaManagerRef;
	public LayoutCore layoutCore;
	/**
	 * Starts at 1 and is returned unchanged by getOpenFailReason until some other code assigns it.
	 */
	public int openFailReason = 1;
	public BookItem bookItem;
	/**
	 * Null until initBookData runs after opening; while it is null, getLayoutType returns 0,
	 * isCompleted returns true and the ZY epub checks return false.
	 */
	public Book_Property bookProperty;
	public boolean newBook;
	public String lastGotoPosition;

	/**
	 * Copied into startMode by prepareOpen, so a change only takes effect on the next loadBook.
	 */
	public boolean openByOnlineRead;
	public String startPosition;
	public boolean startMode;

    /**
     * Returns null for a null path or a missing file; otherwise it always returns a book, because
     * an unknown extension falls back to DocBook, as txt does. For example, "a.html" and "a.htm"
     * both give an HtmlBook.
     */
    public static AbstractBook create(String bookFile) {
        if (bookFile == null)
            return null;

		if (!FILE.isExist(bookFile))
			return null;

		String ext = FILE.getExt(bookFile);

        AbstractBook book = null;

        if ("ebk3".equals(ext)) {
			book = new Ebk3Book(bookFile);
		} else if ("txt".equals(ext)) {
            book = new DocBook(bookFile);
		} else if ("epub".equals(ext)) {
			book = new OebBook(bookFile);
		} else if ("ebk2".equals(ext)) {
			book = new LocalBook(bookFile);
		} else if ("umd".equals(ext)) {
			book = new UmdBook(bookFile);
		} else if ("chm".equals(ext)) {
			book = new ChmBook(bookFile);
		} else if ("htm".equals(ext) || "html".equals(ext)) {
			book = new HtmlBook(bookFile);
		} else if ("opub".equals(ext)) {
			book = new NonLoadingBook(bookFile);
        } else if ("mobi".equals(ext)) {
            book = new SpecialBook(bookFile);
        } else if ("zyepub".equals(ext)) {
            book = new EpubBook(bookFile);
        } else {
			book = new DocBook(bookFile);
		}

        return book;
	}

	/**
	 * Full delete: passes isDelDB true, so the book's own row is removed along with its marks and
	 * files.
	 */
	public static boolean deleteBook2(BookItem bookItem) {
		return deleteBookData(bookItem, true);
	}

	/**
	 * Returns false only for a null item and true in every other case; the file deletes use the
	 * safe helpers and report no failure. Bookmarks and highlights are removed even when isDelDB
	 * is false, so only the book row is optional.
	 */
	public static boolean deleteBookData(final BookItem bookItem,
			boolean isDelDB) {
		if (null == bookItem)
			return false;
		long id = bookItem.mID;
		final String file = bookItem.mFile;

		if (isDelDB) {
			DBAdapter.getInstance().deleteBook(id);
		}

		DBAdapter.getInstance().deleteBookMarkByBookId(id);
		DBAdapter.getInstance().deleteHighLightByBookId(id);

		// For type 24 the book ID is repaired first because the directory to delete is keyed by
		// mBookID. Pending tasks are cancelled before that directory is removed.
		if (bookItem.mType == 24) {
			fixSerializedEpubBookId(bookItem);
			SerializedEpubHelper.cancelTasksForBook(bookItem.mBookID);
			FILE.deleteDirectorySafe(
					new File(PATH.getSerializedEpubBookDir(bookItem.mBookID)));
		} else {
			FILE.deleteFileSafe(file);
			// The chapter cache is cleared on the shared pool, so it may still exist when this
			// method returns.
			SharedThreadPool.execute3(new Runnable() {
				@Override
				public void run() {
					FILE.clearChapCache(bookItem.mBookID);
				}
			});
		}

		// The cache and cover paths are derived from the file path, while the chapter list path
		// comes from mBookID.
		FILE.deleteFileSafe(PATH.getBookCachePathNamePostfix(file));
		FILE.deleteFileSafe(PATH.getCoverPathName(file));
		FILE.deleteFileSafe(PATH.getChapListPathName_New(bookItem.mBookID));

		// The cartoon directory is removed on a new thread, and only when the download size
		// carries the complete flag.
		if (CartoonUtil.isCompleteFlag(bookItem.mDownTotalSize)) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					FILE.deleteDirectorySafe(
							new File(PATH.getCartoonDir(String.valueOf(bookItem.mBookID))));
				}
			}).start();
		}
		return true;
	}

	/**
	 * 从文件路径的上级目录名解析连载Epub的书籍ID
	 */
	public static void fixSerializedEpubBookId(BookItem item) {
		if (item.mType != 24) {
			return;
		}
        // Runs only when the ID is still 0 and the path lies under the serialized epub root. The
        // ID is the name of the file's parent directory: for a path ending in "/123/a.epub" it
        // parses 123. A non-numeric name, or a path without two separators, throws; the exception
        // is logged and mBookID stays 0.
        if (item.mBookID == 0
                && !StringUtil.isEmpty(item.mFile)
                && item.mFile.startsWith(PATH.getSerializedEpubRootDir())) {
            try {
                int lindex = item.mFile.lastIndexOf(File.separator);
                int ploindex = item.mFile.lastIndexOf(File.separator, lindex - 1);
                String bookId = item.mFile.substring(ploindex + 1, lindex);
                item.mBookID = Integer.parseInt(bookId);
            } catch (Exception e) {
                LOG.e(e);
            }
        }
    }

    public static Book_Property getBookProperty(String bookFile) {
        return LayoutCore.getFileBookProperty(bookFile);
    }

    /**
     * 打开书籍错误原因
     */
    public final int getOpenFailReason() {
        return openFailReason;
    }

    /**
     * Found by path means an existing book. Otherwise newBook is set, even if the record is then
     * found again through the book ID stored in the file.
     */
    public AbstractBook(String bookFile) {
        bookItem = DBAdapter.getInstance().queryBook(bookFile);
        // 确定书籍类型
        int type = BookFile.getTypeFromPath(bookFile);

        if (null == bookItem) {
            newBook = true;

            // 文件存在,重新导入
            Book_Property property = LayoutCore.getFileBookProperty(bookFile);

            // A record found by that ID is treated as the same book at a new path, so its path is
            // re-pointed, its type is reset and its source becomes 0.
            if (property != null && property.getBookId() > 0) {
                BookItem item = DBAdapter.getInstance().queryBookID(property.getBookId());
                if (item != null) {
                    bookItem = item;
                }
            }

            if (null == bookItem) {
                // 导入数据库
                bookItem = new BookItem(bookFile);
                // A new record gets source 4 and the shelf class currently selected, and its row
                // ID comes from the insert.
                bookItem.mType = getDefaultBookType();
                bookItem.mBookSrc = 4;
                bookItem.mClass = ConfigMgr.getInstance().getGeneralConfig().mBookShlefCurrClass;
                bookItem.mID = DBAdapter.getInstance().insertBook(bookItem);
			} else {
				// 重新标记路径
				if (TextUtils.isEmpty(bookItem.mFile)
						|| !bookItem.mFile.equals(bookFile)) {
					bookItem.setFileName(bookFile);
					bookItem.mType = getDefaultBookType();
					bookItem.mBookSrc = 0;
				}
			}

            // 类型为10或9时,书籍ID缺失则取文件属性中的ID
            if (type == 10 || type == 9) {
                // For types 10 and 9, the file's book ID fills mBookID only when the record has
                // none (<= 0).
                if (null != property) {
                    if (bookItem.mBookID <= 0) {
                        bookItem.mBookID = property.getBookId();
                    }
                }
            }
        }

        // For types 24 and 5 the resource fields are refreshed from the file on every
        // construction, including for existing records.
        if ((type == 24)||(type == 5)) {
            Book_Property property = LayoutCore.getFileBookProperty(bookFile);
            if (property != null) {
                bookItem.mResourceId = property.getBookMagazineId();
                bookItem.mResourceName = property.getBookMagazineName();
                bookItem.mResourceType = property.getZYBookType();
                fineBookNotFromEbk=property.isFineBookNotFromEbk;//是否为精校书
                if(layoutCore!=null){
                    layoutCore.setFineBook(fineBookNotFromEbk);
                }
            }
        }

        // The saved read position becomes the default start point that loadBook opens at.
        openBookPosition = bookItem.mReadPosition;
    }

	public boolean hasNextChapter() {
		return layoutCore.hasNextChap();
	}

	public boolean hasPrevChapter() {
		return layoutCore.hasPrevChap();
	}

	/**
	 * Each stored row becomes a highlight in the engine, with its type derived from the remark
	 * text. An exception stops the loop partway and is only logged. The cursor is closed either
	 * way.
	 */
	public void loadHighLights() {
		if (null == layoutCore) {
			return;
		}

		Cursor cursor = DBAdapter.getInstance()
				.queryHighLights(bookItem.mID);
		if (null == cursor) {
			return;
		}

        try {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(cursor.getColumnIndex("id"));
                String start = cursor.getString(cursor.getColumnIndex("positionstart"));
                String end = cursor.getString(cursor.getColumnIndex("positionend"));
                String remark = cursor.getString(cursor.getColumnIndex("remark"));

            int type = BookHighLight.getType(remark);
            layoutCore.addHighlightItem(id, type, start, end);
        }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            Util.close(cursor);
        }
    }

	/**
	 * 是否为竖排版
	 */
	public boolean isVerticalLayout() {
		// Layout type 2 forces vertical and 1 forces horizontal. Any other value, including the 0
		// returned when bookProperty is null, falls through to format support plus the user
		// setting.
		if (getLayoutType() == 2) {
			return true;
		} else if (getLayoutType() == 1) {
			return false;
		}

		return supportsVLayout() && ConfigMgr.getInstance().getReadConfig().mIsVLayout;
    }

    /**
     * 是否为精校书（非ebk来源）
     */
    public boolean isFineBook() {
        return fineBookNotFromEbk;
    }

    public final boolean isNewBook() {
        return newBook;
    }

    public final boolean isBookOpened() {
        return layoutCore != null && layoutCore.isBookOpened();
    }

    /**
     * 是否支持竖排版
     */
    public boolean supportsVLayout() {
        // Types 5 and 24 allow vertical layout only for books that are not fine books. Types 1, 2,
        // 8, 9, 10 and 25 always allow it, and every other type never does.
        switch (getDefaultBookType()) {
            case 1:
            case 2:
                return true;

            case 5:
            case 24:
                // 精校书不支持竖排版
                return !isFineBook();
            case 8:
            case 9:
            case 10:
            case 25:
                return true;
            default:
                return false;
        }
	}

	/** EPUB kinds: the OEB .epub (5) and the serialized epub (24). */
	public boolean isEpub() {
		return getDefaultBookType() == 5 || getDefaultBookType() == 24;
	}

	/** Online (10) and serialized (24) books are sold by chapter; every other book is free. */
	public boolean isFreeBook() {
		return bookItem.mType != 10 && bookItem.mType != 24;
	}

	/** A book from a whole file is complete; an online book goes on with new chapters. */
	public boolean isCompleted() {
		// Also true before initBookData, because a null bookProperty counts as completed.
		return bookProperty == null || !bookProperty.isOnline();
	}

	/** Re-reads the book record from the database. */
	public void reloadBookInfo() {
		// The current record is kept if the path no longer matches any row.
		BookItem item = DBAdapter.getInstance().queryBook(bookItem.mFile);
		if (item != null) {
			bookItem = item;
		}
	}

	/** Takes the book's name and author from the opened file into its record. */
	public void initBookData() {
		if (layoutCore == null) {
			return;
		}
		// Only the in-memory record is changed; nothing is written to the database here.
		bookProperty = layoutCore.getBookProperty();
		if (bookProperty != null) {
			bookItem.mAuthor = bookProperty.getBookAuthor();
			bookItem.mName = bookProperty.getBookName();
		}
	}

	public boolean isZYEpub() {
		return bookProperty != null && bookProperty.isZYEpub();
	}

	public boolean isZyEpubTrial() {
		return bookProperty != null && bookProperty.isZYEpubTrail();
	}

    public abstract void onTouchDown(float x, float y);

    public abstract void onTouchEvent(Object object, float x, float y);
    public abstract int getPictureCreaterType();
	public abstract boolean onLongPress(String url, float x, float y);
	public abstract boolean onPressAt(String url, float x, float y);

    public abstract boolean canTurnPage();

	public abstract boolean isLoading();

	public abstract boolean isPageLoaded();

	public abstract void release();

    public abstract ArrayList<ChapterItem> getChapters(boolean forceRefresh);

    /**
     * Delegates to the abstract getChapters, so subclasses control both the caching and the
     * refresh behaviour.
     */
    public ArrayList<ChapterItem> getChapterList(boolean forceRefresh) {
        return getChapters(forceRefresh);
    }

	/** 获取文档章节数量 */
	public abstract int getChapterCount();

	public abstract Positon locatePosition(String sposition);

	/** 打开后定位到阅读位置 */
	public boolean loadBook() {
		// prepareOpen runs first so subclasses can override where and how the open starts. The
		// result is false when no engine is set.
		prepareOpen();
		return layoutCore != null && layoutCore.openPosition(startPosition, startMode);
	}

	protected void prepareOpen() {
		startPosition = openBookPosition;
		startMode = openByOnlineRead;
	}

	/** 打开文档 */
	public int openBook() {
		// Needs layoutCore to be set; the engine's int result is returned as is.
		return layoutCore.openBook(bookItem.mFile, null);
		}

	public boolean gotoPage(int page) {
		// A negative page returns false without calling the engine.
		return page >= 0 && layoutCore.onGotoPage(page);
		}

	/**
	 * 页位置跳转
	 * 
	 * @param percent 0-1
	 */
	public boolean gotoPercent(float percent) {
		// The bounds are inclusive: 0 and 1 reach the engine, while 1.5 or -0.1 return false.
		return !(percent < 0)
				&& !(percent > 1)
				&& layoutCore.onGotoPercent(percent);
	}

	public boolean gotoPosition(String postion) {
		boolean isGotoed = false;
		// A null or blank position returns false and never reaches the engine.
		if (!StringUtil.isBlank(postion)) {
			isGotoed = layoutCore.onGotoPosition(postion);
		}
		return isGotoed;
	}

	/** 排版当前章节下一章 */
	public boolean nextChapter() {
		// Always returns true; the engine's outcome is not reported. The same holds for nextPage,
		// prevChapter and prevPage.
		layoutCore.onNextChap();
		return true;
	}

	/** 翻页 */
	public boolean nextPage(int width, int height) {
		layoutCore.onNextPage(width, height);
		return true;
	}

	/** 排版上一章节章节 */
	public boolean prevChapter() {
		layoutCore.onPrevChap();
		return true;
	}

	/** 上一页 */
	public boolean prevPage(int width, int height) {
		layoutCore.onPrevPage(width, height);
		return true;
	}

	public abstract boolean isLayoutDone();

	public abstract boolean addBookMark(BookMark bookMark);

    public abstract boolean removeBookMarks(ArrayList<BookMark> bookMarkList);

    public abstract void clearState();

    public void onClose() {
    };

    public void onPageChanged(int percent) {
    }

	/**
	 * 章节偏移信息
	 * 
	 * @param key      章节key
	 * @param idx      章节索引
	 */
	public abstract long getChapterOffset(String key, int idx);

	/** 是否有笔记 */
	public abstract boolean hasIdeas();

	/** 是否有媒体信息 */
	public abstract boolean hasMedia();

	/** 是否有书签 */
	public abstract boolean hasBookMarks();

	/**
	 * 获取当前书籍的编码
	 */
	public abstract String getCharset();

	/**
	 * 就绪状态：书籍排版后是就绪状态，可以做选择文字等操作。
	 */
	public abstract boolean isReady();

	public abstract int getDefaultBookType();

	public abstract StreamWriter getMediaStream();

	public abstract ArrayList<Annotation> getLocalIdeas();

	public abstract ArrayList<BookMark> getBookMarkList();

	public abstract ArrayList<BookHighLight> getBookHighLight();

	public abstract void addLocalIdea(Annotation idea);

	public abstract void updateIdea(Annotation note, String remark);

	public abstract void addHighLight(BookHighLight bl, int type);

	/** The remark is stored as updateIdea stores it. */
	public void updateRemark(Annotation note, String remark) {
		updateIdea(note, remark);
	}

	/** The note goes as addLocalIdea takes it away. */
	public void removeLocalIdea(Annotation idea) {
		addLocalIdea(idea);
	}

	public void clearLocalIdeas() {
		clearState();
	}

	/**
	 * Default 0 for formats that do not report these counts; subclasses may override it.
	 */
	public int getChapterPvs() {
		return 0;
	}

	public int getChapterVs() {
		return 0;
	}

	/** 打开后的加载：定位到阅读位置，成功才算打开 */
	public boolean supportsHighlight() {
		return loadBook();
	}

    public String getCurrReadPostion() {
        // Returns "" rather than null when no engine is set.
        return layoutCore == null ? "" : layoutCore.getPosition();
    }

    public int getCurrChapIndex() {
        // Returns 0 when no engine is set, which callers cannot tell apart from the first chapter.
        return layoutCore == null ? 0 : layoutCore.getChapIndexCur();
    }

    public String getChapterName(String position) {
        if (layoutCore == null) {
            return null;
        }

        return layoutCore.getChapterNameByPosition(position);
    }

    public abstract String getChapterContent(String chapterIndex);

    public String getOpenBookPosition() {
        return openBookPosition;
    }

    public void setCore(LayoutCore layoutCore) {
        this.layoutCore = layoutCore;
    }

    public void setLastGotoPosition(String lastGotoPosition) {
        this.lastGotoPosition = lastGotoPosition;
    }

    public String getLastGotoPosition() {
        return lastGotoPosition;
    }

    public void openIfClosed() {
        // Reopens only when an engine is attached and reports the book as closed; with no engine
        // it does nothing.
        if (layoutCore != null && !layoutCore.isBookOpened()) {
            openBook();
        }
    }

    public int getLayoutType() {
        // Yields 0 until bookProperty is loaded, which isVerticalLayout treats as "no forced
        // direction".
        return bookProperty == null ? 0 : bookProperty.getLayoutType();
    }

    public void setOpenBookPosition(String position) {
        openBookPosition = position;
    }

    public void setOpenByOnlineRead(boolean openByOnlineRead) {
        this.openByOnlineRead = openByOnlineRead;
    }

    public final BookItem getBookItem() {
        return bookItem;
    }

    /**
     * The LayoutCore is returned under its core type, so callers need a cast to use
     * engine-specific calls.
     */
    public core getCore() {
        return layoutCore;
    }

    /**
     * Held only weakly, so this book does not keep the idea manager alive; users of ideaManagerRef
     * must handle a cleared reference.
     */
    public void setIdeaManager(WeakReference<IdeaManager> ideaManagerRef) {
        this.ideaManagerRef = ideaManagerRef;
    }
}
