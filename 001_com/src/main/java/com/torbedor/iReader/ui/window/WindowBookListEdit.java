/*
 * Shows a full-screen editing window for either a book list's name and description or a single
 * book's description, chosen with setCurrentType. init inflates the layout, looks up every view
 * and attaches the text watchers and button listener. While typing, the watchers refresh the
 * remaining-character counters and hide the filter prompts. Complete and cancel hide the keyboard
 * and report to the IBookListClickListener, and complete hands over a BookListContent or a plain
 * Content depending on the type. Opening and closing run ZyAnimation, which writes
 * mInterpolatedTime so that onDraw slides the content up and darkens the background.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.tools.UiUtil;
import com.torbedor.read.edu.R;

/**
 * 书单编辑中心
 */

public class WindowBookListEdit extends WindowBase {
    /***
     * 动画执行时间
     */
    private static final int ANIMATION_DURATION = 300;


    /***
     * 编辑的为书单
     */
    public static final int TYPE_BOOK_LIST = 1;
    /***
     * 编辑的为书籍
     */
    public static final int TYPE_BOOK = 2;


    /***
     * 名字文本框
     */
    private EditText nameEdit;
    /***
     * 介绍文本框
     */
    private EditText descriptionEdit;
    /***
     * 剩余名字数
     */
    private TextView nameNumberTv;
    /***
     * 剩余描述数
     */
    private TextView descriptionNumberTv;
    /***
     * 完成按钮
     */
    private TextView completeBtn;
    /***
     * 取消按钮
     */
    private TextView cancelBtn;
    private LinearLayout topLayout;
    private TextView titleTv;
    private TextView titleFilterPromptTv;
    private TextView contentFilterPromptTv;
    /***
     * 编辑类型
     */
    private int type = 1;
    /**
     * Shared by both buttons and told apart by identity. Complete hands over trimmed text: a
     * BookListContent with name and description for TYPE_BOOK_LIST, or a Content with only the
     * description for any other type. The keyboard is hidden even when no listener is set.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == completeBtn) {
                UiUtil.hideVirtualKeyboard(getContext(), completeBtn);
                if (bookListClickListener != null) {
                    if (type == TYPE_BOOK_LIST) {
                        BookListContent content = new BookListContent();
                        content.description = descriptionEdit.getText().toString().trim();
                        content.name = nameEdit.getText().toString().trim();
                        bookListClickListener.onClickComplete(content);
                    } else {
                        Content content = new Content();
                        content.description = descriptionEdit.getText().toString().trim();
                        bookListClickListener.onClickComplete(content);
                    }

                }
            } else if (v == cancelBtn) {
                UiUtil.hideVirtualKeyboard(getContext(), cancelBtn);
                if (bookListClickListener != null) {
                    bookListClickListener.onClickCancel();
                }
            }
        }
    };
    /**
     * Name length used by the remaining-count display.
     */
    private static final int MAX_NAME_LENGTH = 15;
    private TextWatcher nameTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The counter only updates while the text fits. For example, "abc" gives 15 - 3 = 12.
            // Above 15 characters, the counter keeps its last value and the prompt is not hidden.
            if (nameEdit.getText().toString().length() <= MAX_NAME_LENGTH) {
                int number = MAX_NAME_LENGTH - nameEdit.getText().toString().length();
                nameNumberTv.setText(
                        IMenu.file2ShelfHTML(APP.getString(R.string.booklist_detail_last_name_number),
                                number));
                // Typing dismisses a shown filter prompt, and the null check covers layouts
                // without the prompt view.
                if (titleFilterPromptTv != null && titleFilterPromptTv.getVisibility() == VISIBLE) {
                    titleFilterPromptTv.setVisibility(GONE);
                }
            }
        }
    };
    /**
     * Description length used by its remaining-count display.
     */
    private static final int MAX_DESCRIPTION_LENGTH = 240;
    private TextWatcher descriptionTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Same rule as the name counter. For example, 200 characters leave 40, and past 240
            // the counter stops changing.
            if (descriptionEdit.getText().toString().length() <= MAX_DESCRIPTION_LENGTH) {
                int number = MAX_DESCRIPTION_LENGTH - descriptionEdit.getText().toString().length();
                descriptionNumberTv.setText(
                        IMenu.file2ShelfHTML(APP.getString(R.string.booklist_detail_last_name_number)
                                , number));
                if (contentFilterPromptTv != null && contentFilterPromptTv.getVisibility() == VISIBLE) {
                    contentFilterPromptTv.setVisibility(GONE);
                }
            }
        }
    };
    /**
     * Null until setIBookListClickListener is called, and the buttons then do nothing beyond
     * hiding the keyboard.
     */
    private IBookListClickListener bookListClickListener;
    private ZyAnimation animation = new ZyAnimation();
    /**
     * Animation progress from 0 (hidden) to 1 (fully shown), written by ZyAnimation and read by
     * onDraw. Until an animation runs it is 0, so the content is drawn one full height down.
     */
    public float mInterpolatedTime;


    public WindowBookListEdit(Context context) {
        super(context);
        init(context);
    }

    public WindowBookListEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WindowBookListEdit(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Runs once from init. When called from the constructors, type still holds TYPE_BOOK_LIST, so
     * the name watcher and editor action are attached. setCurrentType does not run this again.
     */
    private void setListeners() {
        if (type == TYPE_BOOK_LIST) {
            nameEdit.addTextChangedListener(nameTextWatcher);
            nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                // Returns true for every editor action, so all of them are consumed. Only
                // IME_ACTION_NEXT moves focus from the name to the description.
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_NEXT) {
                        nameEdit.clearFocus();
                        descriptionEdit.requestFocus();
                    }
                    return true;
                }
            });
        }
        descriptionEdit.addTextChangedListener(descriptionTextWatcher);
        completeBtn.setOnClickListener(buttonClickListener);
        cancelBtn.setOnClickListener(buttonClickListener);
    }

    @Override
    public void init(Context context) {
        super.init(context);
        enableAnimation();
        // Inflated without a parent and added through addRoot at full size. The views must be
        // looked up before setListeners, which dereferences them.
        LinearLayout layout = (LinearLayout) mInflater.inflate(
                R.layout.booklist_detail_edit_window, null);
        addRoot(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        topLayout = (LinearLayout) layout.findViewById(R.id.content_top_ll);
        nameEdit = (EditText) layout.findViewById(R.id.booklist_name_etv);
        nameNumberTv = (TextView) layout.findViewById(R.id.booklist_overplus_name_number);
        titleTv = (TextView) layout.findViewById(R.id.title_tv);
        descriptionEdit = (EditText) layout.findViewById(R.id.booklist_intruduce_etv);
        descriptionNumberTv = (TextView) layout.findViewById(R.id.booklist_overplus_description_number);
        completeBtn = (TextView) layout.findViewById(R.id.booklist_name_complete);
        cancelBtn = (TextView) layout.findViewById(R.id.booklist_name_cancel);
        titleFilterPromptTv = (TextView) layout.findViewById(R.id.booklist_filter_prompt_title);
        contentFilterPromptTv = (TextView) layout.findViewById(R.id.booklist_filter_prompt_content);
        setListeners();
    }

    @Override
    public boolean contains(float x, float y) {
        return true;
    }

    @Override
    public void onCloseAnimation() {
        // Only closing attaches the inherited mAnimationListener. The isEnter flag makes
        // ZyAnimation run the progress backwards from 1 to 0.
        animation.setAnimationListener(mAnimationListener);
        animation.setDuration(ANIMATION_DURATION);
        animation.isEnter = false;
        onCloseAnimation(this, animation);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Shifts the content down by the part not yet shown. For example, with height 800 and
        // progress 0.25, it is drawn 600 pixels lower, and at 1 it is in place.
        canvas.translate(0, getHeight() * (1 - mInterpolatedTime));
        // The dimming alpha grows with progress, up to 70 out of 255 at full progress.
        canvas.drawARGB((int) (70 * mInterpolatedTime), 0, 0, 0);
        super.onDraw(canvas);
    }

    @Override
    public void onEnterAnimation() {
        animation.setDuration(ANIMATION_DURATION);
        animation.isEnter = true;
        onOpenAnimation(this, animation);
    }

    /**
     * 显示书单名字
     */
    public void setBookListName(String name) {
        nameEdit.setText(name);
    }

    /**
     * 创建弹窗 让弹窗获取属性
     */
    @Override
    public void build(int keycode) {
        super.build(keycode);
    }

    public TextView getContentfilterPromptTv() {
        return contentFilterPromptTv;
    }

    public int getCurrentType() {
        return type;
    }

    public TextView getTitlefilterPromptTv() {
        return titleFilterPromptTv;
    }

    /**
     * 设置编辑的种类
     */
    public void setCurrentType(int type) {
        this.type = type;
        if (type == TYPE_BOOK_LIST) {
            topLayout.setVisibility(VISIBLE);
        } else {
            titleTv.setText(APP.getString(R.string.booklist_detail_book_des));
            descriptionEdit.setHint(APP.getString(R.string.booklist_detail_input_book_des));
        }
    }

    public void setIBookListClickListener(IBookListClickListener bookListClickListener) {
        this.bookListClickListener = bookListClickListener;
    }


    /**
     * 显示书单介绍
     */
    public void setIntruduce(String intruduce) {
        descriptionEdit.setText(intruduce);
    }


    /**
     * Receives the result of the buttons. For the book-list type, onClickComplete's argument is a
     * BookListContent and can be cast to read the name.
     */
    public interface IBookListClickListener {
        /***
         * 点击取消按钮
         */
        void onClickCancel();

        /***
         * 点击完成按钮
         */
        void onClickComplete(Content content);
    }

    /**
     * Drives no view transform itself. Each frame stores progress in the outer mInterpolatedTime
     * and requests a redraw so that onDraw applies it.
     */
    public class ZyAnimation extends Animation {
        private boolean isEnter = true;

        private ZyAnimation() {
        }

        @Override
        public void applyTransformation(float interpolatedTime, Transformation t) {
            if (isEnter) {
                mInterpolatedTime = interpolatedTime;
            } else {
                // Reversed for closing, so a frame at 0.3 gives progress 0.7.
                mInterpolatedTime = 1 - interpolatedTime;
            }
            postInvalidate();
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            // Sets the duration again at initialize, so every run lasts ANIMATION_DURATION.
            setDuration(ANIMATION_DURATION);
        }
    }

    /***
     * 编辑书单对象
     */
    public class BookListContent extends Content {
        /**
         * 书单名字
         */
        public String name;
    }

    /***
     * 编辑的内容
     */
    public class Content {
        /**
         * 书单/书的介绍
         */
        public String description;
    }

}
