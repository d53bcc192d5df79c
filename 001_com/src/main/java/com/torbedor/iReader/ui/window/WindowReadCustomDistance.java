/*
 * A popup lets the user tune four reading settings of the custom style: line spacing, paragraph
 * spacing, top/bottom padding and left/right padding, each with its own stepper seek bar. Values
 * are held as scaled numbers (spacing times 10, padding times 100). The caller seeds the bars
 * through the set*Distance methods, sets the custom style, and then calls setInited(true). After
 * that, every adjust writes the unscaled values into the custom style's configs and forwards the
 * event. On close, the values are copied into the user theme store when a save is pending.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.torbedor.iReader.View.box.Aliquot;
import com.torbedor.iReader.View.box.Line_SeekBar;
import com.torbedor.iReader.View.box.listener.ListenerSeek;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.LayoutConfig;
import com.torbedor.iReader.read.Config.ReadStyleConfig;
import com.torbedor.iReader.tools.DiffShapeScreenUtil;
import com.torbedor.read.edu.R;

import app.core.CustomStyle;
import app.core.UserThemeStore;

public class WindowReadCustomDistance extends WindowBase implements ListenerSeek {

    private ListenerSeek listenerSeek;

    /**
     * Becomes true when an adjust is forwarded to an outer listener, or at build time when no user
     * top padding is stored and the custom style is the active one; onCloseAnimation checks it.
     */
    private boolean needsSave = false;

    private ImageView backButton;
    private View resetView;

    public Line_SeekBar mLineLine_SeekBar;
    public Line_SeekBar mDuanLine_SeekBar;
    public Line_SeekBar mUDLine_SeekBar;
    public Line_SeekBar mLRLine_SeekBar;

    /**
     * Seek-bar progress in scaled units: spacing in tenths, padding in hundredths. Each value is
     * divided back whenever it is written to a config or store.
     */
    private float lineSpace;
    private float sectSpace;
    private float paddingTop;
    private float paddingLeft;

    private CustomStyle customSummary;

    private Runnable onResetListener;

    /**
     * Until setInited(true) is called, adjust() returns at once, so the fields and configs stay as
     * they are.
     */
    private boolean inited = false;

    @Override
    public void onCloseAnimation() {
        // Saves before the base close animation runs, and only when a save is pending.
        if (needsSave) {
            saveUserConfig();
        }
        super.onCloseAnimation();
    }

    /**
     * Configs are looked up by customSummary.name, so setCustomSummary must be called before the
     * first adjust. For example, paddingLeft 5 becomes 0.05 and lineSpace 12 becomes 1.2.
     */
    private void applyStyleConfig() {
        LayoutConfig readConfig = LayoutConfig.load(customSummary.name, 0);
        ReadStyleConfig styleConfig = ReadStyleConfig.load(customSummary.name);
        readConfig.setPaddingLeftRight(paddingLeft / 100);
        readConfig.setPaddingTopBottom(paddingTop / 100);
        styleConfig.setLineSpace(lineSpace / 10);
        styleConfig.setSectSpace(sectSpace / 10);
    }

    private void saveUserConfig() {
        // Uses the same scaling as applyStyleConfig, but writes to the shared user store instead
        // of the style's own configs.
        UserThemeStore settings = ConfigMgr.getInstance().getConfig_UserStore();
        settings.setLineSpace(lineSpace / 10);
        settings.setSectSapce(sectSpace / 10);
        settings.setPaddingTop(paddingTop / (float) 100);
        settings.setPaddingLeft(paddingLeft / (float) 100);
    }

    private boolean isCustomStyle() {
        // Throws if customSummary is still null, so the summary must be set before build.
        return ConfigMgr.getInstance().getReadConfig().mUseStyle.equals(customSummary.name);
    }

    @Override
    public void build(int action) {
        super.build(action);
        enableAnimation();
        ViewGroup v = ((ViewGroup) mInflater.inflate(R.layout.pop_read_distance_custom, null));
        // Only left and right padding come from the screen-shape array (indices 0 and 2); vertical
        // padding is zero.
        v.setPadding(DiffShapeScreenUtil.getPaddingArray()[0], 0, DiffShapeScreenUtil.getPaddingArray()[2], 0);
        mLineLine_SeekBar = (Line_SeekBar) v.findViewById(R.id.read_line);
        mDuanLine_SeekBar = (Line_SeekBar) v.findViewById(R.id.read_duan);
        mUDLine_SeekBar = (Line_SeekBar) v.findViewById(R.id.read_ud);
        mLRLine_SeekBar = (Line_SeekBar) v.findViewById(R.id.read_lr);
        backButton = (ImageView) v.findViewById(R.id.iv_back);
        resetView = v.findViewById(R.id.tv_reset);
        addButtom(v);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        resetView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                UserThemeStore settings = ConfigMgr.getInstance().getConfig_UserStore();
                // Reset does nothing when no user top padding has been stored.
                if (!settings.isPaddingTopSet()) {
                    return;
                }
                // Stored values are scaled back to progress units. rint rounds to the nearest
                // integer, so a float such as 4.9999 becomes 5 rather than being cut down to 4.
                float ud = settings.paddingTop * 100;
                float lr = settings.paddingLeft * 100;
                int udP = (int) Math.rint(ud);
                int lrP = (int) Math.rint(lr);

                float line = settings.lineSpace * 10F;
                float sect = settings.sectSpace * 10F;
                int lineP = (int) Math.rint(line);
                int sectP = (int) Math.rint(sect);
                // Rebinds each bar with min 0 and step 1. Each max is the matching default scaled
                // the same way, and each progress is the stored user value. These set* calls also
                // overwrite the fields.
                setLRDistance((int) (LayoutConfig.DEFAULT_PADDING_LR * 100F), 0, 1, lrP);
                setUDDistance((int) (LayoutConfig.DEFAULT_PADDING_TB * 100F), 0, 1, udP);
                setLineDistance((int) (ReadStyleConfig.defaultLineSpace * 10F), 0, 1, lineP);
                setDuanDistance((int) (ReadStyleConfig.defaultSectSpace * 10F), 0, 1, sectP);
                // The optional reset callback runs before the confirmation toast.
                if (getResetListener(WindowReadCustomDistance.this) != null) {
                    getResetListener(WindowReadCustomDistance.this).run();
                }
                APP.showToast("设置成功");
            }
        });

        mLineLine_SeekBar.setListenerSeek(this);
        mDuanLine_SeekBar.setListenerSeek(this);
        mLRLine_SeekBar.setListenerSeek(this);
        mUDLine_SeekBar.setListenerSeek(this);

        // The reset button is usable only when a user top padding has been stored.
        if (ConfigMgr.getInstance().getConfig_UserStore().isPaddingTopSet()) {
            resetView.setEnabled(true);
        } else {
            resetView.setEnabled(false);
            if (isCustomStyle()) {
                needsSave = true;
            }
        }
    }

    @Override
    public void onSeek(View v, int max, int index) {
        if (listenerSeek != null) {
            listenerSeek.onSeek(v, max, index);
        }
    }

    public WindowReadCustomDistance(Context context) {
        super(context);
    }

    public WindowReadCustomDistance(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WindowReadCustomDistance(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Stores progress as the current line spacing and binds the bar with a left and a right step
     * of minus and plus step. For example, step 1 makes each tap move by 1. The other three
     * setters follow the same pattern for their own field and bar.
     */
    public void setLineDistance(int Max, int min, int step, int progress) {
        lineSpace = progress;
        Aliquot mLeftAlique = new Aliquot(0, 0, 0);
        Aliquot mRightAliquot = new Aliquot(0, 0, 0);
        mLeftAlique.mAliquotValue = -step;
        mRightAliquot.mAliquotValue = step;
        mLineLine_SeekBar.bindAliquots(Max, min, progress, mLeftAlique, mRightAliquot, false);
    }

    public void setDuanDistance(int Max, int min, int step, int progress) {
        sectSpace = progress;
        Aliquot mLeftAlique = new Aliquot(0, 0, 0);
        Aliquot mRightAliquot = new Aliquot(0, 0, 0);
        mLeftAlique.mAliquotValue = -step;
        mRightAliquot.mAliquotValue = step;
        mDuanLine_SeekBar.bindAliquots(Max, min, progress, mLeftAlique, mRightAliquot, false);
    }

    public void setLRDistance(int Max, int min, int step, int progress) {
        paddingLeft = progress;
        Aliquot mLeftAlique = new Aliquot(0, 0, 0);
        Aliquot mRightAliquot = new Aliquot(0, 0, 0);
        mLeftAlique.mAliquotValue = -step;
        mRightAliquot.mAliquotValue = step;
        mLRLine_SeekBar.bindAliquots(Max, min, progress, mLeftAlique, mRightAliquot, false);
    }

    public void setUDDistance(int Max, int min, int step, int progress) {
        paddingTop = progress;
        Aliquot mLeftAlique = new Aliquot(0, 0, 0);
        Aliquot mRightAliquot = new Aliquot(0, 0, 0);
        mLeftAlique.mAliquotValue = -step;
        mRightAliquot.mAliquotValue = step;
        mUDLine_SeekBar.bindAliquots(Max, min, progress, mLeftAlique, mRightAliquot, false);
    }

    public void setListenerSeek(ListenerSeek listenerSeek) {
        this.listenerSeek = listenerSeek;
    }

    public CustomStyle getCustomSummary() {
        return customSummary;
    }

    public void setCustomSummary(CustomStyle summary) {
        customSummary = summary;
    }

    /**
     * Static accessor for the reset callback; it may return null.
     */
    public static Runnable getResetListener(WindowReadCustomDistance window) {
        return window.onResetListener;
    }

    public void setOnResetListener(Runnable resetListener) {
        onResetListener = resetListener;
    }

    @Override
    public void adjust(View view, int max, int progress) {
        // Finds the bar by reference and reads that bar's current progress instead of the progress
        // argument. The configs are updated even without an outer listener, but needsSave is set
        // only when a listener receives the event.
        if (!inited) {
            return;
        }
        if (view == mLineLine_SeekBar) {
            lineSpace = mLineLine_SeekBar.getSeekCurrProgress();
        } else if (view == mDuanLine_SeekBar) {
            sectSpace = mDuanLine_SeekBar.getSeekCurrProgress();
        } else if (view == mUDLine_SeekBar) {
            paddingTop = mUDLine_SeekBar.getSeekCurrProgress();
        } else if (view == mLRLine_SeekBar) {
            paddingLeft = mLRLine_SeekBar.getSeekCurrProgress();
        }
        applyStyleConfig();
        if (null != listenerSeek) {
            listenerSeek.adjust(view, max, progress);
            needsSave = true;
        }
    }

    public void setInited(boolean inited) {
        this.inited = inited;
    }
}
