/*
 * Shows an idiom-guessing puzzle inside a caller-supplied ViewGroup and tells a listener whether
 * the user solved it or closed it. The constructor picks a random four-character idiom and a
 * shuffled order of its characters. show() must run next, because it inflates the layout and
 * builds the four answer tiles and four option tiles that every later reset or click reads.
 * onClick moves characters between the two rows, records in answerSlots which option tile fills
 * each answer slot, and checks the word once all four slots are filled. Wrong answers shake the
 * panel and reset the puzzle, either after one second or, on the third miss, after a ten-second
 * countdown; dismiss() detaches the view and stops any countdown.
 */
package com.torbedor.iReader.read.ui;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.View.box.NightShadowRelativeLayout;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.CustomGridLayout;
import com.torbedor.iReader.ui.view.widget.WHRatioImageView;
import com.torbedor.iReader.ui.view.widget.WHRatioTextView;
import com.torbedor.read.edu.R;

import java.util.Arrays;
import java.util.Random;

import app.core.WobbleAnimation;

public class PeldeVoDialog implements View.OnClickListener {
    /**
     * Every entry must be exactly four characters long, because the tile code indexes charAt(0..3)
     * through charOrder and compares the assembled four-tile text against the whole entry.
     */
    private static final String[] IDIOMS = {
            "百里挑一", "金玉满堂", "背水一战", "霸王别姬", "情不自禁", "废寝忘食", "海阔天空",
            "情非得已", "满腹经纶", "四面楚歌", "黄道吉日", "天下无双", "偷天换日", "两小无猜", "花容月貌",
            "风和日丽", "金玉良言", "万寿无疆", "度日如年", "琳琅满目", "翻天覆地", "八仙过海", "斩草除根",
            "勇往直前", "逍遥法外", "落井下石", "秀色可餐", "气冲霄汉", "包罗万象", "天壤之别", "鬼斧神工",
            "过目不忘", "顶天立地", "药到病除", "春意盎然", "草长莺飞", "万里无云", "冰天雪地", "风雪交加",
            "寒冬腊月", "姹紫嫣红", "沁人心脾", "争奇斗艳", "国色天香", "举世闻名", "沧海桑田", "诗情画意",
            "心旷神怡", "肝胆相照", "奋不顾身", "舍己为公", "一尘不染", "雪中送炭", "谈笑风生", "眉开眼笑",
            "独具慧眼", "眼疾手快", "望眼欲穿", "门当户对", "沧海一粟", "学海无涯", "品头论足", "恍然大悟",
            "如释重负", "前程似锦", "风雨同舟", "东张西望", "天荒地老", "花言巧语", "千头万绪", "流言蜚语",
            "胡言乱语", "黄粱一梦", "黑白分明", "阳春白雪", "九霄云外", "珠光宝气", "五花八门", "千姿百态",
            "小试牛刀", "如虎添翼", "投鼠忌器", "卧虎藏龙", "守株待兔", "虎头蛇尾", "犬马之劳", "蛛丝马迹",
            "鹤立鸡群", "鸡毛蒜皮", "走马观花", "汗马功劳", "海纳百川", "锦上添花", "喜出望外", "心花怒放",
            "胸有成竹", "促膝长谈", "患难之交", "同心协力", "形影不离", "荣辱与共", "牢不可破", "全神贯注",
            "坐立不安", "泰然自若", "漫不经心", "张口结舌", "学无止境", "全力以赴", "火眼金睛", "刻舟求剑",
            "井底之蛙", "点石成金", "南辕北辙", "程门立雪", "鞠躬尽瘁", "乐不思蜀", "才高八斗", "妙笔生花",
            "完璧归赵", "望梅止渴", "精忠报国", "入木三分", "两袖清风", "单刀赴会", "纸上谈兵", "闻鸡起舞",
            "自强不息", "根深蒂固", "湖光山色", "意味深长", "错落有致", "安居乐业", "百舸争流", "惊涛拍岸",
            "鸡飞狗跳", "一碧如洗", "惊涛骇浪", "唉声叹气", "卧薪尝胆", "美不胜收", "老马识途", "车水马龙",
            "华灯初上", "身经百战", "书山有路", "萍水相逢", "百尺竿头", "运筹帷幄", "风云变幻", "有恃无恐",
            "文思泉涌", "别来无恙", "精妙绝伦", "浑然天成", "义无反顾", "按兵不动", "轻举妄动", "兴风作浪",
            "烟波浩渺", "揠苗助长", "相得益彰", "绝处逢生", "兵临城下", "叶公好龙", "沉鱼落雁", "插翅难逃",
            "掌上明珠", "迫不及待", "学富五车", "巾帼英雄", "博古通今", "温文尔雅", "同舟共济", "柳暗花明",
            "唇亡齿寒", "一网打尽", "国泰民安", "世外桃源", "峰回路转", "囫囵吞枣", "熟能生巧", "浮光掠影",
            "两全其美", "寻根问底", "料事如神", "才华横溢", "救死扶伤", "冰清玉洁", "高朋满座", "众志成城",
            "成群结队", "欲言又止", "闪烁其词", "口若悬河", "高谈阔论", "与时俱进", "知人善任", "任人唯贤",
            "万众一心", "舍生取义", "壮志凌云", "无地自容", "相濡以沫", "万箭穿心", "相见恨晚", "石破天惊",
            "棋逢对手", "画蛇添足", "画饼充饥", "振奋人心", "大开眼界", "千钧一发", "白驹过隙", "未雨绸缪",
            "以德服人", "登堂入室", "张灯结彩", "相形见绌", "赤子之心", "迫在眉睫", "红颜知己", "狐假虎威",
            "天高地厚", "千方百计", "空穴来风", "作茧自缚", "杞人忧天", "镜花水月", "风华正茂", "一帆风顺",
            "鹏程万里", "大浪淘沙", "迷途知返", "任重道远", "宁缺毋滥", "毛遂自荐", "捉襟见肘", "贻笑大方",
            "身不由己", "不可一世", "鞭长莫及", "君子好逑", "飞黄腾达", "退避三舍", "称心如意", "天伦之乐",
            "过犹不及", "水落石出", "爱屋及乌", "望洋兴叹", "昙花一现", "潜移默化", "持之以恒", "一马当先",
            "风华绝代", "来历不明", "一叶障目", "言简意赅", "神机妙算", "天衣无缝", "坐井观天", "世态炎凉",
            "江郎才尽", "惊弓之鸟", "监守自盗", "心如止水", "平步青云", "约法三章", "周而复始", "身体力行",
            "热火朝天", "取长补短", "白日做梦", "十指连心", "不由自主", "春风化雨", "瓜田李下", "一表人才",
            "先入为主", "舍己为人", "火烧眉毛", "一心一意", "炎黄子孙", "古今中外", "自以为是", "面目全非",
            "满面春风", "一事无成", "头头是道", "安身立命", "百花齐放", "青山绿水", "旁若无人", "落地生根",
            "念念不忘", "助人为乐", "人来人往", "先人后己", "乐极生悲", "落花流水", "鸟语花香", "自由自在",
            "古往今来", "白手起家", "语重心长", "目中无人", "春暖花开", "心直口快", "南来北往", "狗急跳墙",
            "美中不足", "十全十美", "百发百中", "三心二意", "水深火热", "面红耳赤", "一言为定", "风平浪静",
            "天罗地网", "答非所问", "千军万马", "推陈出新", "显而易见", "哄堂大笑", "弱肉强食", "名胜古迹",
            "实话实说", "志同道合", "欣欣向荣", "五谷丰登", "过眼云烟", "一鸣惊人", "另眼相看", "后继有人",
            "求之不得", "一知半解", "灵丹妙药", "奇形怪状", "五彩缤纷", "感恩戴德", "谢天谢地", "感同身受",
            "垂头丧气", "心灰意冷", "万念俱灰", "自暴自弃", "黯然销魂", "大失所望", "心如刀割", "切肤之痛",
            "怒火中烧", "忍无可忍", "欢天喜地", "欢欣鼓舞", "喜从天降", "兴高采烈", "兴致勃勃", "乐不可支",
            "手舞足蹈", "拍手称快", "忧心忡忡", "忐忑不安", "方寸大乱", "心烦意乱", "神魂颠倒", "心神不定",
            "心乱如麻", "惘然若失", "如坐针毡", "抓耳挠腮", "欣喜若狂", "悲喜交集", "百感交集", "感人肺腑",
            "动人心弦", "心潮澎湃", "大惊失色", "从容不迫", "毛骨悚然", "金玉良缘", "愚公移山", "魑魅魍魉",
            "精卫填海", "海市蜃楼", "高山流水", "金枝玉叶", "穿针引线", "无忧无虑", "落叶归根", "惊天动地",
            "滔滔不绝"
    };
    /**
     * Stored under R.id.tag_key on each tile so onClick can tell answer-row tiles from option-row
     * tiles; the plain tag holds the tile's column, 0 to 3.
     */
    private static final int FIRST_GRID_TAG = 1;
    private static final int SECOND_GRID_TAG = 2;
    private Context context;
    private View dialogView;
    private NightShadowRelativeLayout contentRoot;
    private View closeButton;
    private View changeButton;
    private CustomGridLayout answerGrid;
    private CustomGridLayout optionGrid;
    private View answerErrorView;
    private View changeIconView;
    private UnlockResultListener resultListener;
    private View errorCountDownView;
    private TextView errorCountDownText;
    private CountDownTimer countDownTimer;

    // 猜成语相关数据
    private boolean verifyMode; // 是否为验证模式
    /**
     * charOrder[i] is the position within the current idiom of the character shown on option tile
     * i; it is always a permutation of 0..3.
     */
    private int[] charOrder;
    /**
     * answerSlots[j] holds the option-tile index placed in answer slot j, or -1 when the slot is
     * empty.
     */
    private int[] answerSlots;
    private int idiomIndex;
    /**
     * Number of non-negative entries in answerSlots; reaching 4 triggers the answer check.
     */
    private int filledCount;
    /**
     * Wrong full answers since the last countdown; it is not cleared by resetPuzzle, only when the
     * ten-second countdown finishes.
     */
    private int errorCount;
    /**
     * Posted on answerErrorView after a wrong answer, so resetPuzzle can remove it if the user
     * changes the puzzle first.
     */
    private Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            resetPuzzle();
        }
    };

    /**
     * Only prepares the puzzle state; no views exist until show() is called.
     */
    public PeldeVoDialog(Context context, boolean verifyMode) {
        this.context = context;

        charOrder = pickRandomIndices(0, 4, 4);
        answerSlots = new int[4];
        Arrays.fill(answerSlots, -1);
        filledCount = 0;
        errorCount = 0;
        advanceIdiomIndex();

        this.verifyMode = verifyMode;
    }

    /**
     * Returns count distinct values from [fromIndex, toIndex) by partial shuffle: each pick is
     * swapped out with the last unused value. Example with 0..3: nums=[0,1,2,3], picking index 1
     * gives 1 and nums becomes [0,3,2,3]; the next pick draws only from the first three entries.
     * count must not exceed the range, or nextInt gets a bound of zero and throws.
     */
    private int[] pickRandomIndices(int fromIndex, int toIndex, int count) {
        int range = toIndex - fromIndex;
        int[] nums = new int[range];
        for (int i = 0; i < range; i++) {
            nums[i] = i + fromIndex;
        }

        int[] selected = new int[count];
        Random rnd = new Random();
        for (int k = 0; k < selected.length; k++) {
            int randIdx = rnd.nextInt(range - k);
            selected[k] = nums[randIdx];
            // 把随机抽走的 nums[randIdx] 剔出数组，防止重复
            nums[randIdx] = nums[range - 1 - k];
        }
        return selected;
    }

    /**
     * Loads a different idiom and redraws both rows; it needs the views from show(). errorCount is
     * left untouched.
     */
    private void resetPuzzle() {
        advanceIdiomIndex();
        charOrder = pickRandomIndices(0, 4, 4);
        Arrays.fill(answerSlots, -1);
        filledCount = 0;

        // Drops a pending delayed reset so that a manual change during the one-second error
        // display does not trigger a second reset.
        answerErrorView.removeCallbacks(resetRunnable);
        answerErrorView.setVisibility(View.GONE);

        for (int i = 0; i < answerGrid.getChildCount(); i++) {
            WHRatioTextView tv = (WHRatioTextView) answerGrid.getChildAt(i);
            tv.setText("");
            tv.setBackgroundResource(R.drawable.remind_unlock_unselect);
        }

        // Option tiles are made visible again because placed characters hide them.
        for (int i = 0; i < optionGrid.getChildCount(); i++) {
            WHRatioTextView tv = (WHRatioTextView) optionGrid.getChildAt(i);
            tv.setText(String.valueOf(IDIOMS[idiomIndex].charAt(charOrder[i])));
            tv.setBackgroundResource(R.drawable.remind_unlock_select);
            tv.setVisibility(View.VISIBLE);
        }
    }

    public int advanceIdiomIndex() {
        // Adding 1 to length-1 before the modulo means the new index always differs from the
        // current one. Example with 400 entries: at index 398, a step of 5 gives 403 % 400 = 3.
        int newIndex = idiomIndex + (new Random().nextInt(IDIOMS.length - 1) + 1);
        newIndex = newIndex % IDIOMS.length;
        idiomIndex = newIndex;
        return newIndex;
    }

    /**
     * Cancelling the timer stops onFinish from resetting views after the dialog is gone.
     */
    public void dismiss() {
        BookSHUtil.removeFromParent(dialogView);
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    /**
     * Showing is judged only by whether the inflated view is still attached to a parent.
     */
    public boolean isShowing() {
        return dialogView != null && dialogView.getParent() != null;
    }

    /**
     * Only informs the listener; it does not detach the view, so the close button calls dismiss()
     * first.
     */
    public void notifyCancelled() {
        if (resultListener != null) {
            resultListener.onCancel();
        }
    }

    /**
     * Each call inflates a fresh view and adds it to parent with full size; idiomIndex and
     * charOrder from the constructor fill the option row.
     */
    public void show(ViewGroup parent) {
        dialogView = View.inflate(context, R.layout.dialog_remind_unlock, null);
        // The root is made clickable so touches on the backdrop are consumed here; onClick ignores
        // it because it has no tag_key.
        dialogView.setOnClickListener(this);
        WHRatioImageView remindHead = dialogView.findViewById(R.id.remind_unlock_head);
        // Header keeps a 416:124 width-to-height ratio.
        remindHead.setRatio(416f / 124);

        if (verifyMode) {
            ((ImageView) dialogView.findViewById(R.id.remind_unlock)).setImageResource(R.drawable.remind_verify);
        }

        // The panel gets 8dp rounded corners, and its height is derived from the screen width less
        // 48dp at a 312:351 width-to-height ratio. Example: width 1080px with 48dp equal to 144px
        // gives 936 * 351 / 312 = 1053px.
        contentRoot = dialogView.findViewById(R.id.content_root);
        int radius = Util.dipToPixel2(context, 8);
        contentRoot.setRadius(radius, radius);
        // ratio 312/351
        contentRoot.getLayoutParams().height = (DeviceInfor.DisplayWidth() - Util.dipToPixel2(48)) * 351 / 312;

        closeButton = dialogView.findViewById(R.id.remind_unlock_close);
        closeButton.setOnClickListener(this);

        changeButton = dialogView.findViewById(R.id.remind_unlock_change);
        changeButton.setOnClickListener(this);

        answerGrid = dialogView.findViewById(R.id.grid_first);
        answerGrid.setColumnNumber(4);
        answerErrorView = dialogView.findViewById(R.id.answer_error);
        changeIconView = dialogView.findViewById(R.id.iv_change);
        View dividerLine = dialogView.findViewById(R.id.divide);
        dividerLine.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        errorCountDownView = dialogView.findViewById(R.id.error_count_down);
        errorCountDownText = dialogView.findViewById(R.id.text_error_countdown);

        // One LayoutParams instance is shared by all eight tiles.
        LinearLayout.LayoutParams itemLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // 初始化第一排
        for (int i = 0; i < 4; i++) {
            WHRatioTextView item = new WHRatioTextView(context);
            item.setRatio(1);
            // The column index is later used both as the child index in its grid and as a value in
            // answerSlots.
            item.setTag(i);
            item.setTag(R.id.tag_key, FIRST_GRID_TAG);
            item.setTextColor(Color.WHITE);
            item.setTextSize(28f);
            item.setGravity(Gravity.CENTER);
            item.setOnClickListener(this);

            item.setBackgroundResource(R.drawable.remind_unlock_unselect);
            answerGrid.addView(item, itemLayoutParams);
        }

        // 初始化第二排
        optionGrid = dialogView.findViewById(R.id.grid_second);
        optionGrid.setColumnNumber(4);
        for (int i = 0; i < 4; i++) {
            WHRatioTextView item = new WHRatioTextView(context);
            item.setRatio(1);
            item.setTag(i);
            item.setTag(R.id.tag_key, SECOND_GRID_TAG);
            item.setTextColor(Color.WHITE);
            item.setTextSize(28f);
            item.setGravity(Gravity.CENTER);
            // Option tile i shows the character at position charOrder[i] of the current idiom.
            item.setText(String.valueOf(IDIOMS[idiomIndex].charAt(charOrder[i])));
            item.setOnClickListener(this);

            item.setBackgroundResource(R.drawable.remind_unlock_select);
            optionGrid.addView(item, itemLayoutParams);
        }

        ViewGroup.LayoutParams dialogLayoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        parent.addView(dialogView, dialogLayoutParams);
    }

    @Override
    public void onClick(View v) {
        // The close button dismisses before notifying, so the listener sees the dialog already
        // removed.
        if (v == closeButton) {
            dismiss();
            notifyCancelled();
        } else if (v == changeButton) {
            // The change button loads a new idiom at once and spins its icon two full turns in
            // 250ms.
            resetPuzzle();
            ObjectAnimator animator = ObjectAnimator.ofFloat(changeIconView, "rotation", 0f, 720f);
            animator.setDuration(250);
            animator.start();
        } else if (v.getTag(R.id.tag_key) != null) {
            // Only tiles carry tag_key, so other clicks, including the backdrop, fall through with
            // no effect.
            int type = (int) v.getTag(R.id.tag_key);
            int index = (int) v.getTag();
            if (type == SECOND_GRID_TAG) {
                // INVISIBLE rather than GONE keeps the remaining option tiles in their columns.
                optionGrid.getChildAt(index).setVisibility(View.INVISIBLE);
                int emptySlot = 0;
                // Finds the leftmost empty slot, stopping at 3; since at most four option tiles
                // can be visible and slots are emptied in step with them, slot 3 is free whenever
                // the first three are full.
                while (answerSlots[emptySlot] >= 0 && emptySlot < 3) {
                    emptySlot++;
                }

                answerSlots[emptySlot] = index;
                WHRatioTextView tv = (WHRatioTextView) answerGrid.getChildAt(emptySlot);
                tv.setText(String.valueOf(IDIOMS[idiomIndex].charAt(charOrder[index])));
                tv.setBackgroundResource(R.drawable.remind_unlock_select);

                filledCount += 1;
                if (filledCount == 4) {
                    StringBuilder sb = new StringBuilder(4);
                    for (int i = 0; i < answerGrid.getChildCount(); i++) {
                        sb.append(((WHRatioTextView) answerGrid.getChildAt(i)).getText());
                    }

                    // The answer row's text is read in column order and must equal the idiom
                    // exactly.
                    if (sb.toString().equals(IDIOMS[idiomIndex])) {
                        dismiss();
                        if (resultListener != null) {
                            resultListener.onSuccess();
                        }
                    } else {
                        // The first two misses show the error view and reset after one second; the
                        // third starts the countdown.
                        errorCount += 1;
                        if (errorCount < 3) {
                            answerErrorView.setVisibility(View.VISIBLE);
                            answerErrorView.postDelayed(resetRunnable, 1000);
                        } else {
                            // 累计错3次，显示10秒倒计时，结束后重置
                            errorCountDownView.setVisibility(View.VISIBLE);
                            // During the countdown the error view stays hidden, so answer tiles
                            // can still be cleared, but the puzzle only resets when the timer
                            // ends.
                            countDownTimer = new CountDownTimer(10000, 500) {
                                // 共10秒，每500毫秒刷新一次
                                @Override
                                @SuppressLint("SetTextI18n")
                                public void onTick(long millisUntilFinished) {
                                    LOG.E("LOG", "CountDownTimer onTick:" + millisUntilFinished);
                                    // Remaining time is rounded up to whole seconds. Example:
                                    // 9400ms gives ceil(9.4) = 10, shown as "10S"; 500ms gives
                                    // "1S".
                                    errorCountDownText.setText((int) Math.ceil(millisUntilFinished / 1000.0f) + "S");
                                }

                                @Override
                                public void onFinish() {
                                    LOG.E("LOG", "CountDownTimer onFinish");
                                    // After ten seconds the puzzle is reset and the miss count
                                    // starts again from zero.
                                    resetPuzzle();
                                    errorCountDownView.setVisibility(View.GONE);
                                    errorCount = 0;
                                }
                            }.start();
                        }
                        // Every wrong answer shakes the panel for 400ms, whether a short reset or
                        // a countdown follows.
                        Animation animation = new WobbleAnimation();
                        animation.setDuration(400);
                        contentRoot.startAnimation(animation);
                    }
                }
            } else if (type == FIRST_GRID_TAG) {
                // Clearing a slot is ignored while the error view is shown, so the one-second
                // wrong answer stays visible until reset.
                if (answerSlots[index] >= 0 && answerErrorView.getVisibility() != View.VISIBLE) {
                    WHRatioTextView tv = (WHRatioTextView) answerGrid.getChildAt(index);
                    tv.setText("");
                    tv.setBackgroundResource(R.drawable.remind_unlock_unselect);

                    // The option tile that supplied this slot is shown again with its character
                    // rewritten from charOrder.
                    tv = (WHRatioTextView) optionGrid.getChildAt(answerSlots[index]);
                    tv.setVisibility(View.VISIBLE);
                    tv.setText(String.valueOf(IDIOMS[idiomIndex].charAt(charOrder[answerSlots[index]])));
                    // Marking the slot empty lets the next option click fill it again, since the
                    // slot search takes the leftmost empty slot.
                    answerSlots[index] = -1;
                    filledCount -= 1;
                }
            }
        }
    }

    /**
     * Without a listener, success and cancel still dismiss or reset the view but report nothing.
     */
    public void setUnlockResultListener(UnlockResultListener resultListener) {
        this.resultListener = resultListener;
    }

    /**
     * onSuccess fires after a correct answer once the view is removed; onCancel fires only from
     * the close button.
     */
    public interface UnlockResultListener {
        void onSuccess();
        void onCancel();
    }
}
