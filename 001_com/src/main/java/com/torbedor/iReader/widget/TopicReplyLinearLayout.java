/*
 * Builds, in code, one row for a list of notes: a vertical column holding the note's own text, a
 * shadowed box with a tag, chapter name and quoted source text, a time line with edit and delete
 * icons over its right end, and a grey divider. All views are created in initView, which every
 * constructor reaches, so the tree exists as soon as the object does. The text views and icons are
 * public fields so callers can fill them and attach listeners. The text set here is only what
 * shows until a caller replaces it.
 */
package com.torbedor.iReader.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

/**
 * Row view whose whole child tree is built in initView, not inflated from XML.
 */
public class TopicReplyLinearLayout extends LinearLayout {
    /**
     * Drawables loaded once in initView and then set on the child views.
     */
    private Drawable tagIcon;
    private Drawable shadowBg;
    private Drawable textShadow;
    private Drawable deleteDrawable;
    private Drawable shareDrawable;
    private Drawable editDrawable;
    /**
     * Public so code holding the row can set text, visibility and click listeners without looking
     * up views by id.
     */
    public TextView originalButton;
    public TextView chapterName;
    public TextView contentText;
    public TextView summaryText;
    public TextView timeText;
    public ImageView deleteIcon;
    public ImageView editIcon;
    private View divider;
    /**
     * Fade image over the bottom-right of contentText, GONE until a caller shows it.
     */
    public ImageView descImage;
    public ImageView originDescImage;
    /**
     * Holds contentText with limit count 3, matching the text's three-line maximum;
     * originContainer pairs limit 2 with summaryText's two lines.
     */
    private BookNoteFrameLayout remarkContainer;
    private BookNoteFrameLayout originContainer;

    /**
     * Each constructor chains down to the three-argument one, so initView runs exactly once per
     * instance.
     */
    public TopicReplyLinearLayout(Context context) {
        this(context, null);
    }

    public TopicReplyLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TopicReplyLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initView(context);
    }

    private void initView(Context context) {
        // Drawables come from PluginRely's application context resources, not from the context
        // passed in, which is only used to create the views.
        tagIcon = PluginRely.getAppContext().getResources().getDrawable(R.drawable.mine_icon_tag);
        shadowBg = PluginRely.getAppContext().getResources().getDrawable(R.drawable.mine_shadow_bg);
        textShadow = PluginRely.getAppContext().getResources().getDrawable(R.drawable.note_list_fragment_text_shadow);
        deleteDrawable = PluginRely.getAppContext().getResources().getDrawable(R.drawable.mine_icon_delete);
        shareDrawable = PluginRely.getAppContext().getResources().getDrawable(R.drawable.mine_icon_share);
        editDrawable = PluginRely.getAppContext().getResources().getDrawable(R.drawable.mine_icon_edit);

        // Each local is named after the dp amount passed to Util.dipToPixel, so _16 is the result
        // for 16.
        int _24 = Util.dipToPixel(context, 24);
        int _20 = Util.dipToPixel(context, 20);
        int _17 = Util.dipToPixel(context, 17);
        int _16 = Util.dipToPixel(context, 16);
        int _9 = Util.dipToPixel(context, 9);
        int _6 = Util.dipToPixel(context, 6);
        int _13 = Util.dipToPixel(context, 13);
        int _15 = Util.dipToPixel(context, 15);
        int _60 = Util.dipToPixel(context, 60);
        int _5 = Util.dipToPixel(context, 5);
        Util.dipToPixel(context, 3);
        setOrientation(LinearLayout.VERTICAL);
        setPadding(0, _20, 0, 0);
        // AbsListView params give the row full width and content height when it is handed to a
        // list adapter as a row.
        setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // 笔记内容容器
        remarkContainer = new BookNoteFrameLayout(context);
        // A limit of 3 is kept equal to contentText's setMaxLines(3) below.
        remarkContainer.setLimitCount(3);
            // Ids let callers find these children with findViewById; later RelativeLayout rules
            // also depend on ids being set.
            remarkContainer.setId(R.id.id_card_note_remark_container);
        remarkContainer.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // 下方无法展开的阴影
        descImage = new ImageView(context);
        descImage.setVisibility(GONE);
            descImage.setId(R.id.id_card_note_desc_iv);
        // A 60 by 20 dp patch with gravity RIGHT|BOTTOM covers the end of the last visible line.
        descImage.setLayoutParams(new FrameLayout.LayoutParams(_60, _20));
        descImage.setImageDrawable(textShadow);
        ((FrameLayout.LayoutParams) descImage.getLayoutParams()).gravity = Gravity.RIGHT | Gravity.BOTTOM;

        // 笔记内容文字
        contentText = new TextView(context);
        contentText.setIncludeFontPadding(false);
            contentText.setId(R.id.id_card_note_content);
        // The colour is opaque ARGB; the secondary texts below use alpha 0x59 for a faded grey.
        contentText.setTextColor(0xFF222222);
        contentText.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        contentText.setMaxLines(3);
        // Without a unit, TextView.setTextSize takes scaled pixels, so this is 13sp.
        contentText.setTextSize(13);
        contentText.setLineSpacing(_5, 1);
        contentText.setText("本专辑邀请旅法作曲家依据所选诗歌进行音乐创作，旅美小提琴家唐韵担任首席小提琴。音乐作品涉及钢琴、小提琴、大提琴、单簧管、双簧管、竖琴、" +
                "小提琴、大提琴、单簧管、双簧管、竖琴本专辑邀请旅法作曲家依据所选诗歌进行音乐创作，旅美小提琴家唐韵担任首席小提琴。音乐作品涉及钢琴、小提琴、大提" +
                "琴、单簧管、双簧管、竖琴、小提琴、大提琴、单簧管、双簧管、竖琴...");

        ((LayoutParams) remarkContainer.getLayoutParams()).leftMargin = _20;
        ((LayoutParams) remarkContainer.getLayoutParams()).rightMargin = _20;

        // contentText is added before descImage, so the fade image is drawn on top of the text.
        remarkContainer.addView(contentText);
        remarkContainer.addView(descImage);
        addView(remarkContainer);

        // 下方白色阴影容器
        FrameLayout shadowLayout = new FrameLayout(context);
        shadowLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        // whiteContainer stacks the shadowed box above the time row; shadowLayout then overlays
        // the controller icons on that stack.
        LinearLayout whiteContainer = new LinearLayout(context);
        whiteContainer.setOrientation(LinearLayout.VERTICAL);
        whiteContainer.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        RelativeLayout whiteLayout = new RelativeLayout(context);
        whiteLayout.setBackgroundDrawable(shadowBg);
        // LinearLayout params because the parent is whiteContainer; the 16 dp side margins inset
        // the shadow box from the row edges.
        whiteLayout.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        ((LayoutParams) whiteLayout.getLayoutParams()).leftMargin = _16;
        ((LayoutParams) whiteLayout.getLayoutParams()).rightMargin = _16;
        // label
        originalButton = new TextView(context);
        // Aligned top-left with no margins, the tag sits in the box's corner above chapterName,
        // which starts 17 dp down and 13 dp in.
        originalButton.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        originalButton.setBackgroundDrawable(tagIcon);
        originalButton.setGravity(Gravity.CENTER_HORIZONTAL);
        originalButton.setText("原文");
        originalButton.setTextColor(0XFFFFFFFF);
        originalButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        ((RelativeLayout.LayoutParams) originalButton.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        ((RelativeLayout.LayoutParams) originalButton.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        whiteLayout.addView(originalButton);
        // 来自书籍的内容
        chapterName = new TextView(context);
            // This id is required because originContainer is placed BELOW it; with no id, getId()
            // returns NO_ID and the rule could not point at this view.
            chapterName.setId(R.id.id_card_chapter_name);
        chapterName.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        chapterName.setMaxLines(1);
        // A single line with an end ellipsis keeps long chapter titles from growing the box.
        chapterName.setEllipsize(TextUtils.TruncateAt.END);
        chapterName.setTextColor(0x59222222);
        chapterName.setTextSize(13);
        chapterName.setIncludeFontPadding(false);
        chapterName.setVisibility(VISIBLE);
        chapterName.setText("第二章：百年孤独百年孤独...");
        ((RelativeLayout.LayoutParams) chapterName.getLayoutParams()).leftMargin = _13;
        ((RelativeLayout.LayoutParams) chapterName.getLayoutParams()).topMargin = _17;
        whiteLayout.addView(chapterName);
        originContainer = new BookNoteFrameLayout(context);
        originContainer.setLimitCount(2);
            originContainer.setId(R.id.id_card_note_origin_container);
        // Placed under chapterName with a 6 dp gap and 13 dp inside the box on the left, right and
        // bottom, matching chapterName's 13 dp left inset.
        originContainer.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));
        ((RelativeLayout.LayoutParams) originContainer.getLayoutParams()).addRule(RelativeLayout.BELOW,
                chapterName.getId());
        ((RelativeLayout.LayoutParams) originContainer.getLayoutParams()).leftMargin = _13;
        ((RelativeLayout.LayoutParams) originContainer.getLayoutParams()).rightMargin = _13;
        ((RelativeLayout.LayoutParams) originContainer.getLayoutParams()).topMargin = _6;
        ((RelativeLayout.LayoutParams) originContainer.getLayoutParams()).bottomMargin = _13;
        summaryText = new TextView(context);
        summaryText.setIncludeFontPadding(false);
            summaryText.setId(R.id.id_card_note_summary);
        summaryText.setTextColor(0x59222222);
        summaryText.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Two lines matches originContainer's limit count of 2.
        summaryText.setMaxLines(2);
        summaryText.setTextSize(13);
        summaryText.setLineSpacing(_5, 1);
        summaryText.setText("《百年孤独》，是哥伦比亚作家加西亚·马尔克斯创作的长篇小说，是其代表作，也是拉丁美洲…" +
                "作品描写了布恩迪亚家族七代人的传奇故事，以及加勒比海沿岸小镇马孔多的百年兴衰，反映了拉丁美洲一个世纪以来风云变幻的历史。" +
                "作品融入神话传说、民间故事、宗教典故等神秘因素，巧妙地糅合了现实与虚幻，展现出一个瑰丽的想象世界，成为20世纪重要的经典文学巨著之一" +
                "书海独家发行很值得期待！");

        // Same fade image as descImage, but for the quoted source text inside originContainer.
        originDescImage = new ImageView(context);
        originDescImage.setVisibility(GONE);
            originDescImage.setId(R.id.id_card_note_origin_desc_iv);
        originDescImage.setLayoutParams(new FrameLayout.LayoutParams(_60, _20));
        originDescImage.setImageDrawable(textShadow);
        ((FrameLayout.LayoutParams) originDescImage.getLayoutParams()).gravity = Gravity.RIGHT | Gravity.BOTTOM;
        originContainer.addView(summaryText);
        originContainer.addView(originDescImage);
        whiteLayout.addView(originContainer);
        whiteContainer.addView(whiteLayout);
        RelativeLayout lightTextLayout = new RelativeLayout(context);
        lightTextLayout.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        ((LayoutParams) lightTextLayout.getLayoutParams()).leftMargin = _24;
        ((LayoutParams) lightTextLayout.getLayoutParams()).rightMargin = _24;
        timeText = new TextView(context);
            timeText.setId(R.id.id_card_note_time);
        timeText.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        timeText.setText("刚刚");
        timeText.setTextSize(10);
        timeText.setTextColor(0x59222222);
        timeText.setMaxLines(1);
        timeText.setIncludeFontPadding(false);
        // Full-width text aligned left leaves the right end of the row empty for the overlaid
        // icons.
        timeText.setGravity(Gravity.LEFT);
        lightTextLayout.addView(timeText);
        whiteContainer.addView(lightTextLayout);
        shadowLayout.addView(whiteContainer);
        // 编辑和删除
        RelativeLayout controllerLayout = new RelativeLayout(context);
        // 16 dp tall and pinned bottom-right in shadowLayout, so the icons overlap the time row
        // instead of taking a new line. With a 9 dp right margin plus editIcon's 15 dp right
        // padding, the edit glyph ends 24 dp from the edge, the same as the time row's margin.
        controllerLayout.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, _16));
        ((FrameLayout.LayoutParams) controllerLayout.getLayoutParams()).leftMargin = _24;
        ((FrameLayout.LayoutParams) controllerLayout.getLayoutParams()).rightMargin = _9;
        ((FrameLayout.LayoutParams) controllerLayout.getLayoutParams()).gravity = Gravity.BOTTOM | Gravity.RIGHT;
        // 编辑icon
        editIcon = new ImageView(context);
            editIcon.setId(R.id.id_card_topic_edit);
        editIcon.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, _16));
        // The 15 dp horizontal padding widens the touch area beyond the drawable without moving
        // the visible icon.
        editIcon.setPadding(_15, 0, _15, 0);
        editIcon.setImageDrawable(editDrawable);
        ((RelativeLayout.LayoutParams) editIcon.getLayoutParams()).addRule(
                RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        // 删除icon
        deleteIcon = new ImageView(context);
            // LEFT_OF uses editIcon's id, so editIcon needs its id set before this rule is
            // created; delete therefore sits to the left of edit.
            deleteIcon.setId(R.id.id_card_topic_del);
        deleteIcon.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, _16));
        deleteIcon.setPadding(_15, 0, _15, 0);
        deleteIcon.setImageDrawable(deleteDrawable);
        ((RelativeLayout.LayoutParams) deleteIcon.getLayoutParams()).addRule(
                RelativeLayout.LEFT_OF, editIcon.getId());
        controllerLayout.addView(editIcon);
        controllerLayout.addView(deleteIcon);
        shadowLayout.addView(controllerLayout);
        addView(shadowLayout);
        // Called last so the divider follows shadowLayout at the bottom of the column.
        addDivider(context);
    }

    /**
     * Each call adds another 8 dp grey strip with a 16 dp top gap and points divider at the newest
     * one; initView already calls it once.
     */
    public void addDivider(Context context) {
        divider = new View(context);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, Util.dipToPixel(context, 8));
        params.topMargin = Util.dipToPixel(context, 16);
        divider.setLayoutParams(params);
        divider.setBackgroundColor(Color.parseColor("#FFF5F5F5"));
        addView(divider);
    }
}
