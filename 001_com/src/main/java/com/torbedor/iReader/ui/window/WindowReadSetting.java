/*
 * Builds the reading settings panel: a font-size slider with step buttons, a vocabulary-level
 * selector, a page-turn-effect selector, a relax-tip selector and, in landscape when allowed, a
 * two-page switch. Choices go to one ISettingListener, and font-size changes are debounced through
 * a Handler so only the last value within 100 ms is reported. setListener must come before build
 * for the slider's starting fontSize, and setListenerCheck before build because the switch
 * receives switchListener there. setItemClickListener and setSelectIndex need build done, since
 * they use the relax-tip selector that build creates.
 */
package com.torbedor.iReader.ui.window;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbedor.iReader.View.box.Aliquot;
import com.torbedor.iReader.View.box.Line_SeekBar;
import com.torbedor.iReader.View.box.Line_SwitchCompat;
import com.torbedor.iReader.View.box.listener.ListenerSeek;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.english.EnglishDataManager;
import com.torbedor.iReader.plugin.K12Rely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.MenuItemSelectView;
import com.torbedor.read.edu.R;

import app.core.CheckListener;

public class WindowReadSetting extends WindowBase implements View.OnClickListener {

    /**
     * Message code for the delayed font-size report.
     */
    private static final int MSG_FONT_CHANGE = 3;
    private View lineThird, turnOffView;
    private ISettingListener listener;
    private int fontSize;
    private int minFontSize;
    private int maxFontSize;
    private Line_SwitchCompat twoPageSwitch;
    private CheckListener switchListener;
    private TextView fontTextView;
    private String fontLabel;
    /**
     * Amount by which the slider's minus and plus buttons change the font size.
     */
    private int defaultStep = 1;
    private MenuItemSelectView relaxTipSelect, turnPageSelect, vocabSelect;
    private Line_SeekBar brightSeekBar;
    private View gotoFontView;

    /**
     * Only this constructor sets fontLabel, the text of the font button; the other constructors
     * leave it null.
     */
    public WindowReadSetting(Context context, String labelFont) {
        super(context);
        this.fontLabel = labelFont;
    }

    public WindowReadSetting(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WindowReadSetting(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Drops any pending report and posts a new one 100 ms out, so a burst of changes ends in a
     * single onChangeFontSize carrying the latest fontSize.
     */
    private void scheduleFontChange() {
        handler.removeMessages(MSG_FONT_CHANGE);
        handler.sendEmptyMessageDelayed(MSG_FONT_CHANGE, 100);
    }

    private ListenerSeek fontSeekListener = new ListenerSeek() {
        // No work here; font changes are handled in adjust.
        @Override
        public void onSeek(View view, int value, int index) {

        }

        // Stores each new slider value and debounces the report.
        @Override
        public void adjust(View view, int value, int index) {
            fontSize = value;
            scheduleFontChange();
        }
    };

    @Override
    public void build(int left) {
        super.build(left);
        enableAnimation();
        ViewGroup contentView = (ViewGroup) mInflater.inflate(R.layout.pop_read_setting, null);
        buildView(contentView);
        addButtom(contentView);
    }

    public void buildView(ViewGroup contentView) {
        // Size bounds are in pixels, converted from screen inches by Util.inToPixel: 0.08 to 0.6
        // inch on a PAD, and 0.08 to 0.42 inch on other screens.
        minFontSize = 20;
        maxFontSize = 60;
        switch (DeviceInfor.mScreenType) {
            case PAD:
                minFontSize = Util.inToPixel(APP.getAppContext(), 0.08F);
                maxFontSize = Util.inToPixel(APP.getAppContext(), 0.6F);
                break;
            default:
                minFontSize = Util.inToPixel(APP.getAppContext(), 0.08F);
                maxFontSize = Util.inToPixel(APP.getAppContext(), 0.42F);
                break;
        }
        // Lowers the minimum by 5 when the result stays positive, otherwise sets it to 5: 30
        // becomes 25, and 3 becomes 5.
        minFontSize = minFontSize - 5 > 0 ? minFontSize - 5 : 5;
        // This bar sets the font size between minFontSize and maxFontSize, starting from fontSize,
        // so setListener must have set fontSize before build.
        brightSeekBar = (Line_SeekBar) contentView.findViewById(R.id.read_bright_adjust_group_id);

        contentView.findViewById(R.id.goto_font_iv).setOnClickListener(this);
        Aliquot subAliquots = new Aliquot(0, R.drawable.icon_menu_font_minus, 1);
        Aliquot addAliquots = new Aliquot(0, R.drawable.icon_menu_font_plus, 0);
        subAliquots.mAliquotValue = -defaultStep;
        addAliquots.mAliquotValue = defaultStep;
        brightSeekBar.bindAliquots(maxFontSize, minFontSize, fontSize, subAliquots, addAliquots, false);
        brightSeekBar.setListenerSeek(fontSeekListener);

        fontTextView = (TextView) contentView.findViewById(R.id.goto_font_textview);
        fontTextView.setText(fontLabel);
        fontTextView.setOnClickListener(this);

        vocabSelect = (MenuItemSelectView) contentView.findViewById(R.id.item_vocabulary_level);
        vocabSelect.setContent(EnglishDataManager.levelNames);
        // Opens on the index of the level for the stored star tag.
        vocabSelect.animateToIndex(EnglishDataManager.indexOfLevel(EnglishDataManager.getStarTag()), false);
        vocabSelect.setItemClickListener(new MenuItemSelectView.OnItemClickListener() {
            @Override
            public void onItemClick(int prevIndex, int curIndex) {
                if (listener != null) {
                    // levelKeys is indexed by the same position as levelNames.
                    String tag = EnglishDataManager.levelKeys[curIndex];
                    listener.onChangeVocabularyLevel(curIndex, tag);
                }
            }
        });
        turnPageSelect = (MenuItemSelectView) contentView.findViewById(R.id.item_turn_page);
        turnPageSelect.setContent(getResources().getStringArray(R.array.pageturn_effect));
        // The turn-effect and relax-tip selectors open on IMenu's initial indices; the relax-tip
        // click listener is attached later through setItemClickListener.
        turnPageSelect.animateToIndex(IMenu.initEffectModeIndex(), false);
        turnPageSelect.setItemClickListener(new MenuItemSelectView.OnItemClickListener() {
            @Override
            public void onItemClick(int prevIndex, int curIndex) {
                if (listener != null) {
                    listener.onChangeTurnPage(curIndex);
                }
            }
        });
        relaxTipSelect = (MenuItemSelectView) contentView.findViewById(R.id.item_relax_tip);
        relaxTipSelect.setContent(getResources().getStringArray(R.array.relax_tip));
        relaxTipSelect.animateToIndex(IMenu.initSetSleepIndex(), false);

        gotoFontView = contentView.findViewById(R.id.goto_font_textview);
        lineThird = contentView.findViewById(R.id.linethird);
        turnOffView = contentView.findViewById(R.id.ll_turnoff);

        gotoFontView.setOnClickListener(this);
        Util.setContentDesc(gotoFontView, "font_button");

        twoPageSwitch = (Line_SwitchCompat) contentView.findViewById(R.id.read_twopage);
        // The two-page switch is set up only in landscape when two-page mode is enabled by
        // default; its state comes from the read config and its toggles go to switchListener.
        if (K12Rely.isLandscape() && Config_Read.mDefaultEnableTwoPage) {
            lineThird.setVisibility(View.VISIBLE);
            twoPageSwitch.setVisibility(View.VISIBLE);
            twoPageSwitch.setSubjectColor(getResources().getColor(R.color.color_common_text_secondary));
            twoPageSwitch.setSubject(APP.getString(R.string.setting_cover_flower));
            twoPageSwitch.setChecked(ConfigMgr.getInstance().getReadConfig().mEnableTwoPage);
            twoPageSwitch.setListenerCheck(switchListener);
        }
    }

    /**
     * The no-argument Handler binds to the constructing thread's Looper, so font reports arrive on
     * that thread and read listener and fontSize at delivery time.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_FONT_CHANGE:
                    if (listener != null) {
                        listener.onChangeFontSize(fontSize);
                    }
                    break;
            }
        }
    };

    /**
     * Adds add to fontSize, clamps it to minFontSize..maxFontSize and returns true only when it
     * clamped: with a max of 60, 59 plus 1 gives 60 and false, while 60 plus 1 stays 60 and
     * returns true.
     */
    public boolean onAjust(int add) {
        boolean isEdge = false;
        if ((fontSize + add) > maxFontSize) {
            fontSize = maxFontSize;
            isEdge = true;
        } else if ((fontSize + add) < minFontSize) {
            fontSize = minFontSize;
            isEdge = true;
        } else {
            fontSize += add;
        }
        return isEdge;
    }

    /**
     * Both font-button ids ask the listener to load fonts; the size ids step by one and show a
     * toast at a limit instead of scheduling a report.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.goto_font_iv:
            case R.id.goto_font_textview:
                listener.tryLoadFont();
                break;
            case R.id.font_size_add:
                boolean isEdgeAdd = onAjust(1);
                if (isEdgeAdd) {
                    APP.showToast(R.string.toast_font_reach_max);
                } else {
                    scheduleFontChange();
                }
                break;
            case R.id.font_size_minus:
                boolean isEdgeMin = onAjust(-1);
                if (isEdgeMin) {
                    APP.showToast(R.string.toast_font_reach_min);
                } else {
                    scheduleFontChange();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Wires the relax-tip selector, which exists only after build.
     */
    public void setItemClickListener(MenuItemSelectView.OnItemClickListener listener) {
        relaxTipSelect.setItemClickListener(listener);
    }

    public void setSelectIndex(int index) {
        relaxTipSelect.setSelectIndex(index);
    }

    /**
     * Sets the starting font size used by build and the target of every settings callback.
     */
    public void setListener(int fontSize, ISettingListener listener) {
        this.fontSize = fontSize;
        this.listener = listener;
    }

    public void setListenerCheck(CheckListener switchListener) {
        this.switchListener = switchListener;
    }
}
