package com.torbedor.iReader.read.ui;

import android.content.Intent;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.JNI.UICore;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.JNIPositionContent;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.ui.SystemBarTintManager;
import com.torbedor.iReader.core.ebk3.ChapDownloadManager;
import com.torbedor.iReader.english.EnglishHighlightManager;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.online.ui.ActivityDictOnline;
import com.torbedor.iReader.plugin.PluginDict;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.read.Book.BaseBook;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Core.Class.TwoPointF;
import com.torbedor.iReader.read.HighLine.ViewHighLight;
import com.torbedor.iReader.tools.DiffShapeScreenUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.IWatched;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookBrowserPresenter;
import com.torbedor.iReader.ui.view.bookCityWindow.CommonWindow;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.WindowControl;
import com.torbedor.iReader.ui.window.WindowEnglishWord;
import com.torbedor.iReader.ui.window.WindowReadHighlight;
import com.torbedor.read.edu.R;
import java.util.Map;
import app.core.BookNotes;
import app.core.KeyRecord;
import app.core.StarDictWord;
import app.core.WordBean;

public class BookBrowserFragment extends BaseFragment<BookBrowserPresenter> implements GlobalObserver.EpubFontSwitchObserver, JNIEventCallback, JNITokenLoader, IWatched {
	private boolean autoPageTurnFlag;
	private boolean isHorizontal;
	public LayoutCore layoutCore;
	private ChapterItem mPayInfo;
	private HighLighter highLighter;
	private CommonWindow mCommonWindow;
	private IdeaManager ideaManager;
	private View.OnKeyListener keyListener;
	private PluginDict dictPlugin;
	public BookView bookView;
	private ViewHighLight viewHighLight;
	public boolean feeConfirmed;
	private Rect clipRect;
	private BookHighLight highLight;
	public BaseBook book;
	private String highLightKey;
	private BookNotes mainMenu;
	private boolean hasIdeaPanel;
	private SystemBarTintManager systemBarTintManager;//系统栏控制器
	private String bookId2;
	private GalleryManager mGallery;
	private String bookName2;
	private boolean isLocked2;
	private KeyRecord gestureHelper = new KeyRecord();
	private boolean isEnabled = true;
	private boolean isLoading = false;
	private String bookIdValue = "";
	private boolean isHighlightMode = false;
	private int currentPageIndex = 1;
	private int currentChapter = -1;
	private boolean isAnimating2 = false;
	private Runnable finishCallback = new Runnable() {
		@Override
		public void run() {
			UICore uiCore = layoutCore;
			if (uiCore == null)
				return;

			// The page is refreshed before the pending flag is cleared; with no core the flag
			// stays set.
			uiCore.onRefreshPage(true);
			isRefreshPending = false;
		}
	};

	//===================Listener
	public class FragmentKeyListener implements View.OnKeyListener {
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if (layoutCore == null)
				return false;

			// While a window is shown, volume keys are not passed to the core; returning false
			// lets the system handle them.
			if (getFragmentWindowControl(BookBrowserFragment.this) != null && getWindowControlAlt2(BookBrowserFragment.this).hasShowWindow()) {
				if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
					return false;
				}
			}
			// The Android event is translated into the core's own key code and action before
			// dispatch.
			int keycode = Util.getJNIKeyEventCode(event);
			int action = Util.getJNIKeyEventAction(event);

			return layoutCore.onKey(keycode, action);
		}
	}

	public class DownloadCancelListener implements APP.ProgressDialogListener {
		public void onCancel(Object mSession) {
			// The session must be the String passed when the dialog was opened; any other type
			// fails this cast.
			ChapDownloadManager.getInstance().cancelDownload((String) mSession);
			if (layoutCore != null) {
				layoutCore.onStopAutoScroll();
				layoutCore.notifyDownLoadChapFinish(false);
			}
		}
	}

	public class CancelListener implements APP.ProgressDialogListener {
		public void onCancel(Object session) {
			// Reports the open failure with code 2, then closes the hosting activity.
			applyOpenFail(BookBrowserFragment.this, 2);
			BookBrowserFragment.this.getActivity().finish();
		}
	}

	private void showEnglishWordWindow(TwoPointF point, WordBean wordBean, StarDictWord dictWord, int highlightType) {
		final int mScreen_width = bookView.getMeasuredWidth();
		final int mScreen_height = bookView.getMeasuredHeight();
		final int mHighlight_margin_Screen = Util.dipToPixel(getActivity().getApplicationContext(), 10);
		int contentH = Util.dipToPixel(getActivity().getApplicationContext(), 60);
		int aboveH = Util.dipToPixel(getActivity().getApplicationContext(), 5);
		float underH = Util.dipToPixel(getActivity().getApplicationContext(), 5);
		int halfContentH = contentH / 2;
		// Width is capped at 350dp; a narrower view uses its width minus the 10dp margin. At
		// density 3, a 1080px view gives 1050px and a 720px view gives 690px, before the padding
		// below is removed.
		int w = Util.dipToPixel(getActivity().getApplicationContext(), 350) > mScreen_width ? (mScreen_width - mHighlight_margin_Screen) : Util.dipToPixel(getActivity().getApplicationContext(), 350);
		w = w - 2 * DiffShapeScreenUtil.getPaddingArray()[0];
		int x = (int) underH;

		WindowEnglishWord wordWindow = new WindowEnglishWord(getActivity(), point, x, w, 0);
		wordWindow.noPaddingTop = true;
		wordWindow.enableFocus();
		wordWindow.setListenerWindowStatus(new ListenerWindowStatus() {
			@Override
			public void onClosed(int id) {
				if (id == wordWindow.getId()) {
					// A word marked as mastered removes every highlight item mapped to its wordId,
					// from the core and from the shared map.
					if (wordWindow.isWordMaster()) {
						if (wordBean != null && wordBean.wordId >= 0) {
							// drop the highlight items that belong to the mastered word
							for (Map.Entry<Integer, Integer> entry : EnglishHighlightManager.highlightWordIds.entrySet()) {
								if (entry.getValue().intValue() == wordBean.wordId) {
									Integer key = entry.getKey();
									layoutCore.deleteHighlightItem(key.intValue(), highlightType);
									EnglishHighlightManager.highlightWordIds.remove(key);
								}
							}
						}
					}
					// Any close of this window clears the selection picture and leaves highlight
					// mode.
					getHighLighter(BookBrowserFragment.this).clearPicture();
					layoutCore.exitHighlight();
				}
			}

			@Override
			public void onOpened(int id) {
			}
		});

		String word = wordBean.word;
		// If lowercasing fails, the error is logged and the word is used as it was.
		try {
			word = word.toLowerCase();
		} catch (Throwable e) {
			LOG.e(e);
		}
		// The dictionary engine is null when no dict plugin is loaded.
		wordWindow.setStarDict(word, wordBean, dictWord, dictPlugin != null ? dictPlugin.getDictEngine() : null);
		mControl.show(900000003, wordWindow);
		wordWindow.updateDictLayout(x, w, point, mScreen_width, mScreen_height, 0, aboveH);
		wordWindow.performTranslate();
	}

	public static void accessLockScreenOrientation(BookBrowserFragment fragment) {
		fragment.lockScreenOrientation();
	}

	public static void accessCopyHighlightContent(BookBrowserFragment fragment) {
		fragment.copyHighlightContent();
	}

	/**
	 * Returns the value it stored so callers can use it inline.
	 */
	public static boolean setLocked2(BookBrowserFragment fragment, boolean locked) {
		fragment.isLocked2 = locked;
		return locked;
	}

	public static WindowControl getFragmentWindowControl(BookBrowserFragment fragment) {
		return fragment.mControl;
	}

	public static void accessShowRelationDialog(BookBrowserFragment fragment) {
		fragment.showRelationDialog();
	}

	private void initHighlighter() {
		// Created once and reused; the bindings below are refreshed on every call, so layoutCore
		// and book must be set.
		if (highLighter == null)
			highLighter = new HighLighter(getHandler());

		highLighter.setIsVertical(autoPageTurnFlag);
		highLighter.setIdeaManager(ideaManager);
		highLighter.setCore(layoutCore);
		// The core draws through highLighter from here on.
		layoutCore.setCoreDrawCallback(highLighter);
		highLighter.setBookMarks(book.getBookMarkList());
	}

	private final void handleHighlightSelection(int key, int eventType, int touchIndex, Rect anchorRect) {
		if (layoutCore == null)
			return;

		// Event type 101 takes the English-highlight path; any other type opens the idea popup
		// anchored at anchorRect.
		if (eventType == 101) {
			if (highLighter != null) {
				JNIPositionContent highlightContent = EnglishHighlightManager.getHighlightContent(key);

				if (highlightContent != null) {
					TwoPointF point = new TwoPointF();

					RectF[] rects = layoutCore.getLineRectBewteen(highlightContent.posStart, highlightContent.posEnd);
					if (rects != null && rects.length > 0) {
						// The anchor runs from the top-left of the first line rect to the
						// bottom-right of the last.
						point.mPoint1 = new PointF(rects[0].left, rects[0].top);
						point.mPoint2 = new PointF(rects[rects.length - 1].right, rects[rects.length - 1].bottom);
					} else {
						// With no line rects and no clip rect there is nothing to anchor the
						// window to, so the selection is dropped.
						if (clipRect == null) {
							clearSelectedHighLight();
							return;
						}

						point.mPoint1 = new PointF(clipRect.left, clipRect.top);
						point.mPoint2 = new PointF(clipRect.right, clipRect.bottom);
					}
					// The key is the hash of posStart + posEnd, so the same range always maps to
					// the same item key.
					layoutCore.addHighlightItem((highlightContent.posStart + highlightContent.posEnd).hashCode(), 103, highlightContent.posStart, highlightContent.posEnd);
					showEnglishSentenceWindow(point, highlightContent);
					layoutCore.onRefreshPage(true);
				} else {
					clearSelectedHighLight();
				}
			}
		} else {
			showIdeaPopup(anchorRect, true, key, touchIndex, eventType);
		}
	}

	private final void showHighlightWindow(TwoPointF point, boolean clearUI, boolean translucent) {
		final int mScreen_width = bookView.getMeasuredWidth();
		final int mScreen_height = bookView.getMeasuredHeight();
		final int mHighlight_margin_Screen = Util.dipToPixel(getActivity().getApplicationContext(), 10);
		int contentH = Util.dipToPixel(getActivity().getApplicationContext(), 60);
		int aboveH = Util.dipToPixel(getActivity().getApplicationContext(), 5);
		float underH = Util.dipToPixel(getActivity().getApplicationContext(), 5);

		// Example: a selection top at y=400 with contentH of 180px gives 490.
		float underWindowH = point.mPoint1.y + contentH / 2;
		int w = Util.dipToPixel(getActivity().getApplicationContext(), 350) > mScreen_width ? (mScreen_width - mHighlight_margin_Screen) : Util.dipToPixel(getActivity().getApplicationContext(), 350);
		w = w - 2 * DiffShapeScreenUtil.getPaddingArray()[0];

		String bookName = "";
		String bookId = "";
		if (book != null && book.getBookItem() != null) {
			bookId = String.valueOf(book.getBookItem().mBookID);
			bookName = book.getBookItem().mName;
		}
		// The third argument is true only when the book has a positive book id.
		WindowReadHighlight mHighlightMenu = new WindowReadHighlight(getActivity().getApplicationContext(), point, book != null && book.getBookItem()!= null && book.getBookItem().mBookID > 0, bookId, bookName, (int) underH, (int) underWindowH, w, contentH, 0);
		mHighlightMenu.noPaddingTop = true;
		int paintColor;

		// An existing highlight always shows the eraser and keeps its own color.
		if (highLight != null) {
			mHighlightMenu.setShowRubber(true);
			paintColor = highLight.color;
		} else {
			// A fresh selection shows the eraser only if it overlaps a highlight under either
			// check; its color is the stored HighlightColor, or -36352 when unset.
			if (layoutCore.isHighlightOverlap(0) || layoutCore.isHighlightOverlap(1))
				mHighlightMenu.setShowRubber(true);
			paintColor = SPHelper.getInstance().getInt("HighlightColor", -36352);
		}

		mHighlightMenu.setPaintColor(paintColor);

		// clearUI decides both focus and whether closing the menu clears the selection.
		if (clearUI)
			mHighlightMenu.enableFocus();
		else
			mHighlightMenu.disableFocus();

		final int finalPaintColor = paintColor;
		mHighlightMenu.setListenerWindowStatus(new ListenerWindowStatus() {
			@Override
			public void onOpened(int id) {
			}

			@Override
			public void onClosed(int id) {
				if (id == mHighlightMenu.getId()) {
					// Detaching the click listener stops clicks from reaching this fragment after
					// close.
					mHighlightMenu.setListener(null);

					if (clearUI) {
						getHighLighter(BookBrowserFragment.this).clearPicture();
						layoutCore.exitHighlight();
					}

					if (getGuideView(BookBrowserFragment.this) != null && getGuideView(BookBrowserFragment.this).getGuideSN() == 9527) {
						getGuideView(BookBrowserFragment.this).dismissGuide();
					}
				}
			}
		});

		mHighlightMenu.setListener(new WindowReadHighlight.OnHighlightClickListener() {
			@Override
			public void onClick(int paintStyle) {
				// Styles 1 to 4 pass fixed color values to updatePageIndex; style 11 passes the
				// color the menu opened with.
				switch (paintStyle) {
					case 0:
						writeHighlightNote(BookBrowserFragment.this);
						break;
					case 1:
						updatePageIndex(BookBrowserFragment.this, -36352);
						break;
					case 2:
						updatePageIndex(BookBrowserFragment.this, -11093194);
						break;
					case 3:
						updatePageIndex(BookBrowserFragment.this, -12408335);
						break;
					case 4:
						updatePageIndex(BookBrowserFragment.this, -6004769);
						break;
					case 5:
						shareHighlight(BookBrowserFragment.this);
						break;
					case 6:
						handleHighlightAi(BookBrowserFragment.this);
						break;
					case 7:
						accessCopyHighlightContent(BookBrowserFragment.this);
						break;
					case 8:
						accessShowErrorReportDialog(BookBrowserFragment.this);
						break;
					case 9:
						String openText = "";
						String remark = "";
						int key = -1;
						// An existing highlight supplies its summary, idea id and remark; a fresh
						// selection supplies only its text, with key -1.
						if (getHighLight(BookBrowserFragment.this) != null) {
							openText = getHighLight(BookBrowserFragment.this).summary;
							key = getHighLight(BookBrowserFragment.this).mIdea.ideaId;
							remark = getHighLight(BookBrowserFragment.this).remark;
						} else {
							openText = layoutCore.getHighlightContent(-1, 0);
						}

						if (ConfigMgr.getInstance().getReadConfig().mLanguage) {
							openText = core.convertStrFanJian(openText, 1);
						}
						openPosition(BookBrowserFragment.this, openText, remark, key);
						break;
					case 10:
						int mInstallDictStatus = WindowReadHighlight.mInstallDictStatus;
						// Status 2 or 3 shows the update dialog and status 1 refreshes page state;
						// the catalog refresh and stored version update run for every status.
						if (mInstallDictStatus == 3 || mInstallDictStatus == 2) {
							showPluginUpdateDialog();
						} else if (mInstallDictStatus == 1) {
							refreshPageState(BookBrowserFragment.this);
						}
						refreshCatalogView(BookBrowserFragment.this);

						double currentdictPluginVersion = PluginUtil.getPluginNewestVersion("plugin_dict2");
						// The plugin version is stored as a float, narrowed from the double.
						SPHelperTemp.getInstance().seFloat("plugin_dict2_version", (float) currentdictPluginVersion);
						break;
					case 11:
						setFragmentLayout(BookBrowserFragment.this, finalPaintColor, false);
						break;
					default:
				}
			}
		});
		final boolean isChinese;
		String sentence = null;

		if (highLight != null) {
			sentence = highLight.summary;
		} else {
			sentence = layoutCore.getHighlightContent(-1, 0);
		}

		final String text = sentence;
		mHighlightMenu.setDictListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Views without a tag are ignored; a non-numeric tag makes parseInt throw.
				if (v.getTag() == null) {
					return;
				}

				// A null selection is searched as an empty string.
				String txt = text != null ? text : "";
				Intent intent = new Intent(getActivity(), ActivityDictOnline.class);
				int tag = Integer.parseInt(v.getTag().toString());
				// Tag 5 uses the plugin search URL when the plugin has an engine, otherwise the
				// same search as tag 3; other tags start the activity with no url extra.
				if (tag == 5) {
					if (getPlugin(BookBrowserFragment.this) != null && getPlugin(BookBrowserFragment.this).getDictEngine() != null) {
						String url = PluginDict.getSearchUrl(txt);
						intent.putExtra("url", url);
					} else {
						String baiduKey = String.format("https://wapbaike.baidu.com/search/word?word=%s&pic=1&enc=utf8", Uri.encode(txt.trim()));
						intent.putExtra("url", baiduKey);
					}

				} else if (tag == 4) {
					String c = "https://wap.iciba.com/cword/" + Uri.encode(txt.trim());
					intent.putExtra("url", c);
				} else if (tag == 3) {
					String baiduKey = String.format("https://wapbaike.baidu.com/search/word?word=%s&pic=1&enc=utf8", Uri.encode(txt.trim()));
					intent.putExtra("url", baiduKey);
				}


				startActivity(intent);
				Util.overridePendingTransition(getActivity(), R.anim.options_panel_enter, 0);
			}
		});


		// The menu is shown before its dictionary text and layout params are set.
		mControl.show(900000003, mHighlightMenu);

		// This check runs on the text before lowercasing.
		isChinese = layoutCore != null && sentence != null && layoutCore.isStringParticiple(sentence);

		// A failed lowercase is ignored and the original text is kept.
		try {
			if (sentence != null) {
				sentence = sentence.toLowerCase();
			}
		} catch (Throwable e) {
		}

		// With a dict engine the last argument is the inverse of dictionarySwitch, which defaults
		// to true; without one it is always false.
		if (hasDictEngine()) {
			boolean isDictOpen = SPHelperTemp.getInstance().getBoolean("dictionarySwitch", true);
			mHighlightMenu.setDictText(sentence, dictPlugin != null ? dictPlugin.getDictEngine() : null, isChinese, !isDictOpen);
		} else {
			mHighlightMenu.setDictText(sentence, dictPlugin != null ? dictPlugin.getDictEngine() : null, isChinese, false);
		}

		mHighlightMenu.setParams((int) underH, (int) underWindowH, w, contentH, point, mScreen_width, mScreen_height, 0, aboveH, mHighlight_margin_Screen);

	}

	public static void accessUpdateReadState(BookBrowserFragment fragment) {
		fragment.updateReadState();
	}

	public static void accessShowErrorReportDialog(BookBrowserFragment fragment) {
		fragment.showErrorReportDialog();
	}

	public static CommonWindow getCommonWindow(BookBrowserFragment fragment) {
		return fragment.mCommonWindow;
	}

	public static WindowControl getWindowControlAlt2(BookBrowserFragment fragment) {
		return fragment.mControl;
	}

	public static void accessStartTtsPlugin(BookBrowserFragment fragment) {
		fragment.startTtsPlugin();
	}

	/**
	 * 初始化按键事件
	 */
	private void initKeyListener() {
		keyListener = new BookBrowserFragment.FragmentKeyListener();
	}

	/**
	 * 显示hover高亮
	 */
	private final void initViewHighLight() {
		// Any selected highlight is forgotten before the overlay is built.
		highLight = null;
		viewHighLight = new ViewHighLight(getActivity().getApplicationContext(), getHandler(), highLighter, layoutCore, true, bookView.getMeasuredWidth(), bookView.getMeasuredHeight());

		// The overlay fills bookView's parent; if bookView has no parent it is created but never
		// attached.
		ViewGroup vv = (ViewGroup) bookView.getParent();

		WindowManager.LayoutParams lpr = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		if (vv != null) {
			vv.addView(viewHighLight, lpr);
			viewHighLight.invalidate();
		}
	}

}
