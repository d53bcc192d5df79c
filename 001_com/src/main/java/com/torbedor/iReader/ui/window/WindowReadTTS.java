/*
 * Builds the text-to-speech settings panel, with a voice list, a quality list, a speed bar, a
 * timeout label and exit and "ting" buttons, and passes the user's choices to a
 * CacheEventListener. The caller stores the data with init and sets relationVisible through
 * showRelationTing or hideRelationTing before build, because build reads speed, supplierMode, the
 * id and name arrays, timeout and relationVisible only once. Voice and quality rows share one
 * highlight: voiceIndex is the highlighted row and qualityIndex is the list holding it.
 * updateVoiceSelection therefore clears the old row before it colours the new one. setTTSCheckText
 * and setTTSTimeout touch the built views, so they only work after build.
 */
package com.torbedor.iReader.ui.window;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbedor.iReader.View.box.Aliquot;
import com.torbedor.iReader.View.box.Line_SeekBar;
import com.torbedor.iReader.View.box.listener.ListenerSeek;
import com.torbedor.iReader.tools.DiffShapeScreenUtil;
import com.torbedor.read.edu.R;

import app.core.CacheEventListener;

public class WindowReadTTS extends WindowBase {

    private RelativeLayout tingView;                // 听书
    private LinearLayout voicesLayout;              // 听声音
    private LinearLayout voicesQualityLayout;       // 听音质
    private ImageView timeoutImage;                 // 时长Image，存在两个地方更新UI，抽取了一个变量
    private TextView timeoutText;                   // 时长Text
    private Line_SeekBar speedSeekBar;                // 语速
    private CacheEventListener listener;            // 事件回调
    private View exitView;                          // 退出
    private String[] voiceIds, voiceNames;          // 音效ids
    private String[] qualityIds, qualityNames;      // 音效id
    private int speed;                              // 语速->默认
    private int timeout;                            // 时长->默认
    /**
     * voiceIndex is the row that is highlighted now, and qualityIndex is the list it sits in (0
     * for voices, otherwise qualities), so the next selection knows which row to clear.
     */
    private int voiceIndex, qualityIndex;           // 选中的位置，上一次选中的类型
    private int checkType;                          // 0：音色    1：音质
    private int supplierMode;                       // 1：显示供应商
    private boolean relationVisible;

    public WindowReadTTS(Context context) {
        super(context);
    }

    public WindowReadTTS(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WindowReadTTS(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 从指定列取值的位置，找不到返回0
     */
    private int indexOfValue(String value, String[] strings) {
        // A null value or null array gives length 0 and skips the loop, so the result is 0. A
        // missing value also returns 0, so row 0 is chosen for unknown ids: with {"a","b"}, "b"
        // gives 1 and "z" gives 0.
        int length = (value == null || strings == null) ? 0 : strings.length;
        for (int i = 0; i < length; i++) {
            if (strings[i].equals(value)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * 初始化音色，音质
     */
    private void initVoices() {
        // 动态扩展分类
        addVoiceViews(voiceIds, voiceNames, 0);
        // Quality rows go into voicesQualityLayout with qualityClickListener, and voice rows go
        // into voicesLayout, based on the last argument.
        addVoiceViews(qualityIds, qualityNames, 1);
    }

    /**
     * 根据声音ids 扩展View
     *
     * @param i    0：音色   1：音质
     */
    private boolean addVoiceViews(String[] voicesIds, String[] voicesNames, int i) {
        // The loop runs over voicesIds, so voicesNames must be at least as long or the name lookup
        // throws ArrayIndexOutOfBoundsException.
        if (voicesIds == null || voicesNames == null)
            return false;
        ViewGroup v;
        for (int index = 0; index < voicesIds.length; index++) {
            v = (ViewGroup) mInflater.inflate(R.layout.tts_block_voices, null);
            TextView tv = (TextView) v.findViewById(R.id.tts_voice);
            // The row index, id and name are stored as tags so that onVoiceSelected can read them
            // back from the tapped view with no other lookup.
            v.setTag(R.id.tts_voice_index_key, index);
            v.setTag(R.id.tts_voice_ids_key, voicesIds[index]);
            v.setTag(R.id.tts_voice_name_key, voicesNames[index]);
            tv.setText(voicesNames[index]);

            if (i == 0) {
                v.setOnClickListener(voiceClickListener);
                voicesLayout.addView(v);
            } else {
                v.setOnClickListener(qualityClickListener);
                voicesQualityLayout.addView(v);
            }

        }
        return false;
    }

    /**
     * 根据index选中音色与音质
     *
     * @param v   被选中的View
     * @param voH true:音色   false：音质
     */
    private void onVoiceSelected(View v, boolean voH) {
        // Without a listener a tap changes nothing, not even the highlight.
        if (listener == null)
            return;

        final int id = (int) v.getTag(R.id.tts_voice_index_key);
        String ids = (String) v.getTag(R.id.tts_voice_ids_key);
        String name = (String) v.getTag(R.id.tts_voice_name_key);

        // check starts true, and the listener's onCheck (type 0 for voice, 1 for quality) can veto
        // the switch by returning false.
        boolean check = true;
        if (voH) {
            if (listener != null) {
                check = listener.onCheck(0, ids);
            }
        } else {
            if (listener != null) {
                check = listener.onCheck(1, ids);
            }
        }

        // Only an accepted choice updates checkType before onReport and the highlight, because
        // updateVoiceSelection uses checkType to pick the target list.
        if (check) {
            checkType = voH ? 0 : 1;
            listener.onReport(checkType, ids, name);// 切换后更新
            updateVoiceSelection(id);
        }
    }

    /**
     * 更新时长显示
     */
    @SuppressLint("SetTextI18n")
    private void updateTimeoutText() {
        // Zero or a negative timeout, such as -1, shows "00:00" with the normal clock icon.
        if (timeout <= 0) {
            timeoutText.setText("00:00");
            timeoutText.setTextColor(getResources().getColor(R.color.menu_setting_text));
            timeoutImage.setImageResource(R.drawable.img_clock_selector);
        } else {
            // A positive value is shown as whole minutes, so 30 becomes "30:00" in the accent
            // colour.
            timeoutText.setText(timeout + ":00");
            timeoutText.setTextColor(getResources().getColor(R.color.color_common_text_accent));
            timeoutImage.setImageResource(R.drawable.icon_read_clock_focus);
        }

    }

    /**
     * 更新音效选中颜色
     */
    private void updateVoiceSelection(int index) {
        int unselectedColor = getResources().getColor(R.color.menu_setting_text);
        int selectedColor = getResources().getColor(R.color.color_common_text_accent);

        // 清除上一次选中
        ViewGroup v = qualityIndex == 0 ? voicesLayout : voicesQualityLayout;
        // The previous row is cleared in the list that qualityIndex records, which may differ from
        // the list of the new row.
        highlightVoice(v, voiceIndex, unselectedColor);
        // 选中控件
        v = checkType == 0 ? voicesLayout : voicesQualityLayout;
        // The stored index is the one highlightVoice actually used, which may have been reset to
        // 0.
        voiceIndex = highlightVoice(v, index, selectedColor);

        // Example: quality row 2 is lit (qualityIndex 1, voiceIndex 2) and voice row 1 is tapped.
        // Quality row 2 is cleared, voice row 1 is coloured, and voiceIndex becomes 1 and
        // qualityIndex 0.
        qualityIndex = checkType;
    }

    /**
     * An index past the last child falls back to 0, and an empty group colours nothing and returns
     * 0. A null group returns the index unchanged.
     */
    private int highlightVoice(ViewGroup viewGroup, int index, int color) {
        if (viewGroup != null && index >= viewGroup.getChildCount()) {
            index = 0;
        }
        if (viewGroup != null && index < viewGroup.getChildCount()) {
            View viewChild = viewGroup.getChildAt(index);
            TextView tv = (TextView) viewChild.findViewById(R.id.tts_voice);
            tv.setTextColor(color);
        }
        return index;
    }

    /**
     * 点中了听音质
     */
    private OnClickListener qualityClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            onVoiceSelected(v, false);
        }
    };

    private OnClickListener voiceClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            onVoiceSelected(v, true);
        }
    };

    /**
     * 点中了听节目、时长或者退出
     */
    private OnClickListener mainClickListener = new OnClickListener() {

        // Tapping the exit view calls onClose, tapping the timeout icon or text calls onStart, and
        // tapping tingView calls onStop. Any other view is ignored.
        @Override
        public void onClick(View v) {
            if (v == exitView) {
                if (listener != null) {
                    listener.onClose();
                }
            } else if (v == timeoutImage || v == timeoutText) {
                if (listener != null) {
                    listener.onStart();
                }
            } else if (v == tingView) {
                if (listener != null) {
                    listener.onStop();
                }
            }
        }
    };

    /**
     * 移动了语速
     */
    private ListenerSeek seekListener = new ListenerSeek() {

        // Each seek passes the bar's value straight to onSpeedChange.
        @Override
        public void onSeek(View v, int value, int send) {
            if (listener != null)
                listener.onSpeedChange(value);
        }

        @Override
        public void adjust(View v, int value, int send) {

        }
    };

    //-------------------------------------------------------------------------------------------//
    //---------------------------------------外部方法--------------------------------------------//
    //-------------------------------------------------------------------------------------------//

    /**
     * 建立
     */
    @Override
    public void build(int layoutId) {
        // The base build runs first, because mInflater and addButtom are used below.
        super.build(layoutId);

        enableAnimation();

        // 赋于布局文件
        ViewGroup v = (ViewGroup) mInflater.inflate(R.layout.pop_read_tts, null);

        // Only the left padding is taken from the screen-shape array, and the other sides are set
        // to zero.
        int[] arg = DiffShapeScreenUtil.getPaddingArray();
        v.setPadding(arg[0], 0, 0, 0);

        // 听节目 Text范围不好得到 以一个View代替 避免写List
        tingView = (RelativeLayout) v.findViewById(R.id.tts_text_ting_view);
        // 听声音
        voicesLayout = ((LinearLayout) v.findViewById(R.id.tts_voices));
        // 听音质
        voicesQualityLayout = (LinearLayout) v.findViewById(R.id.tts_voices_quality);
        // 时长
        timeoutImage = (ImageView) v.findViewById(R.id.tts_timeout);
        // 语速
        speedSeekBar = (Line_SeekBar) v.findViewById(R.id.tts_speed);
        // 退出
        exitView = v.findViewById(R.id.tts_exit);
        // 供应商标识
        if (supplierMode == 1)
            v.findViewById(R.id.supplier).setVisibility(VISIBLE);
        timeoutText = (TextView) v.findViewById(R.id.tts_timeout_str);

        // 构造语速
        Aliquot speedGaugeLeft = new Aliquot("慢", 0, 1);
        Aliquot speedGaugeRight = new Aliquot("快", 0, 0);

        // The left mark gets value -1 and the right mark 1, while speed from init sets the bar's
        // start position.
        speedGaugeLeft.mAliquotValue = -1;
        speedGaugeRight.mAliquotValue = 1;
        speedSeekBar.bindAliquots(100, 1, speed, speedGaugeLeft, speedGaugeRight, false);

        // 初始化音色音质
        initVoices();

        // 时长初始化
        updateTimeoutText();
        // 加底部
        addButtom(v);

        // relationVisible is read here only, so changing it after build has no effect until the
        // next build.
        if (relationVisible) {
            tingView.setVisibility(View.VISIBLE);
        } else {
            tingView.setVisibility(View.GONE);
        }


        // Listeners are attached after every view has been found and filled in.
        tingView.setOnClickListener(mainClickListener);      // 听节目
        timeoutText.setOnClickListener(mainClickListener);
        timeoutImage.setOnClickListener(mainClickListener);  // 时长
        speedSeekBar.setListenerSeek(seekListener);          // 语速
        exitView.setOnClickListener(mainClickListener);      // 退出
    }

    /**
     * 初始化语速，时长，音色，音质，供应商
     */
    public void init(int speed, int timeout, String[] voiceIds, String[] voiceName, String[] qualityIds, String[] qualityNames, int boost) {
        // boost is stored as supplierMode, where 1 makes build show the supplier view.
        this.speed = speed;
        this.timeout = timeout;
        this.voiceIds = voiceIds;
        this.qualityIds = qualityIds;
        this.voiceNames = voiceName;
        this.qualityNames = qualityNames;
        this.supplierMode = boost;
    }

    /**
     * 更新时长
     */
    public void setTTSTimeout(int last) {
        // The label is refreshed at once, so timeoutText must already exist from build.
        timeout = last;
        updateTimeoutText();
    }

    public void showRelationTing() {
        relationVisible = true;
    }

    public void hideRelationTing() {
        relationVisible = false;
    }

    /**
     * type 0 looks up voH among the voice ids, and any other type looks up tts among the quality
     * ids. An unknown id highlights row 0 of that list.
     */
    public void setTTSCheckText(int type, String voH, String tts) {
        checkType = type;
        int index = type == 0 ? indexOfValue(voH, voiceIds) : indexOfValue(tts, qualityIds);
        updateVoiceSelection(index);
    }

    /**
     * 设置回调接口
     */
    public void setListener(CacheEventListener listener) {
        this.listener = listener;
    }


}
