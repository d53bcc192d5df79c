/*
 * Runs a four-character idiom puzzle as an overlay that must be solved to unlock. show() inflates
 * the layout into a given ViewGroup and builds two rows of four cells: the bottom row holds the
 * current idiom's characters in shuffled order, and the top row starts empty. Taps move characters
 * between the rows. mCharOrder maps each bottom cell to a character position, and mSelectedSlots
 * maps each top cell back to the bottom cell it came from. When all four top cells are filled,
 * their text is compared with the idiom: a match removes the overlay and calls onUnlocked, while a
 * miss either resets after a short hint or, on the third miss, locks the board behind a 10 second
 * countdown. show() must run before any tap or reset, because those paths use views it creates.
 */
package app.peldevo;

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

import android.view.animation.AnimationUtils;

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

/**
 * 实现说明：
 * 将成语的4个汉字打乱顺序，依次点击组成正确的成语，成语从内置的成语库中随机选择
 */
public class PeldeVoDialog implements View.OnClickListener {

    /**
     * Stored under R.id.tag_key on each grid cell so onClick can tell which row was tapped; the
     * cell's plain tag holds its 0-3 column.
     */
    public static final int TAG_TOP = 1;    // 上面的框
    public static final int TAG_BOTTOM = 2; // 下面待点击的框

    public Context mContext;
    /**
     * Null until show() inflates it; isShowing() and cleanup() both depend on whether it is
     * attached to a parent.
     */
    public View mRootView;          // 整个dialog 的根布局
    public View mCloseView;         // 关闭按钮
    public View mChangeView;        // 换一组
    /**
     * Filled with four WHRatioTextView cells in show(); resetBoard and onClick cast its children
     * to that type.
     */
    public CustomGridLayout mFirstGrid;   // 上面空白的框
    /**
     * Filled with four WHRatioTextView cells in show(); a tapped cell is made INVISIBLE rather
     * than removed, so child indexes always match columns.
     */
    public CustomGridLayout mSecondGrid;  // 下面待点击的框
    /**
     * Example: if it is {2,0,3,1}, bottom cell 0 shows the idiom's character at index 2 and bottom
     * cell 3 shows the one at index 1. It is replaced with a new permutation on every reset.
     */
    public int[] mCharOrder;        // 存放 0-3 的随机顺序，对应成语中每个字的位置
    /**
     * An entry of -1 means that top cell is empty. Example: after tapping bottom cells 3 then 1,
     * it reads {3,1,-1,-1}. Top cell k is right exactly when mCharOrder[mSelectedSlots[k]] equals
     * k.
     */
    public int[] mSelectedSlots;    // 把点击的下面对应的上面位置记录下来，下面->mSelectedSlots(0,1,2,3)->上面

    /**
     * Starts at 0 and is changed only by nextIdiom(), which keeps it within 0 to IDIOMS.length-1.
     */
    public int mIdiomIndex;         // mIdiomIndex对应的成语，及成语库列表的下标
    /**
     * Kept equal to the number of non-negative entries in mSelectedSlots; the answer is checked
     * only when it reaches 4.
     */
    public int mFilledCount;        // 上面框已填入的个数
    public View mAnswerErrorView;   // 答案错误的提示view
    public View mChangeIcon;        // 换一组的icon
    public View mErrorCountDownView; // 错误3次后的10s倒计时的提示
    public TextView mCountDownText; // 倒计时秒数
    /**
     * Null until the third wrong answer. A new timer is created for each lock, and cleanup()
     * cancels the latest one.
     */
    public CountDownTimer mCountDownTimer; // 倒计时计时器
    /**
     * Counts misses since the last countdown ended. It is compared with SHOW_PROMPT_COUNT and
     * cleared only in the countdown's onFinish.
     */
    public int mErrorCount;          // 错误的次数
    /**
     * Optional; both the close path and the correct-answer path check it for null before calling.
     */
    public UnlockCallback mCallback;
    /**
     * Target of the shake animation on a wrong answer; show() sizes its height from the screen
     * width.
     */
    public NightShadowRelativeLayout mContentRoot;
    /**
     * Read only in show(), so it must be set before the overlay is shown; changing it afterwards
     * has no effect.
     */
    public boolean mVerifyMode; // 验证模式，true 时显示验证标题

    /**
     * 触发是提示的上限次数
     */
    private static final int SHOW_PROMPT_COUNT = 3;

    /**
     * 成语库
     */
    public static final String[] IDIOMS = {"\u767e\u91cc\u6311\u4e00", "\u91d1\u7389\u6ee1\u5802",
            "\u80cc\u6c34\u4e00\u6218", "\u9738\u738b\u522b\u59ec", "\u60c5\u4e0d\u81ea\u7981",
            "\u5e9f\u5bdd\u5fd8\u98df", "\u6d77\u9614\u5929\u7a7a", "\u60c5\u975e\u5f97\u5df2",
            "\u6ee1\u8179\u7ecf\u7eb6", "\u56db\u9762\u695a\u6b4c", "\u9ec4\u9053\u5409\u65e5",
            "\u5929\u4e0b\u65e0\u53cc", "\u5077\u5929\u6362\u65e5", "\u4e24\u5c0f\u65e0\u731c",
            "\u82b1\u5bb9\u6708\u8c8c", "\u98ce\u548c\u65e5\u4e3d", "\u91d1\u7389\u826f\u8a00",
            "\u4e07\u5bff\u65e0\u7586", "\u5ea6\u65e5\u5982\u5e74", "\u7433\u7405\u6ee1\u76ee",
            "\u7ffb\u5929\u8986\u5730", "\u516b\u4ed9\u8fc7\u6d77", "\u65a9\u8349\u9664\u6839",
            "\u52c7\u5f80\u76f4\u524d", "\u900d\u9065\u6cd5\u5916", "\u843d\u4e95\u4e0b\u77f3",
            "\u79c0\u8272\u53ef\u9910", "\u6c14\u51b2\u9704\u6c49", "\u5305\u7f57\u4e07\u8c61",
            "\u5929\u58e4\u4e4b\u522b", "\u9b3c\u65a7\u795e\u5de5", "\u8fc7\u76ee\u4e0d\u5fd8",
            "\u9876\u5929\u7acb\u5730", "\u836f\u5230\u75c5\u9664", "\u6625\u610f\u76ce\u7136",
            "\u8349\u957f\u83ba\u98de", "\u4e07\u91cc\u65e0\u4e91", "\u51b0\u5929\u96ea\u5730",
            "\u98ce\u96ea\u4ea4\u52a0", "\u5bd2\u51ac\u814a\u6708", "\u59f9\u7d2b\u5ae3\u7ea2",
            "\u6c81\u4eba\u5fc3\u813e", "\u4e89\u5947\u6597\u8273", "\u56fd\u8272\u5929\u9999",
            "\u4e3e\u4e16\u95fb\u540d", "\u6ca7\u6d77\u6851\u7530", "\u8bd7\u60c5\u753b\u610f",
            "\u5fc3\u65f7\u795e\u6021", "\u809d\u80c6\u76f8\u7167", "\u594b\u4e0d\u987e\u8eab",
            "\u820d\u5df1\u4e3a\u516c", "\u4e00\u5c18\u4e0d\u67d3", "\u96ea\u4e2d\u9001\u70ad",
            "\u8c08\u7b11\u98ce\u751f", "\u7709\u5f00\u773c\u7b11", "\u72ec\u5177\u6167\u773c",
            "\u773c\u75be\u624b\u5feb", "\u671b\u773c\u6b32\u7a7f", "\u95e8\u5f53\u6237\u5bf9",
            "\u6ca7\u6d77\u4e00\u7c9f", "\u5b66\u6d77\u65e0\u6daf", "\u54c1\u5934\u8bba\u8db3",
            "\u604d\u7136\u5927\u609f", "\u5982\u91ca\u91cd\u8d1f", "\u524d\u7a0b\u4f3c\u9526",
            "\u98ce\u96e8\u540c\u821f", "\u4e1c\u5f20\u897f\u671b", "\u5929\u8352\u5730\u8001",
            "\u82b1\u8a00\u5de7\u8bed", "\u5343\u5934\u4e07\u7eea", "\u6d41\u8a00\u871a\u8bed",
            "\u80e1\u8a00\u4e71\u8bed", "\u9ec4\u7cb1\u4e00\u68a6", "\u9ed1\u767d\u5206\u660e",
            "\u9633\u6625\u767d\u96ea", "\u4e5d\u9704\u4e91\u5916", "\u73e0\u5149\u5b9d\u6c14",
            "\u4e94\u82b1\u516b\u95e8", "\u5343\u59ff\u767e\u6001", "\u5c0f\u8bd5\u725b\u5200",
            "\u5982\u864e\u6dfb\u7ffc", "\u6295\u9f20\u5fcc\u5668", "\u5367\u864e\u85cf\u9f99",
            "\u5b88\u682a\u5f85\u5154", "\u864e\u5934\u86c7\u5c3e", "\u72ac\u9a6c\u4e4b\u52b3",
            "\u86db\u4e1d\u9a6c\u8ff9", "\u9e64\u7acb\u9e21\u7fa4", "\u9e21\u6bdb\u849c\u76ae",
            "\u8d70\u9a6c\u89c2\u82b1", "\u6c57\u9a6c\u529f\u52b3", "\u6d77\u7eb3\u767e\u5ddd",
            "\u9526\u4e0a\u6dfb\u82b1", "\u559c\u51fa\u671b\u5916", "\u5fc3\u82b1\u6012\u653e",
            "\u80f8\u6709\u6210\u7af9", "\u4fc3\u819d\u957f\u8c08", "\u60a3\u96be\u4e4b\u4ea4",
            "\u540c\u5fc3\u534f\u529b", "\u5f62\u5f71\u4e0d\u79bb", "\u8363\u8fb1\u4e0e\u5171",
            "\u7262\u4e0d\u53ef\u7834", "\u5168\u795e\u8d2f\u6ce8", "\u5750\u7acb\u4e0d\u5b89",
            "\u6cf0\u7136\u81ea\u82e5", "\u6f2b\u4e0d\u7ecf\u5fc3", "\u5f20\u53e3\u7ed3\u820c",
            "\u5b66\u65e0\u6b62\u5883", "\u5168\u529b\u4ee5\u8d74", "\u706b\u773c\u91d1\u775b",
            "\u523b\u821f\u6c42\u5251", "\u4e95\u5e95\u4e4b\u86d9", "\u70b9\u77f3\u6210\u91d1",
            "\u5357\u8f95\u5317\u8f99", "\u7a0b\u95e8\u7acb\u96ea", "\u97a0\u8eac\u5c3d\u7601",
            "\u4e50\u4e0d\u601d\u8700", "\u624d\u9ad8\u516b\u6597", "\u5999\u7b14\u751f\u82b1",
            "\u5b8c\u74a7\u5f52\u8d75", "\u671b\u6885\u6b62\u6e34", "\u7cbe\u5fe0\u62a5\u56fd",
            "\u5165\u6728\u4e09\u5206", "\u4e24\u8896\u6e05\u98ce", "\u5355\u5200\u8d74\u4f1a",
            "\u7eb8\u4e0a\u8c08\u5175", "\u95fb\u9e21\u8d77\u821e", "\u81ea\u5f3a\u4e0d\u606f",
            "\u6839\u6df1\u8482\u56fa", "\u6e56\u5149\u5c71\u8272", "\u610f\u5473\u6df1\u957f",
            "\u9519\u843d\u6709\u81f4", "\u5b89\u5c45\u4e50\u4e1a", "\u767e\u8238\u4e89\u6d41",
            "\u60ca\u6d9b\u62cd\u5cb8", "\u9e21\u98de\u72d7\u8df3", "\u4e00\u78a7\u5982\u6d17",
            "\u60ca\u6d9b\u9a87\u6d6a", "\u5509\u58f0\u53f9\u6c14", "\u5367\u85aa\u5c1d\u80c6",
            "\u7f8e\u4e0d\u80dc\u6536", "\u8001\u9a6c\u8bc6\u9014", "\u8f66\u6c34\u9a6c\u9f99",
            "\u534e\u706f\u521d\u4e0a", "\u8eab\u7ecf\u767e\u6218", "\u4e66\u5c71\u6709\u8def",
            "\u840d\u6c34\u76f8\u9022", "\u767e\u5c3a\u7aff\u5934", "\u8fd0\u7b79\u5e37\u5e44",
            "\u98ce\u4e91\u53d8\u5e7b", "\u6709\u6043\u65e0\u6050", "\u6587\u601d\u6cc9\u6d8c",
            "\u522b\u6765\u65e0\u6059", "\u7cbe\u5999\u7edd\u4f26", "\u6d51\u7136\u5929\u6210",
            "\u4e49\u65e0\u53cd\u987e", "\u6309\u5175\u4e0d\u52a8", "\u8f7b\u4e3e\u5984\u52a8",
            "\u5174\u98ce\u4f5c\u6d6a", "\u70df\u6ce2\u6d69\u6e3a", "\u63e0\u82d7\u52a9\u957f",
            "\u76f8\u5f97\u76ca\u5f70", "\u7edd\u5904\u9022\u751f", "\u5175\u4e34\u57ce\u4e0b",
            "\u53f6\u516c\u597d\u9f99", "\u6c89\u9c7c\u843d\u96c1", "\u63d2\u7fc5\u96be\u9003",
            "\u638c\u4e0a\u660e\u73e0", "\u8feb\u4e0d\u53ca\u5f85", "\u5b66\u5bcc\u4e94\u8f66",
            "\u5dfe\u5e3c\u82f1\u96c4", "\u535a\u53e4\u901a\u4eca", "\u6e29\u6587\u5c14\u96c5",
            "\u540c\u821f\u5171\u6d4e", "\u67f3\u6697\u82b1\u660e", "\u5507\u4ea1\u9f7f\u5bd2",
            "\u4e00\u7f51\u6253\u5c3d", "\u56fd\u6cf0\u6c11\u5b89", "\u4e16\u5916\u6843\u6e90",
            "\u5cf0\u56de\u8def\u8f6c", "\u56eb\u56f5\u541e\u67a3", "\u719f\u80fd\u751f\u5de7",
            "\u6d6e\u5149\u63a0\u5f71", "\u4e24\u5168\u5176\u7f8e", "\u5bfb\u6839\u95ee\u5e95",
            "\u6599\u4e8b\u5982\u795e", "\u624d\u534e\u6a2a\u6ea2", "\u6551\u6b7b\u6276\u4f24",
            "\u51b0\u6e05\u7389\u6d01", "\u9ad8\u670b\u6ee1\u5ea7", "\u4f17\u5fd7\u6210\u57ce",
            "\u6210\u7fa4\u7ed3\u961f", "\u6b32\u8a00\u53c8\u6b62", "\u95ea\u70c1\u5176\u8bcd",
            "\u53e3\u82e5\u60ac\u6cb3", "\u9ad8\u8c08\u9614\u8bba", "\u4e0e\u65f6\u4ff1\u8fdb",
            "\u77e5\u4eba\u5584\u4efb", "\u4efb\u4eba\u552f\u8d24", "\u4e07\u4f17\u4e00\u5fc3",
            "\u820d\u751f\u53d6\u4e49", "\u58ee\u5fd7\u51cc\u4e91", "\u65e0\u5730\u81ea\u5bb9",
            "\u76f8\u6fe1\u4ee5\u6cab", "\u4e07\u7bad\u7a7f\u5fc3", "\u76f8\u89c1\u6068\u665a",
            "\u77f3\u7834\u5929\u60ca", "\u68cb\u9022\u5bf9\u624b", "\u753b\u86c7\u6dfb\u8db3",
            "\u753b\u997c\u5145\u9965", "\u632f\u594b\u4eba\u5fc3", "\u5927\u5f00\u773c\u754c",
            "\u5343\u94a7\u4e00\u53d1", "\u767d\u9a79\u8fc7\u9699", "\u672a\u96e8\u7ef8\u7f2a",
            "\u4ee5\u5fb7\u670d\u4eba", "\u767b\u5802\u5165\u5ba4", "\u5f20\u706f\u7ed3\u5f69",
            "\u76f8\u5f62\u89c1\u7ecc", "\u8d64\u5b50\u4e4b\u5fc3", "\u8feb\u5728\u7709\u776b",
            "\u7ea2\u989c\u77e5\u5df1", "\u72d0\u5047\u864e\u5a01", "\u5929\u9ad8\u5730\u539a",
            "\u5343\u65b9\u767e\u8ba1", "\u7a7a\u7a74\u6765\u98ce", "\u4f5c\u8327\u81ea\u7f1a",
            "\u675e\u4eba\u5fe7\u5929", "\u955c\u82b1\u6c34\u6708", "\u98ce\u534e\u6b63\u8302",
            "\u4e00\u5e06\u98ce\u987a", "\u9e4f\u7a0b\u4e07\u91cc", "\u5927\u6d6a\u6dd8\u6c99",
            "\u8ff7\u9014\u77e5\u8fd4", "\u4efb\u91cd\u9053\u8fdc", "\u5b81\u7f3a\u6bcb\u6ee5",
            "\u6bdb\u9042\u81ea\u8350", "\u6349\u895f\u89c1\u8098", "\u8d3b\u7b11\u5927\u65b9",
            "\u8eab\u4e0d\u7531\u5df1", "\u4e0d\u53ef\u4e00\u4e16", "\u97ad\u957f\u83ab\u53ca",
            "\u541b\u5b50\u597d\u9011", "\u98de\u9ec4\u817e\u8fbe", "\u9000\u907f\u4e09\u820d",
            "\u79f0\u5fc3\u5982\u610f", "\u5929\u4f26\u4e4b\u4e50", "\u8fc7\u72b9\u4e0d\u53ca",
            "\u6c34\u843d\u77f3\u51fa", "\u7231\u5c4b\u53ca\u4e4c", "\u671b\u6d0b\u5174\u53f9",
            "\u6619\u82b1\u4e00\u73b0", "\u6f5c\u79fb\u9ed8\u5316", "\u6301\u4e4b\u4ee5\u6052",
            "\u4e00\u9a6c\u5f53\u5148", "\u98ce\u534e\u7edd\u4ee3", "\u6765\u5386\u4e0d\u660e",
            "\u4e00\u53f6\u969c\u76ee", "\u8a00\u7b80\u610f\u8d45", "\u795e\u673a\u5999\u7b97",
            "\u5929\u8863\u65e0\u7f1d", "\u5750\u4e95\u89c2\u5929", "\u4e16\u6001\u708e\u51c9",
            "\u6c5f\u90ce\u624d\u5c3d", "\u60ca\u5f13\u4e4b\u9e1f", "\u76d1\u5b88\u81ea\u76d7",
            "\u5fc3\u5982\u6b62\u6c34", "\u5e73\u6b65\u9752\u4e91", "\u7ea6\u6cd5\u4e09\u7ae0",
            "\u5468\u800c\u590d\u59cb", "\u8eab\u4f53\u529b\u884c", "\u70ed\u706b\u671d\u5929",
            "\u53d6\u957f\u8865\u77ed", "\u767d\u65e5\u505a\u68a6", "\u5341\u6307\u8fde\u5fc3",
            "\u4e0d\u7531\u81ea\u4e3b", "\u6625\u98ce\u5316\u96e8", "\u74dc\u7530\u674e\u4e0b",
            "\u4e00\u8868\u4eba\u624d", "\u5148\u5165\u4e3a\u4e3b", "\u820d\u5df1\u4e3a\u4eba",
            "\u706b\u70e7\u7709\u6bdb", "\u4e00\u5fc3\u4e00\u610f", "\u708e\u9ec4\u5b50\u5b59",
            "\u53e4\u4eca\u4e2d\u5916", "\u81ea\u4ee5\u4e3a\u662f", "\u9762\u76ee\u5168\u975e",
            "\u6ee1\u9762\u6625\u98ce", "\u4e00\u4e8b\u65e0\u6210", "\u5934\u5934\u662f\u9053",
            "\u5b89\u8eab\u7acb\u547d", "\u767e\u82b1\u9f50\u653e", "\u9752\u5c71\u7eff\u6c34",
            "\u65c1\u82e5\u65e0\u4eba", "\u843d\u5730\u751f\u6839", "\u5ff5\u5ff5\u4e0d\u5fd8",
            "\u52a9\u4eba\u4e3a\u4e50", "\u4eba\u6765\u4eba\u5f80", "\u5148\u4eba\u540e\u5df1",
            "\u4e50\u6781\u751f\u60b2", "\u843d\u82b1\u6d41\u6c34", "\u9e1f\u8bed\u82b1\u9999",
            "\u81ea\u7531\u81ea\u5728", "\u53e4\u5f80\u4eca\u6765", "\u767d\u624b\u8d77\u5bb6",
            "\u8bed\u91cd\u5fc3\u957f", "\u76ee\u4e2d\u65e0\u4eba", "\u6625\u6696\u82b1\u5f00",
            "\u5fc3\u76f4\u53e3\u5feb", "\u5357\u6765\u5317\u5f80", "\u72d7\u6025\u8df3\u5899",
            "\u7f8e\u4e2d\u4e0d\u8db3", "\u5341\u5168\u5341\u7f8e", "\u767e\u53d1\u767e\u4e2d",
            "\u4e09\u5fc3\u4e8c\u610f", "\u6c34\u6df1\u706b\u70ed", "\u9762\u7ea2\u8033\u8d64",
            "\u4e00\u8a00\u4e3a\u5b9a", "\u98ce\u5e73\u6d6a\u9759", "\u5929\u7f57\u5730\u7f51",
            "\u7b54\u975e\u6240\u95ee", "\u5343\u519b\u4e07\u9a6c", "\u63a8\u9648\u51fa\u65b0",
            "\u663e\u800c\u6613\u89c1", "\u54c4\u5802\u5927\u7b11", "\u5f31\u8089\u5f3a\u98df",
            "\u540d\u80dc\u53e4\u8ff9", "\u5b9e\u8bdd\u5b9e\u8bf4", "\u5fd7\u540c\u9053\u5408",
            "\u6b23\u6b23\u5411\u8363", "\u4e94\u8c37\u4e30\u767b", "\u8fc7\u773c\u4e91\u70df",
            "\u4e00\u9e23\u60ca\u4eba", "\u53e6\u773c\u76f8\u770b", "\u540e\u7ee7\u6709\u4eba",
            "\u6c42\u4e4b\u4e0d\u5f97", "\u4e00\u77e5\u534a\u89e3", "\u7075\u4e39\u5999\u836f",
            "\u5947\u5f62\u602a\u72b6", "\u4e94\u5f69\u7f24\u7eb7", "\u611f\u6069\u6234\u5fb7",
            "\u8c22\u5929\u8c22\u5730", "\u611f\u540c\u8eab\u53d7", "\u5782\u5934\u4e27\u6c14",
            "\u5fc3\u7070\u610f\u51b7", "\u4e07\u5ff5\u4ff1\u7070", "\u81ea\u66b4\u81ea\u5f03",
            "\u9eef\u7136\u9500\u9b42", "\u5927\u5931\u6240\u671b", "\u5fc3\u5982\u5200\u5272",
            "\u5207\u80a4\u4e4b\u75db", "\u6012\u706b\u4e2d\u70e7", "\u5fcd\u65e0\u53ef\u5fcd",
            "\u6b22\u5929\u559c\u5730", "\u6b22\u6b23\u9f13\u821e", "\u559c\u4ece\u5929\u964d",
            "\u5174\u9ad8\u91c7\u70c8", "\u5174\u81f4\u52c3\u52c3", "\u4e50\u4e0d\u53ef\u652f",
            "\u624b\u821e\u8db3\u8e48", "\u62cd\u624b\u79f0\u5feb", "\u5fe7\u5fc3\u5fe1\u5fe1",
            "\u5fd0\u5fd1\u4e0d\u5b89", "\u65b9\u5bf8\u5927\u4e71", "\u5fc3\u70e6\u610f\u4e71",
            "\u795e\u9b42\u98a0\u5012", "\u5fc3\u795e\u4e0d\u5b9a", "\u5fc3\u4e71\u5982\u9ebb",
            "\u60d8\u7136\u82e5\u5931", "\u5982\u5750\u9488\u6be1", "\u6293\u8033\u6320\u816e",
            "\u6b23\u559c\u82e5\u72c2", "\u60b2\u559c\u4ea4\u96c6", "\u767e\u611f\u4ea4\u96c6",
            "\u611f\u4eba\u80ba\u8151", "\u52a8\u4eba\u5fc3\u5f26", "\u5fc3\u6f6e\u6f8e\u6e43",
            "\u5927\u60ca\u5931\u8272", "\u4ece\u5bb9\u4e0d\u8feb", "\u6bdb\u9aa8\u609a\u7136",
            "\u91d1\u7389\u826f\u7f18", "\u611a\u516c\u79fb\u5c71", "\u9b51\u9b45\u9b4d\u9b49",
            "\u7cbe\u536b\u586b\u6d77", "\u6d77\u5e02\u8703\u697c", "\u9ad8\u5c71\u6d41\u6c34",
            "\u91d1\u679d\u7389\u53f6", "\u7a7f\u9488\u5f15\u7ebf", "\u65e0\u5fe7\u65e0\u8651",
            "\u843d\u53f6\u5f52\u6839", "\u60ca\u5929\u52a8\u5730", "\u6ed4\u6ed4\u4e0d\u7edd"};

    /**
     * Sets up puzzle state only; no views exist until show(ViewGroup) is called.
     */
    public PeldeVoDialog(Context context, boolean verifyMode) {
        mContext = context;

        // A random permutation of 0-3, because pickRandomIndexes draws all four values without
        // repeats.
        mCharOrder = pickRandomIndexes(0, 4, 4); // 取0-3(任意4个数)
        mSelectedSlots = new int[4];
        Arrays.fill(mSelectedSlots, -1); // 存放的是待点击的在上面对应的位置index，就是上面有4个框，记录下面点击的字应该放的框的位置

        mFilledCount = 0;
        mErrorCount = 0;
        // Moves mIdiomIndex off its default of 0 by a step of at least 1, so the first puzzle
        // comes from any entry except index 0.
        nextIdiom();
        mVerifyMode = verifyMode;
    }

    /**
     * Draws count distinct values from [min, max) with a partial Fisher–Yates shuffle. count must
     * not exceed max - min, or nextInt receives a non-positive bound and throws.
     */
    private int[] pickRandomIndexes(int min, int max, int count) { // count 取出的数字个数
        int range = max - min;
        int[] allNumbers = new int[range];
        for (int i = 0; i < range; i++) {
            allNumbers[i] = min + i;
        }
        int[] result = new int[count];
        Random random = new Random();
        for (int i = 0; i < count; i++) {
            // Picks from the prefix of still-unused values, which shrinks by one each round.
            int idx = random.nextInt(range - i);
            result[i] = allNumbers[idx];
            // Moves the last unused value into the slot just taken so it stays in the live prefix.
            // Example for (0,4,4): the pool is {0,1,2,3}; idx 1 yields 1 and leaves {0,3,2,3};
            // with bound 3, idx 2 yields 2 and leaves the live prefix {0,3}; the next two rounds
            // take those.
            allNumbers[idx] = allNumbers[range - 1 - i];
        }
        return result;
    }

    /**
     * Posted one second after a first or second miss, so the error hint is visible briefly before
     * a fresh idiom replaces the board.
     */
    public Runnable mHideErrorRunnable = new Runnable() {
        @Override
        public void run() {
            resetBoard();
        }
    };

    /**
     * Starts a new puzzle: new idiom, new shuffle, empty top row and refilled bottom row. It
     * requires the views created in show().
     */
    private void resetBoard() {
        nextIdiom();
        mCharOrder = pickRandomIndexes(0, 4, 4); // charOrder 取出4个数
        Arrays.fill(mSelectedSlots, -1);
        mFilledCount = 0;
        // Drops any pending delayed reset. Without this, tapping change or the countdown ending
        // while a hint shows would reset the board a second time a moment later.
        mAnswerErrorView.removeCallbacks(mHideErrorRunnable);
        mAnswerErrorView.setVisibility(View.GONE);

        // Each top cell returns to empty text and the unselected background.
        for (int i = 0; i < mFirstGrid.getChildCount(); i++) { // 填空隐藏，背景换成深色
            WHRatioTextView tv = (WHRatioTextView) mFirstGrid.getChildAt(i);
            tv.setText("");
            tv.setBackgroundResource(R.drawable.remind_unlock_unselect);
        }

        for (int i = 0; i < mSecondGrid.getChildCount(); i++) { // 待点击成语字显示，背景换成浅色
            WHRatioTextView tv = (WHRatioTextView) mSecondGrid.getChildAt(i);
            // Bottom cell i shows the character at index mCharOrder[i] of the new idiom.
            tv.setText(String.valueOf(IDIOMS[mIdiomIndex].charAt(mCharOrder[i])));
            tv.setBackgroundResource(R.drawable.remind_unlock_select);
            // Undoes the INVISIBLE state set when the cell was tapped.
            tv.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Used by both the close button and a correct answer.
     */
    public void cleanup() { // 从容器中移除，并且结束计时器
        BookSHUtil.removeFromParent(mRootView);
        if (mCountDownTimer != null) {
            // Without the cancel, a running countdown would keep ticking and later call resetBoard
            // on views that are no longer attached.
            mCountDownTimer.cancel();
        }
    }

    /**
     * Adds a random step between 1 and length-1, then wraps with modulo, so the result always
     * differs from the current index. Example with a length of 10: index 8 plus step 5 is 13,
     * which wraps to 3. The callers shown ignore the returned value.
     */
    public int nextIdiom() {
        Random random = new Random();
        int step = random.nextInt(IDIOMS.length - 1) + 1; // 随机步长 1 到 成语个数-1，保证换到另一个成语
        mIdiomIndex += step;
        mIdiomIndex %= IDIOMS.length;
        return mIdiomIndex;
    }

    public boolean isShowing() {
        // True only after show() has attached the root and before cleanup() detaches it.
        return mRootView != null && mRootView.getParent() != null;
    }

    /**
     * Only the close-button path calls this; a correct answer reports onUnlocked instead.
     */
    public void notifyClose() {
        if (mCallback != null) {
            mCallback.onClose();
        }
    }

    public void setCallback(UnlockCallback callback) {
        this.mCallback = callback;
    }

    /**
     * Builds the overlay and attaches it to root. It must run before any tap, because onClick and
     * resetBoard use the views found here.
     */
    public void show(ViewGroup root) {
        mRootView = View.inflate(mContext, R.layout.dialog_remind_unlock, null);
        // A click listener makes the full-screen root consume taps, so touches do not reach the
        // content behind it. onClick ignores the root because it has no tag_key.
        mRootView.setOnClickListener(this);
        WHRatioImageView ivHead = mRootView.findViewById(R.id.remind_unlock_head);
        // Fixes the header image's width-to-height ratio.
        ivHead.setRatio(3.3548386F);

        // Verify mode only swaps the title image; the puzzle logic is the same.
        if (mVerifyMode) {
            ImageView ivTitle = mRootView.findViewById(R.id.remind_unlock);
            ivTitle.setImageResource(R.drawable.remind_verify);
        }

        mContentRoot = mRootView.findViewById(R.id.content_root);
        mContentRoot.setRadius(Util.dipToPixel2(mContext, 8), Util.dipToPixel2(mContext, 8));
        ViewGroup.LayoutParams contentRootParams = mContentRoot.getLayoutParams();
        // Keeps a 312:351 width-to-height ratio based on the screen width minus 48dp. Example: a
        // 1080px wide screen at density 3 gives (1080 - 144) * 351 / 312 = 1053px.
        contentRootParams.height = (DeviceInfor.DisplayWidth() - Util.dipToPixel2(48)) * 351 / 312;

        mCloseView = mRootView.findViewById(R.id.remind_unlock_close);
        mCloseView.setOnClickListener(this);

        mChangeView = mRootView.findViewById(R.id.remind_unlock_change);
        mChangeView.setOnClickListener(this);

        mFirstGrid = mRootView.findViewById(R.id.grid_first);
        mFirstGrid.setColumnNumber(4);

        mAnswerErrorView = mRootView.findViewById(R.id.answer_error);
        mChangeIcon = mRootView.findViewById(R.id.iv_change);
        // Forces software rendering for the divider view only.
        mRootView.findViewById(R.id.divide).setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mErrorCountDownView = mRootView.findViewById(R.id.error_count_down);
        mCountDownText = mRootView.findViewById(R.id.text_error_countdown);

        // One LayoutParams instance is passed to all eight cells.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Top row: four empty cells, each tagged with its column and TAG_TOP.
        for (int i = 0; i < 4; i++) {
            WHRatioTextView tv = new WHRatioTextView(mContext);
            tv.setRatio(1f);
            tv.setTag(i);
            tv.setTag(R.id.tag_key, TAG_TOP); // 点击事件判断上下，1是上面，2是下面
            tv.setTextColor(Color.WHITE);
            tv.setTextSize(28);
            tv.setGravity(Gravity.CENTER);
            tv.setOnClickListener(this);
            tv.setBackgroundResource(R.drawable.remind_unlock_unselect);
            mFirstGrid.addView(tv, params);
        }

        mSecondGrid = mRootView.findViewById(R.id.grid_second);
        mSecondGrid.setColumnNumber(4);

        // Bottom row: four cells tagged TAG_BOTTOM, showing the shuffled characters of the idiom
        // picked in the constructor.
        for (int i = 0; i < 4; i++) {
            WHRatioTextView tv = new WHRatioTextView(mContext);
            tv.setRatio(1f);
            tv.setTag(i);
            tv.setTag(R.id.tag_key, TAG_BOTTOM); // 点击事件判断上下，1是上面，2是下面
            tv.setTextColor(Color.WHITE);
            tv.setTextSize(28);
            tv.setGravity(Gravity.CENTER);
            tv.setText(String.valueOf(IDIOMS[mIdiomIndex].charAt(mCharOrder[i])));
            tv.setOnClickListener(this);
            tv.setBackgroundResource(R.drawable.remind_unlock_select);
            mSecondGrid.addView(tv, params);
        }

        // The dialog covers the whole root.
        ViewGroup.LayoutParams rootParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        root.addView(mRootView, rootParams);
    }

    /**
     * Handles taps in this order: close, change, then grid cells identified by tag_key. Any other
     * view, such as the root, does nothing.
     */
    @Override
    public void onClick(View v) {
        if (v == mCloseView) {
            // Detaches and stops the timer before notifying, so the callback runs with the overlay
            // already removed.
            cleanup();
            notifyClose();
        } else if (v == mChangeView) {
            // Resets with a new idiom and spins the change icon two full turns in 250ms.
            resetBoard();
            ObjectAnimator rotateAnim = ObjectAnimator.ofFloat(mChangeIcon, "rotation", 0F, 720F);
            rotateAnim.setDuration(250);
            rotateAnim.start();
        } else if (v.getTag(R.id.tag_key) != null) {
            int keyType = (int) v.getTag(R.id.tag_key);

            // The plain tag is the 0-3 column set in show().
            int position = (int) v.getTag();
            if (keyType == TAG_BOTTOM) { // 点击下面
                // INVISIBLE rather than GONE keeps the other cells in their columns and stops the
                // hidden cell from receiving further taps.
                mSecondGrid.getChildAt(position).setVisibility(View.INVISIBLE);
                // Finds the lowest empty top cell, so a gap left by clearing a middle cell is
                // filled first. Example: with slots {3,-1,0,-1}, the scan stops at 1.
                int firstIndex = 0;
                while (mSelectedSlots[firstIndex] >= 0) {
                    // The bound keeps the index within 0-3.
                    if (firstIndex < 3) {
                        firstIndex++;
                    } else {
                        break;
                    }
                }

                mSelectedSlots[firstIndex] = position; // 记录位置

                WHRatioTextView tv = (WHRatioTextView) mFirstGrid.getChildAt(firstIndex);
                // The top cell gets the same character the bottom cell showed, looked up again
                // from the idiom and mCharOrder.
                tv.setText(String.valueOf(IDIOMS[mIdiomIndex].charAt(mCharOrder[position])));
                tv.setBackgroundResource(R.drawable.remind_unlock_select);
                mFilledCount++;

                // The answer is the four top cells' text joined in column order.
                if (mFilledCount == 4) { // 点击满了，判断对错
                    StringBuilder answer = new StringBuilder(4);
                    for (int i = 0; i < mFirstGrid.getChildCount(); i++) {
                        tv = (WHRatioTextView) mFirstGrid.getChildAt(i);
                        answer.append(tv.getText());
                    }
                    String result = answer.toString();
                    // Matches exactly when top cell k holds the idiom's character at index k for
                    // every k.
                    if (result.equals(IDIOMS[mIdiomIndex])) { // 答案正确
                        // The overlay is removed before onUnlocked, as on close.
                        cleanup();
                        if (mCallback != null) {
                            mCallback.onUnlocked();
                        }
                    } else { // 答案错误
                        mErrorCount++;
                        // On the first and second misses, the hint shows and the board resets
                        // after one second; top-row taps are ignored while the hint is visible.
                        if (mErrorCount < SHOW_PROMPT_COUNT) { // 错误1次和2次
                            mAnswerErrorView.setVisibility(View.VISIBLE);
                            mAnswerErrorView.postDelayed(mHideErrorRunnable, 1000); // 提示答案错误，1s后重置
                        } else { // 错误3次
                            // On the third miss, a lock overlay appears and a 10 second countdown
                            // runs with 500ms ticks.
                            mErrorCountDownView.setVisibility(View.VISIBLE);
                            mCountDownTimer = new CountDownTimer(10 * 1000, 500) { // 锁定盘10s，并开始计时
                                @Override
                                @SuppressLint("SetTextI18n")
                                public void onTick(long millisUntilFinished) {
                                    LOG.E("LOG", "CountDownTimer onTick:" + millisUntilFinished);
                                    // Rounds the remaining time up to whole seconds, so 9500ms
                                    // shows 10S and 9000ms shows 9S.
                                    mCountDownText.setText((int) Math.ceil(millisUntilFinished / 1000f)
                                            + "S");
                                }

                                @Override
                                public void onFinish() {
                                    LOG.E("LOG", "CountDownTimer onFinish");
                                    // The reset brings a new idiom and clears the full top row.
                                    // The count then restarts at 0, allowing two more hinted
                                    // misses before the next lock.
                                    resetBoard();
                                    mErrorCountDownView.setVisibility(View.GONE); // 隐藏锁定盘，并重置盘
                                    mErrorCount = 0;
                                }
                            };
                            mCountDownTimer.start();
                        }
                        // Both miss paths shake the content for 400ms, overriding the animation
                        // resource's own duration.
                        Animation shakeAnim = AnimationUtils.loadAnimation(mContext, R.anim.shake);
                        shakeAnim.setDuration(400);
                        mContentRoot.startAnimation(shakeAnim); // 抖动动画
                    }
                }
            } else if (keyType == TAG_TOP) { // 点击上面
                // Only a filled cell responds, and only while the error hint is hidden, so a
                // partial edit cannot interfere with the pending reset.
                if (mSelectedSlots[position] >= 0 && mAnswerErrorView.getVisibility() != View.VISIBLE) {// 答案错误提示时无响应
                    WHRatioTextView tv = (WHRatioTextView) mFirstGrid.getChildAt(position);
                    tv.setText("");
                    tv.setBackgroundResource(R.drawable.remind_unlock_unselect);

                    // Sends the character back to the exact bottom cell recorded in
                    // mSelectedSlots.
                    WHRatioTextView bot = (WHRatioTextView) mSecondGrid.getChildAt(mSelectedSlots[position]);
                    bot.setVisibility(View.VISIBLE);
                    // The text is rebuilt from the idiom, in the same way as in show().
                    bot.setText(String.valueOf(IDIOMS[mIdiomIndex].charAt(mCharOrder[mSelectedSlots[position]])));

                    // Marks the slot empty so the next bottom tap can fill it.
                    mSelectedSlots[position] = -1;
                    mFilledCount--;
                }
            }
        }
    }

    /**
     * Implemented by the host. onUnlocked follows a correct answer and onClose follows the close
     * button, each after the overlay has been removed.
     */
    public interface UnlockCallback {
        void onUnlocked();
        void onClose();
    }
}
