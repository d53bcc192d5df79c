package com.torbedor.iReader.ui.view.widget.editor;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Layout;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.ReplacementSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.editor.bean.BookInsertInfo;
import com.torbedor.iReader.ui.view.widget.editor.bean.ParserResultInfo;
import com.torbedor.iReader.ui.view.widget.editor.emot.EmotImgSpan;
import com.torbedor.iReader.ui.view.widget.editor.extItem.BookSpan;
import com.torbedor.iReader.ui.view.widget.editor.extItem.CloseableSpan;
import com.torbedor.iReader.ui.view.widget.editor.extItem.EditorImageSpan;
import com.torbedor.iReader.ui.view.widget.editor.parser.SpannedHtmlParser;

import app.core.EmotSpan;
import app.core.StringUtil;

/**
 * Lint's AppCompat warning is suppressed because the class extends the platform EditText directly.
 */
@SuppressLint("AppCompatCustomView")
public class ZyEditText extends EditText
{
    /**
     * Upper limits reported to UiUpdateListener; the limit counts as reached once the span count
     * is greater than or equal to the value.
     */
    public static final int MAX_INSERT_IMG = 9;
    public static final int MAX_INSERT_BOOK = 3;

    /**
     * Distinct bits inside styleState, so bold and red can be pending at the same time (styleState
     * 3 means both).
     */
    private static final int BOLD_FLAG = 1;
    private static final int RED_FLAG = 2;

    /**
     * Style bits that the next typed text receives in applyStyleSpans; setStyle* sets them,
     * clearStyle* clears them, and updateStyleState recomputes them from the spans at the
     * selection.
     */
    private int styleState;

    /**
     * One-character text that a BookSpan or EditorImageSpan covers; shouldDeleteSpan treats a
     * one-character closeable span as complete.
     */
    private static final String PLACEHOLDER_TEXT = "a";

    /**
     * Created lazily by getBookImgCallback and shared by every CloseableSpan in the buffer.
     */
    private CloseableSpan.Callback bookImgCallback;

    private static final int EMPTY_SPACE = Util.dipToPixel2(2);// 用2dp的宽度做宽度
    /**
     * Read once when the class loads, from the application context; onTouchEvent compares squared
     * distances against its square.
     */
    private static final int TOUCH_SLOP = ViewConfiguration.get(APP.getAppContext()).getScaledTouchSlop();

    private LongClickListener longClickListener;
    private ZyTextWatcher zyTextWatcher;
    private UiUpdateListener uiUpdateListener;

    /**
     * When true, newlines are dropped from typed input, from the enter editor action and from
     * pasted text; initListeners resets it to false.
     */
    private boolean enterKeyDisabled;

    /**
     * Draft key set by setTextFromCache; saveCache and deleteCache do nothing while it is empty,
     * and deleteCache nulls it.
     */
    private String cacheKey;
    /**
     * View coordinates of the last ACTION_DOWN, used to measure drag distance on ACTION_MOVE.
     */
    private int[] lastDownPoint = new int[2];
    /**
     * Set once a gesture moves past the touch slop; it suppresses the long-click listener and
     * makes ACTION_UP be consumed here.
     */
    private boolean touchMoved = false;
    /**
     * Whether the last ACTION_DOWN landed on a span's close area, so the rest of the gesture goes
     * to the span.
     */
    private boolean spanTouched = false;
    /**
     * Extra draft data restored by setTextFromCache and written back into the draft by saveCache.
     */
    public String mDraftExt;

    /**
     * Reused by delEmot to feed a synthetic backspace press and release through the view's own key
     * handling.
     */
    private KeyEvent delKeyDown = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
    private KeyEvent delKeyUp = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL);

    /**
     * Every constructor calls initListeners, so internalWatcher and the editor-action and
     * long-click listeners are always installed.
     */
    public ZyEditText(Context context)
    {
        super(context);
        initListeners();
    }

    public ZyEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initListeners();
    }

    public ZyEditText(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initListeners();
    }

    /**
     * The four-argument super constructor exists only from API 21, hence the TargetApi annotation.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ZyEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        initListeners();
    }
    /**
     * Runs the editor's own handling first and then forwards to the external watcher. Edits made
     * inside handleTextChange re-enter this watcher as separate change events.
     */
    private TextWatcher internalWatcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
            // Runs while the old text is still in the buffer, so the spans about to be deleted can
            // still be found.
            ZyEditText.this.handleBeforeTextChange(s, start, count, after);

            if (ZyEditText.this.getTextWatcher() != null)
                ZyEditText.this.getTextWatcher().beforeTextChanged(s, start, count, after);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            // The buffer may be changed further here (styles, deletions, an inserted newline)
            // before the external watcher sees this event.
            ZyEditText.this.handleTextChange(s, start, before, count);

            if (ZyEditText.this.getTextWatcher() != null)
                ZyEditText.this.getTextWatcher().onTextChanged(s, start, before, count);
        }

        @Override
        public void afterTextChanged(Editable s)
        {
            // afterTextChanged needs no internal work; the span inserters call it again themselves
            // once their span is attached.
            if (ZyEditText.this.getTextWatcher() != null)
                ZyEditText.this.getTextWatcher().afterTextChanged(s);
        }
    };

    /**
     * count > after means characters are being removed; only then are image uploads inside the
     * range cancelled.
     */
    private void handleBeforeTextChange(CharSequence s, int start, int count, int after)
    {
        notifyImgSpanChanged(s, start, count, after);
    }

    private void handleTextChange(CharSequence s, int start, int before, int count)
    {
        onTextChangedInternal(s, start, before, count);
    }

    /**
     * Steps run in a fixed order: styles on the new text, count notifications, newline stripping,
     * removal of a broken span, forced line break before a span. Example: a backspace reaches here
     * as before=1, count=0.
     */
    private void onTextChangedInternal(CharSequence s, int start, int before, int count)
    {
        // 设置字体属性
        applyStyleSpans(s, start, before, count);

        // 删除后才做下面的事情
        if (count < before)
        {
            // Only net deletions can lower the book and image counts, so the listener is told only
            // then.
            notifyBookCountChanged();
            notifyImgCountChanged();
        }

        // 如果禁止换行,则自动删除换行符
        if (enterKeyDisabled && count == 1 && before == 0 && s != null)
        {
            // Handles a single typed newline; a multi-line paste is stripped in pasteText instead.
            // The delete below re-enters the watcher as a one-character deletion.
            if ("\n".equals(s.toString().subSequence(start, start + 1)))
            {
                getEditableText().delete(start, start + 1);
            }
        }

        // 删除表情还是删除span
        if ((before - count) == 1)
        {// 只删除了1个字符
            // One character was removed at start, so a span now ending at start has just lost its
            // last character. Example: an emoticon span over 8 source chars shrinks to 7,
            // shouldDeleteSpan sees 7 < 8, and the remaining 7 chars are deleted so no partial
            // markup stays.
            ReplacementSpan span = findReplacementSpanEndingAt(start);
            if (span != null)
            {
                int spanEnd = getEditableText().getSpanEnd(span);
                if (start == spanEnd)
                {
                    int spanStart = getEditableText().getSpanStart(span);
                    if (shouldDeleteSpan(span, spanStart, spanEnd))
                        getEditableText().delete(spanStart, spanEnd);
                }
            }
        }

        // 如果插入内容后面紧跟着span,则插入后需要强制换行
        if (count > 0)
        {
            // Inserted text now ends at start + count; if a closeable span begins there, a newline
            // is inserted so the span starts its own line. Example: typing "x" at 5 before a book
            // span pushes the span to 6, the newline goes in at 6, the span moves to 7, and the
            // cursor stays at 6.
            int spanEndPostion = start + count;
            // 插入的是单个换行符时不再强制换行
            if (s.toString().length() >= spanEndPostion && //长度问题
                !(count == 1 && "\n".equals(s.toString().subSequence(start, start + 1))) && 
                hasSpanStartingAt(spanEndPostion))
            {
                // This insertion re-enters the watcher with a single newline, which the condition
                // above excludes, so it cannot loop.
                getEditableText().insert(spanEndPostion, "\n");
                setSelection(spanEndPostion);
            }
        }
    }

    /**
     * Resets enterKeyDisabled, so disableKeyEventEnter must be called after construction to take
     * effect.
     */
    private void initListeners()
    {
        enterKeyDisabled = false;
        addTextChangedListener(internalWatcher);
        setOnEditorActionListener(new OnEditorActionListener()
        {
            /**
             * 如果禁止换行,需要拦截键盘的换行键
             */
            @Override
            public boolean onEditorAction(TextView tv, int keyCode, KeyEvent event)
            {
                // Consuming the enter editor action stops the IME's newline while newlines are
                // disabled; any other action is left to the default handling.
                if (enterKeyDisabled && event != null)
                {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                    {
                        // 不进行后续处理
                        return true;
                    }
                }
                return false;
            }
        });
        setOnLongClickListener(new OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                // The external listener's return value is ignored. Returning touchMoved consumes
                // the long click after a drag, so default long-press handling starts only for a
                // still press.
                if (!touchMoved && longClickListener != null)
                {
                    longClickListener.onLongClick(v);
                }
                return ZyEditText.this.touchMoved;
            }
        });
    }

    /**
     * Only insertions (count > before) get styles; a deletion that empties a range only removes
     * the zero-length spans left behind.
     */
    private void applyStyleSpans(CharSequence s, int start, int before, int count)
    {
        if (count > before)// 仅仅处理输入的时候
        {
            Editable editable = getEditableText();
            // Spans overlapping the inserted range; with an inclusive end, a span ending at the
            // cursor has already grown over the new text.
            StyleSpan[] styleSpans = editable.getSpans(start, start + count, StyleSpan.class);
            if ((styleState & BOLD_FLAG) > 0)//当前选中需要粗体
            {
                // 已有粗体样式时不再重复添加
                boolean canSetStyle = true;
                // Adding a second bold span over text that an existing bold span already covers
                // would only stack duplicates.
                if (styleSpans != null && styleSpans.length > 0)
                {
                    for (StyleSpan span : styleSpans)
                    {
                        if (span.getStyle() == Typeface.BOLD)
                        {
                            canSetStyle = false;
                            break;
                        }
                    }
                }
                // Exclusive start and inclusive end make the span grow as typing continues at its
                // end, but not when text is inserted at its start.
                if (canSetStyle)
                    getEditableText().setSpan(new StyleSpan(Typeface.BOLD), start, start + count, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            }
            else
            {
                // With bold off, a bold span that grew over the new text is cut back to end at
                // start. Example: bold [0,2), typing "c" at 2 grows it to [0,3), and it is reset
                // to [0,2).
                if (styleSpans != null && styleSpans.length > 0)
                {
                    // 粗体样式截止到插入位置
                    for (StyleSpan span : styleSpans)
                    {
                        if (span.getStyle() == Typeface.BOLD)
                        {// 找到粗体字符
                            int styleStart = getEditableText().getSpanStart(span);
                            // A bold span starting at or after start is left as it is; only the
                            // first bold span found is examined.
                            if (styleStart < start)
                            {
                                getEditableText().removeSpan(span);
                                getEditableText().setSpan(span, styleStart, start, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                            }
                            break;// 只处理第一个粗体样式
                        }
                    }
                }
            }

            // Red works like bold, but any ForegroundColorSpan counts, whatever its colour, and
            // only the first one found is considered.
            ForegroundColorSpan[] colorSpans = getEditableText().getSpans(start, start + count, ForegroundColorSpan.class);
            if ((styleState & RED_FLAG) > 0)
            {//当前选中需要红色
                boolean canSetStyle = colorSpans == null || colorSpans.length == 0;
                if (canSetStyle)
                    getEditableText().setSpan(new ForegroundColorSpan(Color.RED), start, start + count, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            }
            else
            {
                if (colorSpans != null && colorSpans.length > 0)
                {
                    int colorStart = getEditableText().getSpanStart(colorSpans[0]);
                    if (colorStart < start)
                    {// 仅对左端做处理
                        getEditableText().removeSpan(colorSpans[0]);
                        getEditableText().setSpan(colorSpans[0], colorStart, start, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    }
                }
            }
        }
        else
        // 当删除光了一个样式的文字时, removeSpan
        if (count == 0)
        {
            // A deletion that removes all text under a style leaves an empty span at start; it is
            // removed so later typing there does not pick it up.
            CharacterStyle[] spans = getEditableText().getSpans(start, start, CharacterStyle.class);
            if (spans != null && spans.length > 0)
            {
                for (CharacterStyle span : spans)
                {
                    int spanStart = getEditableText().getSpanStart(span);
                    int spanEnd = getEditableText().getSpanEnd(span);
                    if (spanStart == start && spanEnd == start)
                    {
                        getEditableText().removeSpan(span);
                    }
                }
            }
        }
    }

    /**
     * 检查点击位置是否命中span的操作区域
     */
    private boolean hitTestSpan(int x, int y, boolean isUP)
    {
        // Maps view coordinates to a text offset and asks the last CloseableSpan at that offset to
        // hit-test. On touch-down it checks the close area; on touch-up it performs the click. Any
        // layout or index exception is logged and reported as no hit.
        try
        {
            if (getLayout() == null)
                return false;

            Editable buffer = getEditableText();
            if (buffer == null || buffer.length() == 0)
                return false;

            // Turns view coordinates into layout coordinates by removing padding and adding
            // scroll, so the layout queries below get the right line and offset.
            x -= getTotalPaddingLeft();
            y -= getTotalPaddingTop();

            x += getScrollX();
            y += getScrollY();

            int line = getLayout().getLineForVertical(y);
            if (line < 0 || line >= getLayout().getLineCount())
            {
                return false;
            }
            // Offset nearest to x on the line; an offset equal to the buffer length is allowed,
            // which matters at the end of the text.
            int off = getLayout().getOffsetForHorizontal(line, x);
            if (off < 0 || off > buffer.length())
            {
                return false;
            }

            CloseableSpan[] link = buffer.getSpans(off, off, CloseableSpan.class);
            if (link != null && link.length > 0)
            {
                boolean hitArea = false;
                if (isUP)
                {
                    // The span receives the layout-adjusted x and y, not raw view coordinates.
                    hitArea = link[link.length - 1].handleClick(x, y);
                }
                else
                {
                    hitArea = link[link.length - 1].hitCloseArea(x, y);
                }
                return hitArea;
            }

            return false;
        }
        catch (IndexOutOfBoundsException ex)
        {
            LOG.e(ex);
        }
        catch (Exception e)
        {
            LOG.e(e);
        }
        return false;
    }

    /**
     * Lazily builds the single callback shared by all closeable spans; refreshSpanCallbacks and
     * the insert methods attach it.
     */
    private CloseableSpan.Callback getBookImgCallback()
    {
        if (bookImgCallback == null)
        {
            bookImgCallback = new CloseableSpan.Callback()
            {
                @Override
                public void onSelectionChanged(CloseableSpan imgspan)
                {
                    // 清除可能存在的阴影
                    clearShadowLayer();
                }

                // The close button deletes the span's whole text range. The cursor is restored in
                // a posted runnable so it is applied after the current event finishes.
                @Override
                public void onCloseClick(CloseableSpan imgspan)
                {
                    final int selection;
                    // Start and end are read before deletion, because the span is detached once
                    // its text is gone.
                    int start = getEditableText().getSpanStart(imgspan);
                    int end = getEditableText().getSpanEnd(imgspan);
                    getEditableText().delete(start, end);
                    // 清除可能存在的阴影
                    clearShadowLayer();
                    // 等当前消息处理完后再设置光标
                    selection = getSelectionStart();
                    post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            ZyEditText.this.setSelection(selection);
                        }
                    });
                }
            };
        }

        return bookImgCallback;
    }

    /**
     * Returns the text of the last item of the primary clip, or null when the clipboard is empty,
     * the item has no text, or any Throwable occurs.
     */
    private CharSequence getClipTxt()
    {
        try
        {
            ClipData clipData = ((ClipboardManager)getContext().getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
            if (clipData != null && clipData.getItemCount() > 0)
            {
                return clipData.getItemAt(clipData.getItemCount() - 1).getText();
            }
        }
        catch (Throwable e)
        {
            LOG.e(e);
        }
        return null;
    }

    /**
     * 不是返回当前公式的长度,是返回文章格式化后的字数
     */
    public static int getLength(Spanned s)
    {
        // Counts length the way formatted content is counted: each CloseableSpan counts 0, and
        // every other ReplacementSpan counts from its start up to the first "_" after it, plus 2.
        // Example: 15 chars, a book span of 1, an emoticon [3,13) with "_" at 7 gives 15 - (1 + 10
        // - 6) = 10.
        if (s == null)
        {
            return 0;
        }

        int orgLen = s.length();
        int deltaLen = 0;
        ReplacementSpan[] spans = s.getSpans(0, orgLen, ReplacementSpan.class);

        if (spans != null && spans.length > 0)
        {
            String str = s.toString();// 仅做一次格式化转换,保留此优化

            for (ReplacementSpan span : spans)
            {
                int spanStart = s.getSpanStart(span);
                int spanEnd = s.getSpanEnd(span);

                if (span instanceof CloseableSpan)// 不统计
                {
                    deltaLen += (spanEnd - spanStart);
                }
                else
                {
                    // 有别的格式
                    deltaLen += (spanEnd - spanStart);
                    // 从格式中找保存的文字长度
                    deltaLen -= (str.indexOf("_", spanStart) - spanStart + 2);
                }
            }
        }

        // A null input yields 0, and text without replacement spans counts as its raw length.
        return orgLen - deltaLen;
    }

    /**
     * Searches the spans returned by getSpans from the last one backwards and returns the first
     * whose end equals end, or null if none does.
     */
    private ReplacementSpan findReplacementSpanEndingAt(int end)
    {
        // 查找结束位置正好在end处的最后一个span
        ReplacementSpan[] spans = getEditableText().getSpans(0, end, ReplacementSpan.class);

        if (spans != null && spans.length > 0)
        {
            int i = 0;
            for (i = spans.length - 1; i >= 0; i--)
            {
                int spanEnd = getEditableText().getSpanEnd(spans[i]);
                if (spanEnd == end)
                {
                    break;
                }
            }
            if (i >= 0)
                return spans[i];
        }
        return null;
    }

    /**
     * Copies the selected formatted content as plain text. Emoticons become their simple text
     * format; book and image placeholders are dropped. For a cut, the original range is then
     * deleted.
     */
    private void cutOrCopyText(boolean isLongClickCopy)
    {
        // 需要传入剪贴板的字符串
        // 剪切时,还需要对文字进行删除,从start到end
        int text_select_start = 0;
        // Without focus the whole text is used. With focus the selection is ordered and clamped to
        // at least 0, since a selection can run backwards.
        int text_select_end = length();

        if (isFocused())
        {
            final int sStart = getSelectionStart();
            final int sEnd = getSelectionEnd();

            text_select_start = Math.max(0, Math.min(sStart, sEnd));
            text_select_end = Math.max(0, Math.max(sStart, sEnd));
        }

        // Working on a detached copy keeps the edits below out of the visible buffer and out of
        // internalWatcher; the cast requires the buffer's subSequence to return an Editable.
        Editable targetEditor = (Editable)getEditableText().subSequence(text_select_start, text_select_end);

        // 截取到选中部分后,去查找span,不然查找出问题

        ReplacementSpan[] spans = targetEditor.getSpans(0, targetEditor.length(), ReplacementSpan.class);
        if (spans != null && spans.length > 0)
        {
            // 从末尾往开头遍历,这样在替换过程中,不会因为数据量变更,使start和end变得没有意义
            for (int i = spans.length - 1; i >= 0; i--)
            {
                int spanStart = targetEditor.getSpanStart(spans[i]);
                int spanEnd = targetEditor.getSpanEnd(spans[i]);

                // For an emoticon, the simple format is inserted right after the span and then the
                // span's own text is deleted. Example: "hi" plus an emoticon at [2,10) becomes
                // "hi" followed by its simple format.
                if (spans[i] instanceof EmotImgSpan || spans[i] instanceof EmotSpan)
                {// 表情的替换,需要往里面插入数据
                    String content = ZyEditorHelper.getEmotSimpleFormat(targetEditor.toString().substring(spanStart, spanEnd));
                    targetEditor.insert(spanEnd, content);
                }
                // For every other ReplacementSpan, such as a book or image, only the deletion
                // runs, so its placeholder is left out of the clip.
                targetEditor.delete(spanStart, spanEnd);
            }
        }

        String tempTxt = targetEditor.toString();

        setClipTxt(tempTxt);

        // 自动让光标落在选择部分的最后
        setSelection(text_select_end);

        // Copy keeps the text; cut deletes the same range from the real buffer, which goes through
        // internalWatcher like any other deletion.
        if (!isLongClickCopy)// 不是复制
        {
            getEditableText().delete(text_select_start, text_select_end);
        }
    }

    public static boolean isEnterKeyDisabled(ZyEditText editText)
    {
        return editText.enterKeyDisabled;
    }

    private void onSpanInserted(int spanStart)
    {
    }

    /**
     * Pastes clipboard content as plain text over the selection, or over the whole text when
     * unfocused, so spans from the clip are lost.
     */
    private void pasteText()
    {
        int text_select_start = 0;
        int text_select_end = length();

        if (isFocused())
        {
            final int sStart = getSelectionStart();
            final int sEnd = getSelectionEnd();

            text_select_start = Math.max(0, Math.min(sStart, sEnd));
            text_select_end = Math.max(0, Math.max(sStart, sEnd));
        }

        // The cursor moves to the end of the range even when the clipboard turns out to be empty.
        setSelection(text_select_end);

        CharSequence inputText = getClipTxt();

        if (inputText == null)
        {
            return;
        }

        String txt = inputText.toString();

        if (this.enterKeyDisabled)
        {
            // Strips every newline from the pasted text, because the newline check in
            // onTextChangedInternal only catches a single typed character.
            txt = txt.replaceAll("\n", "");
        }

        // The replacement passes through the input filters and internalWatcher, so length limits
        // and pending styles apply to pasted text.
        getEditableText().replace(text_select_start, text_select_end, txt);
    }

    private void notifyImgSpanChanged(CharSequence s, int start, int count, int after)
    {
        if (count > after)
        {// 仅在删除时通知被删除的图片
            // Every image span in the range about to be removed gets cancelUpload before its text
            // disappears.
            EditorImageSpan[] spans = getEditableText().getSpans(start, start + count, EditorImageSpan.class);

            if (spans != null && spans.length > 0)
            {
                for (EditorImageSpan span : spans)
                {
                    span.cancelUpload();
                }
            }
        }
    }

    /**
     * True only when a CloseableSpan starts exactly at the given position; at or past the end of
     * the buffer there is nothing to find.
     */
    private boolean hasSpanStartingAt(int spanEnd)
    {
        // spanEnd的位置,就是需要查找span的起始位置
        int bufferLength = getEditableText().length();
        if (spanEnd < bufferLength)
        {
            CloseableSpan[] spanCollection = getEditableText().getSpans(spanEnd, bufferLength, CloseableSpan.class);
            for (CloseableSpan span : spanCollection)
            {
                if (getEditableText().getSpanStart(span) == spanEnd)
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A zero radius removes any text shadow, and resetting it makes the view redraw.
     */
    private void clearShadowLayer()
    {
        // 清除可能存在的阴影
        setShadowLayer(0.0f, 0.0f, 0.0f, 0);
    }

    /**
     * Decides bold from the first bold span found. A collapsed cursor counts as bold only strictly
     * after the span start and up to its end. Example: bold [2,5) gives false at 2 and true at 5,
     * matching the inclusive end. A range must lie fully inside the span.
     */
    private boolean isSelectionBold()
    {
        int cursorStart = getSelectionStart();
        int cursorEnd = getSelectionEnd();
        if (cursorStart > cursorEnd)
        {
            return false;
        }

        StyleSpan[] suspectedSpans = getEditableText().getSpans(cursorStart, cursorEnd, StyleSpan.class);
        if (suspectedSpans != null && suspectedSpans.length > 0)
        {
            for (StyleSpan span : suspectedSpans)
            {
                if (span.getStyle() == Typeface.BOLD)
                {// 找到粗体字符
                    int styleStart = getEditableText().getSpanStart(span);
                    int styleEnd = getEditableText().getSpanEnd(span);

                    if (cursorStart == cursorEnd)
                    {
                        // 点选时,需要判断光标是否被样式包围,而不仅仅处于样式的开始位置
                        return styleStart < cursorStart && styleEnd >= cursorEnd;

                    }
                    else
                    {
                        // 滑动选取时,选区需完全处于样式范围内
                        return (styleStart <= cursorStart) && (styleEnd >= cursorEnd);
                    }

                }
            }
        }

        return false;
    }

    /**
     * Same rule as isSelectionBold, applied to the first ForegroundColorSpan of any colour found
     * at the selection.
     */
    private boolean isSelectionRed()
    {
        int cursorStart = getSelectionStart();
        int cursorEnd = getSelectionEnd();
        if (cursorStart > cursorEnd)
        {
            return false;
        }

        ForegroundColorSpan[] suspectedSpans = getEditableText().getSpans(cursorStart, cursorEnd, ForegroundColorSpan.class);
        if (suspectedSpans != null && suspectedSpans.length > 0)
        {
            int styleStart = getEditableText().getSpanStart(suspectedSpans[0]);
            int styleEnd = getEditableText().getSpanEnd(suspectedSpans[0]);

            if (cursorStart == cursorEnd)
            {
                return styleStart < cursorStart && styleEnd >= cursorEnd;
            }
            else
            {
                return (styleStart <= cursorStart) && (styleEnd >= cursorEnd);
            }
        }

        return false;
    }

    /**
     * True when a span's range is shorter than its full source, meaning part of it has been
     * erased. Emoticons use the length of their source string. A closeable span uses the constant
     * below, or 0 when it covers one character, so a one-character placeholder never triggers
     * this. Any exception leaves the expected length at 0, which returns false.
     */
    private boolean shouldDeleteSpan(ReplacementSpan span, int spanStart, int spanEnd)
    {
        int realSpanLength = 0;
        try
        {
            if (span != null)
            {
                if (span instanceof EmotSpan)
                {
                    realSpanLength = ((EmotSpan)span).getSource().length();
                }
                else if (span instanceof EmotImgSpan)
                {
                    realSpanLength = ((EmotImgSpan)span).getSource().length();
                }
                else if (span instanceof CloseableSpan)
                {
                    realSpanLength = 7;
                    if (spanEnd - spanStart == 1)
                    {
                        realSpanLength = 0;
                    }
                }
            }
        }
        catch (Exception e)
        {
        }
        // 当目标span不完整时,span范围会比realSpanLength小
        // 当目标span完整时,span范围和realSpanLength大小一样
        return (spanEnd - spanStart) < realSpanLength;
    }

    /**
     * Splits off the given style over the current selection; the caller clears the matching
     * pending flag afterwards.
     */
    private void clearStyle(int type)
    {
        // 清理当前选区内的样式
        applyStyleRange(type, getSelectionStart(), getSelectionEnd());
    }

    /**
     * Counts every BookSpan in the whole buffer. Example: with 3 books the listener gets true, and
     * after deleting one it gets false.
     */
    private void notifyBookCountChanged()
    {
        if (uiUpdateListener != null)
        {
            BookSpan[] spans = getEditableText().getSpans(0, getEditableText().length(), BookSpan.class);
            int spanNum = (spans == null) ? 0 : spans.length;
            uiUpdateListener.onBookLimitChanged(spanNum >= MAX_INSERT_BOOK);
        }
    }

    /**
     * Same as notifyBookCountChanged, for image spans against MAX_INSERT_IMG.
     */
    private void notifyImgCountChanged()
    {
        if (uiUpdateListener != null)
        {
            EditorImageSpan[] spans = getEditableText().getSpans(0, getEditableText().length(), EditorImageSpan.class);
            int spanNum = (spans == null) ? 0 : spans.length;
            uiUpdateListener.onImgLimitChanged(spanNum >= MAX_INSERT_IMG);
        }
    }

    /**
     * Removes the style from [start, end]. Each matching span overlapping the range is removed,
     * and fresh spans are created for any parts that lie outside the range. Example: bold [0,10)
     * cleared on [3,6) becomes bold [0,3) and [6,10). An unknown type does nothing.
     */
    private void applyStyleRange(int type, int start, int end)
    {
        if (end < start)
        {
            return;
        }

        Class<?> targetSpanClazz = null;
        if (BOLD_FLAG == type)
        {
            targetSpanClazz = StyleSpan.class;
        }
        else if (RED_FLAG == type)
        {
            targetSpanClazz = ForegroundColorSpan.class;
        }

        if (targetSpanClazz == null)
        {
            return;
        }

        Object[] suspectedSpans = getEditableText().getSpans(start, end, targetSpanClazz);

        if (suspectedSpans != null && suspectedSpans.length > 0)
        {
            for (Object span : suspectedSpans)
            {
                // For bold, non-bold StyleSpans such as italic are skipped; for red, every
                // ForegroundColorSpan is handled and its outside parts are recreated red.
                if (BOLD_FLAG != type || ((StyleSpan)span).getStyle() == Typeface.BOLD)
                {
                    // 上面的if是为了绕过无关样式粗体,只做相应处理
                    int styleStart = getEditableText().getSpanStart(span);
                    int styleEnd = getEditableText().getSpanEnd(span);

                    // The old span goes first; otherwise the new pieces would overlap it and the
                    // style could no longer be removed.
                    getEditableText().removeSpan(span);// 在处理样式前,第一件事就是删除样式,不然会叠加,而无法删除

                    if (styleStart < start)
                    {// 从range左边切开的样式处理
                        Object newSpan = (BOLD_FLAG == type) ? new StyleSpan(Typeface.BOLD) : new ForegroundColorSpan(Color.RED);
                        getEditableText().setSpan(newSpan, styleStart, start, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    }
                    if (styleEnd > end)
                    {// 往右边切开的样式处理
                        Object newSpan = (BOLD_FLAG == type) ? new StyleSpan(Typeface.BOLD) : new ForegroundColorSpan(Color.RED);
                        getEditableText().setSpan(newSpan, end, styleEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    }
                }
            }
        }
    }

    private ZyTextWatcher getTextWatcher()
    {
        return zyTextWatcher;
    }

    /**
     * Must run after setText, so the spans in the newly created buffer get their callbacks. Moves
     * the cursor to the end, attaches the shared callback to closeable spans, reports counts, and
     * hooks up redraw for emoticon images.
     */
    private void refreshSpanCallbacks()
    {
        setSelection(getEditableText().length());

        CloseableSpan[] spans;
        spans = getEditableText().getSpans(0, getEditableText().length(), CloseableSpan.class);

        if (spans != null && spans.length > 0)
        {
            for (CloseableSpan imgSpan : spans)
            {
                imgSpan.setCallback(getBookImgCallback());
            }
        }

        // 回调书本和图片的数量
        notifyImgCountChanged();
        notifyBookCountChanged();

        // 设置表情图片的刷新回调
        final EmotImgSpan[] imgSpanArr = getEditableText().getSpans(0, getEditableText().length(), EmotImgSpan.class);
        if (imgSpanArr != null && imgSpanArr.length > 0)
        {
            EmotImgSpan.EmotImgSpanCallback imgSpanCallback = new EmotImgSpan.EmotImgSpanCallback()
            {
                @Override
                public void invalidateDrawable(@NonNull Drawable who)
                {
                    // A redraw request from an emoticon drawable goes through onSelectionChanged,
                    // which resets the shadow layer and so redraws the view.
                    getImgCallback(ZyEditText.this).onSelectionChanged(null);
                }
            };
            for (EmotImgSpan imgSpan : imgSpanArr)
                imgSpan.setEmotImgSpanCallback(imgSpanCallback);
        }
    }

    /**
     * Static accessors below expose private state of a given instance to outside code.
     */
    private static CloseableSpan.Callback getImgCallback(ZyEditText editText)
    {
        return editText.getBookImgCallback();
    }

    /**
     * Replaces the primary clip with a plain-text clip that has no label.
     */
    private void setClipTxt(CharSequence text)
    {
        ((ClipboardManager)getContext().getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(null, text));
    }

    public static ZyTextWatcher getTextWatcher(ZyEditText ZyEditText)
    {
        return ZyEditText.getTextWatcher();
    }

    public static LongClickListener getLongClickListener(ZyEditText zyEditText)
    {
        return zyEditText.longClickListener;
    }

    public static boolean isLongClickHandled(ZyEditText zyEditText)
    {
        return zyEditText.touchMoved;
    }

    public static void resetShadow(ZyEditText editText)
    {
        editText.clearShadowLayer();
    }

    // ****************************************************************//
    // ****************** 供外部直接调用的方法   定义在这之下  ******************    //
    // ****************************************************************//

    public boolean checkImgSpanValid()
    {
        // False as soon as any image span has no source or an invalid source; true when every
        // image span is valid or there are none.
        EditorImageSpan[] spans = getEditableText().getSpans(0, getEditableText().length(), EditorImageSpan.class);
        if (spans != null && spans.length > 0)
        {
            for (EditorImageSpan span : spans)
            {
                if (span.getSource() == null || !span.getSource().isValid())
                {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Clears bold over the selection first, then the pending flag, so the next typed text is not
     * bold.
     */
    public void clearStyleBold()
    {
        clearStyle(BOLD_FLAG);
        styleState = styleState & ~BOLD_FLAG;// 剔除加粗标识
        updateCursor(false);
    }

    public void updateCursor(boolean ifForceSelection)
    {
    }

    /**
     * Red counterpart of clearStyleBold, with the same order of steps.
     */
    public void clearStyleColorRed()
    {
        clearStyle(RED_FLAG);
        styleState = styleState & ~RED_FLAG;// 剔除标红标识
        updateCursor(false);
    }

    /**
     * A real backspace press and release are fed through the key handling, so the deletion passes
     * through internalWatcher and a whole emoticon is removed via shouldDeleteSpan.
     */
    public void delEmot()
    {
        this.onKeyDown(KeyEvent.KEYCODE_DEL, delKeyDown);
        this.onKeyUp(KeyEvent.KEYCODE_DEL, delKeyUp);

    }

    public void deleteCache(int cacheType)
    {
        // After deletion the key is forgotten, so saveCache does nothing until setTextFromCache
        // sets a key again.
        if (!StringUtil.isEmpty(cacheKey))
        {
            EditorDraftHelper.deleteDraft(cacheType, cacheKey);
            cacheKey = null;
        }
    }

    /**
     * 禁止输入换行
     */
    public void disableKeyEventEnter()
    {
        // Takes effect for typed newlines, the enter action and pasting; there is no method to
        // re-enable newlines in this class.
        enterKeyDisabled = true;
    }

    /**
     * 当edittext处于长文本,可以滑动的时候,父类的滑动就会不存在 这样保证不滑动edittext的时候,也会阻止上级滑动
     */
    @Override public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // The request is made before dispatching, so the parent stops intercepting for this event
        // too; it runs on every event while the content can scroll.
        if (isContentScrollable())
        {
            getParent().requestDisallowInterceptTouchEvent(true);
        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * Joins the bookId of each BookSpan that has a source with commas, in getSpans order; returns
     * "" when there are none.
     */
    public String getBookIds()
    {
        StringBuilder sb = new StringBuilder();
        BookSpan[] spanCollection = getEditableText().getSpans(0, getEditableText().length(), BookSpan.class);
        if (spanCollection != null && spanCollection.length > 0)
        {
            for (BookSpan span : spanCollection)
            {
                if (span.getSource() != null)
                {
                    if (sb.length() > 0)
                    {
                        sb.append(",");
                    }
                    sb.append(span.getSource().bookId);
                }
            }
        }

        return sb.toString();
    }

    public int getLengthFormated()
    {
        return getLength(getEditableText());
    }

    /**
     * Parses the current buffer into the structure used for drafts and for submitting;
     * getTextFormated returns only its content field.
     */
    public ParserResultInfo getParserResultInfo()
    {
        return SpannedHtmlParser.parse(getEditableText());
    }

    public String getTextFormated()
    {
        return getParserResultInfo().content;
    }

    /**
     * Inserts a book at the cursor as the placeholder covered by a BookSpan. The placeholder is
     * inserted first (running internalWatcher) and the span attached afterwards. The external
     * watcher then gets an extra afterTextChanged that sees the span in place.
     */
    public void inputBookItem(BookInsertInfo item)
    {
        if (item == null)
        {
            return;
        }

        int sel_start = getSelectionStart();

        BookSpan span = new BookSpan(item);
        span.setCallback(getBookImgCallback());

        getEditableText().insert(sel_start, PLACEHOLDER_TEXT);
        // Exclusive on both ends, so text typed right before or after the placeholder never
        // becomes part of the span.
        getEditableText().setSpan(span, sel_start, sel_start + PLACEHOLDER_TEXT.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        onSpanInserted(sel_start);

        notifyBookCountChanged();

        if (zyTextWatcher != null)
        {
            zyTextWatcher.afterTextChanged(getEditableText());
        }
    }

    /**
     * Type 0 inserts the character itself. Other emoticons insert their save-format string and
     * cover it with an EmotImgSpan, but only if the whole string was accepted.
     */
    public void inputEmot(ZyEditorHelper.EmotSaveFormat emot, boolean needEnlarge)
    {
        int sel_start = getSelectionStart();

        if (emot.type == 0)
        {// emoji
            getEditableText().insert(sel_start, emot.strChar);
        }
        else
        {// 自定义表情
            String strResult = ZyEditorHelper.getStrSaveFormat(emot, needEnlarge);
            int currentLen = getEditableText().length();

            getEditableText().insert(sel_start, strResult);

            // A LengthFilter accepts a save-format string whole or rejects it; comparing lengths
            // detects a rejection, and then no span is attached.
            if (getEditableText().length() == (currentLen + strResult.length()))
            {
                // 只有插入成功才做span
                getEditableText().setSpan(new EmotImgSpan(strResult), sel_start, sel_start + strResult.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                if (zyTextWatcher != null)
                {
                    zyTextWatcher.afterTextChanged(getEditableText());
                }
            }
        }
    }

    public void inputEmot(ZyEditorHelper.EmotSaveFormat emot)
    {
        inputEmot(emot, false);

    }

    /**
     * Same steps as inputBookItem but with an EditorImageSpan; an empty path inserts nothing.
     */
    public void inputImg(String filePath, String uuid7F)
    {
        if (StringUtil.isEmpty(filePath))
        {
            return;
        }

        int sel_start = getSelectionStart();

        // The second argument is handed to the span unchanged.
        EditorImageSpan span = new EditorImageSpan(filePath, uuid7F);
        span.setCallback(getBookImgCallback());

        getEditableText().insert(sel_start, PLACEHOLDER_TEXT);// 占位符"a"
        getEditableText().setSpan(span, sel_start, sel_start + PLACEHOLDER_TEXT.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        onSpanInserted(sel_start);

        notifyImgCountChanged();

        if (zyTextWatcher != null)
        {
            zyTextWatcher.afterTextChanged(getEditableText());
        }
    }

    /**
     * These report the pending flags in styleState, which updateStyleState refreshes on each
     * selection change.
     */
    public boolean isCurCursorBold()
    {
        return (styleState & BOLD_FLAG) > 0;
    }

    public boolean isCurCursorRed()
    {
        return (styleState & RED_FLAG) > 0;
    }

    /**
     * styleState is recomputed only while a UiUpdateListener is set; without one, pending flags
     * survive cursor moves.
     */
    @Override
    public void onSelectionChanged(int selStart, int selEnd)
    {
        super.onSelectionChanged(selStart, selEnd);

        if (uiUpdateListener != null)
        {
            updateStyleState();
            // With a collapsed cursor only empty spans satisfy the containment test, so moving the
            // cursor deselects every non-empty closeable span.
            updateSelectedSpans();
            boolean bold = (styleState & BOLD_FLAG) > 0;
            boolean red = (styleState & RED_FLAG) > 0;
            uiUpdateListener.onBoldChanged(bold);
            uiUpdateListener.onRedChanged(red);
        }
    }

    /**
     * 剪切、复制时转换表情格式,粘贴时读取剪贴板文本
     */
    @Override
    public boolean onTextContextMenuItem(int id)
    {
        // Copy and cut use the formatted conversion and fall back to the platform action if it
        // throws; paste always goes through pasteText.
        switch (id)
        {
            case android.R.id.copy:
                try
                {
                    cutOrCopyText(true);
                    return true;
                }
                catch (Exception ignored)
                {
                    return super.onTextContextMenuItem(id);
                }
            case android.R.id.cut:
                try
                {
                    cutOrCopyText(false);
                    return true;
                }
                catch (Exception ignored)
                {
                    return super.onTextContextMenuItem(id);
                }
            case android.R.id.paste:
                pasteText();
                return true;
            default:
                break;
        }
        return super.onTextContextMenuItem(id);
    }

    /**
     * Sets each flag from the spans around the selection, so moving into red text turns red on and
     * moving out turns it off.
     */
    private void updateStyleState()
    {
        if (isSelectionBold())
        {
            styleState |= BOLD_FLAG;
        }
        else
        {
            styleState &= ~BOLD_FLAG;
        }

        if (isSelectionRed())
        {
            styleState |= RED_FLAG;
        }
        else
        {
            styleState &= ~RED_FLAG;
        }

        updateCursor(true);
    }

    /**
     * Marks a closeable span selected only when it lies wholly inside the selection; all others
     * are unselected.
     */
    private void updateSelectedSpans()
    {
        int selStart = getSelectionStart();
        int selEnd = getSelectionEnd();
        CloseableSpan[] spans = getEditableText().getSpans(0, getEditableText().length(), CloseableSpan.class);
        if (spans != null && spans.length > 0)
        {
            for (CloseableSpan span : spans)
            {
                int spanStart = getEditableText().getSpanStart(span);
                int spanEnd = getEditableText().getSpanEnd(span);
                if (spanStart >= selStart && spanEnd <= selEnd)
                {
                    span.setSelected(true);
                }
                else
                {
                    span.setSelected(false);
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // 按下时命中span的操作区域,则优先交给span处理
        int downX = (int)event.getX();
        int downY = (int)event.getY();
        // Uses getAction without masking, so multi-pointer actions fall to the default handling.
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                lastDownPoint[0] = downX;
                lastDownPoint[1] = downY;
                touchMoved = false;

                // When the down hits a span's close area, the event is consumed and the platform
                // never starts cursor placement for it.
                spanTouched = hitTestSpan(downX, downY, false);
                if (spanTouched)
                {
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                // After a drag past the slop the UP is consumed here and not passed to the super
                // class.
                if (touchMoved)
                {
                    return true;
                }
                else if (spanTouched)
                {
                    // The UP coordinates are used to confirm the click; if the span does not
                    // handle it, the event reaches the default handling.
                    if (hitTestSpan(downX, downY, true))
                        return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Squared distances avoid a square root. Example: slop 8 gives a limit of 64; a
                // move of (5,6) gives 61 and does not count as a drag.
                int xDistanceSquare = downX - lastDownPoint[0];
                xDistanceSquare *= xDistanceSquare;
                int yDistanceSquare = downY - lastDownPoint[1];
                yDistanceSquare *= yDistanceSquare;

                if (xDistanceSquare + yDistanceSquare > (TOUCH_SLOP * TOUCH_SLOP))
                {
                    touchMoved = true;
                }
                else if (spanTouched)
                {
                    // Small moves during a span touch are consumed so the platform does not start
                    // a selection.
                    return true;
                }
                break;
        }

        try
        {
            // An IndexOutOfBoundsException from the platform is logged and the event is reported
            // as consumed.
            return super.onTouchEvent(event);
        }
        catch (IndexOutOfBoundsException e)
        {// 仅解决崩溃
            LOG.e(e);
        }
        return true;
    }

    private boolean isContentScrollable()
    {
        Layout layout = getLayout();

        if (layout == null)
        {
            return false;
        }

        int offset = getScrollY();
        int orgHeight = getLayout().getHeight();
        int txtMeiHeight = getHeight();

        // Layout height minus the visible text height. Example: layout 1200, view 500, compound
        // padding 20 and 20 gives 1200 - 460 = 740; 0 means the text fits exactly.
        int realContentLength = orgHeight - (txtMeiHeight - getCompoundPaddingTop() - getCompoundPaddingBottom());
        if (realContentLength == 0)
        {
            return false;
        }
        else if (offset > 0 || offset < (realContentLength - 1))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Nothing is saved without a key; the parsed content is stored together with mDraftExt.
     */
    public void saveCache(int cacheType)
    {
        if (!StringUtil.isEmpty(cacheKey))
        {
            ParserResultInfo info = getParserResultInfo();
            info.draftExt = mDraftExt;
            EditorDraftHelper.saveDraft(cacheType, cacheKey, info);
        }
    }

    public void setMaxLength(int maxLength)
    {
        // setFilters replaces every existing input filter with this single length filter.
        setFilters(new InputFilter[]{new LengthFilter(maxLength)});
    }

    /**
     * A collapsed cursor only sets the pending flag for the next typed text. A range first has its
     * existing bold removed (keeping the parts outside the range) and then gets one bold span, so
     * spans never stack.
     */
    public void setStyleBold()
    {
        int textSelStart = getSelectionStart();
        int textSelEnd = getSelectionEnd();

        if (textSelStart > textSelEnd)
        {
            return;
        }

        if (textSelStart == textSelEnd)
        {// 针对点选添加粗样式
            styleState |= BOLD_FLAG;
            updateCursor(false);
            return;
        }

        applyStyleRange(BOLD_FLAG, textSelStart, textSelEnd);

        getEditableText().setSpan(new StyleSpan(Typeface.BOLD), textSelStart, textSelEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
    }

    public void setStyleColorRed()
    {
        int textSelStart = getSelectionStart();
        int textSelEnd = getSelectionEnd();

        if (textSelStart > textSelEnd)
        {
            return;
        }

        if (textSelStart == textSelEnd)
        {// 点选的情况只需要在样式上加一个标记即可,下次插入的时候才会把这个标记应用上
            styleState |= RED_FLAG;
            updateCursor(false);
            return;
        }

        // Same steps as setStyleBold, with red colour spans.
        applyStyleRange(RED_FLAG, textSelStart, textSelEnd);

        getEditableText().setSpan(new ForegroundColorSpan(Color.RED), textSelStart, textSelEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
    }

    /**
     * @param htmlFileStr html格式的文本
     */
    public void setTextFormated(String htmlFileStr)
    {
        // setText builds a new buffer, so the callbacks must be attached afterwards by
        // refreshSpanCallbacks.
        setText(ZyEditorHelper.fromHtml(htmlFileStr));
        refreshSpanCallbacks();
    }

    public void setTextFromCache(int cacheType, String cacheKey)
    {
        // The key is kept even when no draft exists, so a later saveCache writes under it.
        this.cacheKey = cacheKey;

        ParserResultInfo info = EditorDraftHelper.loadDraft(cacheType, cacheKey);
        if (info != null)
        {
            // mDraftExt is set after the text, so the draft extra matches the content it was saved
            // with.
            setTextFormated(info);
            mDraftExt = info.draftExt;
        }
    }

    public void setZyOnLongClickListener(LongClickListener listener)
    {
        this.longClickListener = listener;
    }

    public void setZyTextWatcher(ZyTextWatcher listener)
    {
        this.zyTextWatcher = listener;
    }

    public void setZyUIUpdateListener(UiUpdateListener listener)
    {
        this.uiUpdateListener = listener;
    }

    public void setMaxLength(int maxLength, final String toastErrorMessage)
    {
        // Same as the single-argument overload, plus a toast message shown when input is rejected
        // or truncated.
        setFilters(new InputFilter[]{new LengthFilter(maxLength, toastErrorMessage)});
    }

    /**
     * 直接把解析对象传进来继续初始化
     */
    public void setTextFormated(ParserResultInfo info)
    {
        setText(ZyEditorHelper.fromHtml(info));
        refreshSpanCallbacks();
    }

    /**
     * Called on a still long press; its return value does not decide whether the long click is
     * consumed.
     */
    public interface LongClickListener
    {
        boolean onLongClick(View view);
    }

    /**
     * Receives every change after the editor's own adjustments, plus extra afterTextChanged calls
     * after book, image and emoticon insertions.
     */
    public interface ZyTextWatcher
    {
        void beforeTextChanged(CharSequence s, int start, int count, int after);

        void onTextChanged(CharSequence s, int start, int before, int count);

        void afterTextChanged(Editable s);
    }

    /**
     * Limit callbacks pass true when the count is greater than or equal to the maximum; style
     * callbacks fire on every selection change.
     */
    public interface UiUpdateListener
    {
        void onBookLimitChanged(boolean isReachLimit);

        void onImgLimitChanged(boolean isReachLimit);

        void onBoldChanged(boolean isBold);

        void onRedChanged(boolean isRed);
    }

    /**
     * 控制用户输入的字符数量,按格式化后的长度计算
     */
    public static class LengthFilter implements InputFilter
    {
        /**
         * Limit in formatted units as counted by getLength, not in raw characters.
         */
        private final int maxLength;
        /**
         * An empty message means rejections and truncations happen silently.
         */
        private final String toastMessage;

        public LengthFilter(int maxLength)
        {
            this(maxLength, "");
        }

        public LengthFilter(int maxLength, String toastErrorMessage)
        {
            this.maxLength = maxLength;
            this.toastMessage = toastErrorMessage;
        }

        /**
         * Returns -1 when the source may be cut character by character. Otherwise it returns the
         * formatted length of content that must be accepted whole. Example: Spanned "xy" plus a
         * one-char book placeholder has raw length 3 and formatted length 2, giving 2.
         */
        private int measureExtra(CharSequence source, int start, int end)
        {
            /*
             * 需要处理的字符串可能是普通文字,也可能包含表情或书本等span,
             * 这些内容需要按格式化后的长度整体计算
             */
            int extraLengthNeedIncrease = -1;
            if (source instanceof Spanned)
            {

                String textNeedCheck = source.subSequence(start, end).toString();
                int realLen = ZyEditText.getLength((Spanned)source.subSequence(start, end));
                extraLengthNeedIncrease = (textNeedCheck.length() == realLen) ? -1 : realLen;
            }
            else
            if ((end - start) > 8)
            {// 可能是表情的保存格式
                String findStr = source.subSequence(start, end).toString();
                // Plain text of 9 to 199 characters is checked for an emoticon save format; a
                // match counts as its name length plus 2.
                if (findStr.length() < 200)
                {
                    ZyEditorHelper.EmotSaveFormat target = ZyEditorHelper.getEmotSaveFormat(findStr);
                    if (target != null)
                    {
                        extraLengthNeedIncrease = target.name.length() + 2;
                    }
                }
            }
            return extraLengthNeedIncrease;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
        {
            // Room left once the replaced range is removed. Example: max 100, dest formatted
            // length 95, replacing 2 chars gives 100 - 93 = 7.
            int keep = maxLength - (ZyEditText.getLength(dest) - (dend - dstart));// max -
            int extra = measureExtra(source, start, end);

            // 需要整体计算长度的内容,要么全部保留,要么全部拒绝
            if (extra > 0)
            {
                // Content measured as a whole is all or nothing: null accepts the source unchanged
                // and "" rejects it.
                if (keep >= extra)
                {
                    return null;
                }
                else
                {// 不够了
                    if (!StringUtil.isEmpty(toastMessage))
                        APP.showToast(toastMessage);
                    return "";
                }

            }

            // A full editor rejects the input, with a toast when a message is set.
            if (keep <= 0)
            {
                if (!StringUtil.isEmpty(toastMessage)) APP.showToast(toastMessage);
                return "";
            }

            // Input that fits is accepted as is by returning null.
            if (keep >= end - start)
            {
                return null;// keep original
            }

            // Cuts the source to the room left. Example: keep 3 with "ab" plus an emoji of two
            // chars: index 2 is a high surrogate, keepEnd drops to 2, and "ab" is kept.
            int keepEnd = start + keep;

            // 不截断代理对
            if (Character.isHighSurrogate(source.charAt(keepEnd - 1)))
            {
                // If dropping the surrogate leaves nothing, the whole input is rejected.
                if (--keepEnd == start)
                {
                    return "";
                }
            }

            if (keepEnd < end && !StringUtil.isEmpty(toastMessage))
            {// 仅当字符串被截取时提示
                APP.showToast(toastMessage);
            }

            return source.subSequence(start, keepEnd);
        }

        /**
         * Exposes the configured limit in formatted units.
         */
        public int getMax()
        {
            return maxLength;
        }
    }
}
