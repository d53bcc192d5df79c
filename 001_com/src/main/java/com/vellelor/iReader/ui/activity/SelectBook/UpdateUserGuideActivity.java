/*
 * Builds a three-page swipeable guide entirely in code: a ViewPager, a page indicator and a
 * confirm button with a cancel button under it, all stacked in one FrameLayout. onCreate first
 * works out a shrink ratio from the usable screen height. It passes that ratio to the three page
 * builders and to the offsets of the indicator and buttons. It then wires a page-change listener
 * that keeps the button labels, their alphas and the cancel click handling in step with the pager.
 * The confirm button moves forward one page per tap and closes the screen on the last page, and
 * the back key is ignored.
 */
package com.vellelor.iReader.ui.activity.SelectBook;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.core.StatusBarHelper;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.CirclePageIndicator;
import com.torbedor.read.edu.R;

import java.util.ArrayList;

public class UpdateUserGuideActivity extends ActivityBase implements View.OnClickListener {

    /**
     * Adapter over the three page views; its count decides which page counts as last in the click
     * handler and in the scroll listener.
     */
    private SelBookPagerAdapter pagerAdapter;
    /**
     * Has no click listener until the last page is selected, and its alpha is set only by the
     * scroll listener.
     */
    private   TextView cancelButton;
    /**
     * Its text switches between the continue label and the final label as the pager moves.
     */
    private   TextView confirmButton;
    private FrameLayout contentLayout;
    private ViewPager viewPager;
    @Override
    public boolean isSupportStartShowAd() {
        return false;
    }
    @Override
    public boolean isEnableGuesture() {
        return false;
    }

    @Override
    public void setCurrAcvitity() {

    }
    @Override
    public void finish() {
        // The exit uses push_right_out, and 0 means no entry animation for the screen being
        // revealed.
        super.finish();
        Util.overridePendingTransition(this, 0, R.anim.push_right_out);
    }

    @Override
    public void onClick(View view) {
        if (cancelButton == view) {//点击暂不开启时关闭页面
            finish();
        } else if (confirmButton == view) {//点击继续时翻到下一页，已是最后一页则关闭页面
            // Example with three pages: on page 0, index 0 < 2, so the pager scrolls to page 1; on
            // page 2, index 2 is not < 2, so the screen closes.
            int index = viewPager.getCurrentItem();
            if (index < pagerAdapter.getCount() - 1) {
                viewPager.setCurrentItem(++index, true);
            } else {
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        //禁止返回键退出页面
    }

    @Override
    public void onCreate(Bundle bundle) {

        super.onCreate(bundle);

        // Clears both the window and decor backgrounds; the white seen on screen comes from
        // contentLayout, which is set at the end of onCreate.
        getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        getWindow().getDecorView().setBackgroundDrawable(null);
        // The buttons and pager are created before the pages and the listener, because the
        // listener code below reads these fields.
        confirmButton = new TextView(this);
        confirmButton.setOnClickListener(this);
        cancelButton = new TextView(this);
        viewPager = new ViewPager(this);


        //适配小屏幕手机，如果content高度不符合预期，则按比例进行缩小
        int rect_height = Util.dipToPixel2(173);
        // Usable height is the display height minus 50dp and the status bar height.
        int heigth = DeviceInfor.DisplayHeight(this) - Util.dipToPixel2(50) - Util.getStatusBarHeight();
        float ratio = 1f;
        // The ratio is 0 below 477dp, rises linearly to 1 at 730dp (730 - 253 = 477, so both ends
        // meet), and stays 1 above that; for example 600dp gives 1 - 130/253, about 0.49.
        if (heigth < Util.dipToPixel2(477)) {
            ratio = 0;
        } else if (heigth <= Util.dipToPixel2(730)) {
            ratio = 1f - (Util.dipToPixel2(730) - heigth) * 1f / Util.dipToPixel2(253);
        }

        ArrayList<View> views = new ArrayList<>();
        View first_view = createOnlineReadPage(ratio);
        View second_view = createTranslatePage(ratio);
        View third_view = createVocabularyPage(ratio);
        // Scaled after the pages are built: 173dp at ratio 1 and 0 at ratio 0, which pulls the
        // indicator and buttons up on short screens.
        rect_height = (int) (rect_height * ratio);

        views.add(first_view);
        views.add(second_view);
        views.add(third_view);

        pagerAdapter = new SelBookPagerAdapter(views);
        viewPager.setAdapter(pagerAdapter);

        // With only three pages, a limit of 3 keeps every page attached, so no page layout is
        // rebuilt while swiping.
        viewPager.setOffscreenPageLimit(3);
        ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                //滑动时按偏移渐隐渐显按钮，并切换按钮文字
                if (positionOffset > 0) {
                    if (positionOffset < 0.25) {
                        // The confirm button fades out over the first quarter of the swipe, for
                        // example offset 0.1 gives alpha 0.6, and it reaches 0 at 0.25.
                        confirmButton.setAlpha(1 - positionOffset * 4);
                        if(!"继续".equals(confirmButton.getText())){
                            confirmButton.setText("继续");
                        }
                    } else if (positionOffset < 0.75) {
                        confirmButton.setAlpha(0);
                        cancelButton.setAlpha(0);
                        if(!"继续".equals(confirmButton.getText())){
                            confirmButton.setText("继续");
                        }
                    } else {
                        // It fades back in over the last quarter, for example offset 0.9 gives 1 -
                        // 0.4 = 0.6.
                        confirmButton.setAlpha(1 - (1 - positionOffset) * 4);
                        // The cancel button fades in only on the swipe from the second-to-last
                        // page to the last one, together with the final label.
                        if (position == pagerAdapter.getCount() - 2) {
                            cancelButton.setAlpha(1 - (1 - positionOffset) * 4);
                            if(!"我选好了".equals(confirmButton.getText())){
                                confirmButton.setText("我选好了");
                            }
                        }
                    }
                } else {
                    // At rest, the last page shows the cancel button and the final label; any
                    // other page hides the cancel button and shows the continue label.
                    if (position == pagerAdapter.getCount() - 1) {
                        cancelButton.setAlpha(1);
                        if(!"我选好了".equals(confirmButton.getText())){
                            confirmButton.setText("我选好了");
                        }
                    } else {
                        cancelButton.setAlpha(0);
                        if(!"继续".equals(confirmButton.getText())){
                            confirmButton.setText("继续");
                        }
                    }
                    confirmButton.setAlpha(1);

                }
            }

            @Override
            public void onPageSelected(int position) {
                //在最后一页时取消按钮才能点击
                if (position == pagerAdapter.getCount() - 1) {
                    // The cancel button is still drawn on other pages once the swipe passes them,
                    // but taps do nothing there because its listener is cleared.
                    cancelButton.setOnClickListener(UpdateUserGuideActivity.this);
                } else {
                    cancelButton.setOnClickListener(null);
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };
        contentLayout = new FrameLayout(this);
        FrameLayout.LayoutParams cFrameLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        // Added first, so it lies under every later child and cannot cover the buttons.
        contentLayout.addView(viewPager, cFrameLayoutParams);

        CirclePageIndicator indicator = new CirclePageIndicator(this);
        indicator.setFillColor(getResources().getColor(R.color.editor_circle_indicator_selected));
        indicator.setRadius(getResources().getDimensionPixelOffset(R.dimen.zyeditor_indicator_radius));
        indicator.setViewPager(viewPager);
        // The listener is given to the indicator after the indicator is bound to the pager, not to
        // the ViewPager itself.
        indicator.setOnPageChangeListener(onPageChangeListener);
        FrameLayout.LayoutParams indicatorParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        // At ratio 1 this is 173 + 20 + 357 = 550dp; at ratio 0 it is 357dp.
        indicatorParams.topMargin = (int) (rect_height + Util.dipToPixel2(20) * ratio) + Util.dipToPixel2(357);
        contentLayout.addView(indicator, indicatorParams);
        //完成按钮必须在viewPager最后面才能保证它在最上层，否者控件重叠遮挡时点击最上层的会失效
        confirmButton.setGravity(Gravity.CENTER);
        confirmButton.setText("继续");
        confirmButton.setTextColor(Color.WHITE);
        confirmButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelOffset(R.dimen.danmu_count_tv_font_size));
        confirmButton.setBackgroundResource(R.drawable.bg_en_guid_confirm_btn);
        FrameLayout.LayoutParams confirmParams = new FrameLayout.LayoutParams(Util.dipToPixel2(200), Util.dipToPixel2(39));
        confirmParams.gravity = Gravity.CENTER_HORIZONTAL;
        // Sits 10dp plus 80dp times the ratio below the indicator, so 640dp from the top at ratio
        // 1.
        confirmParams.topMargin = (int) (indicatorParams.topMargin + Util.dipToPixel2(10) + Util.dipToPixel2(80) * ratio);
        contentLayout.addView(confirmButton, confirmParams);

        cancelButton.setGravity(Gravity.CENTER);
        cancelButton.setText("暂不开启");
        cancelButton.setTextColor(getResources().getColor(R.color.item_h2_text_color));
        cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelOffset(R.dimen.danmu_count_tv_font_size));
        FrameLayout.LayoutParams cancelParams = new FrameLayout.LayoutParams(Util.dipToPixel2(200), Util.dipToPixel2(60));
        cancelParams.gravity = Gravity.CENTER_HORIZONTAL;
        // 39dp equals the confirm button height, so the cancel button starts directly below it.
        cancelParams.topMargin = confirmParams.topMargin + Util.dipToPixel2(39);
        contentLayout.addView(cancelButton, cancelParams);


        // The status bar cover is added last, so it draws over the top of the pager.
        if (StatusBarHelper.shouldCoverStatusBar()) {
            FrameLayout.LayoutParams statusLayoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    Util.getStatusBarHeight()
            );

            View statusView = new View(this);

            statusView.setBackgroundColor(StatusBarHelper.getStatusBarCoverColor());

            contentLayout.addView(statusView, statusLayoutParams);
        }
        contentLayout.setBackgroundColor(getResources().getColor(com.apm.applog.R.color.white));
        setContentView(contentLayout);
    }
    //在线读
    private View createOnlineReadPage(float ratio) {
        // Inflated with the application context; all three builders inflate this same layout and
        // differ only in texts.
        View page = View.inflate(APP.getAppContext(), R.layout.en_dict_viewpager_first, null);
        TextView tv_title = (TextView) page.findViewById(R.id.tv_title_pager_first);
        TextView tv_sub_title = (TextView) page.findViewById(R.id.tv_sub_title_pager_first);
        TextView tv_sub_title2 = (TextView) page.findViewById(R.id.tv_sub_title2_pager_first);
        ViewGroup vg_content = (ViewGroup) page.findViewById(R.id.vg_content_pager_first);
        tv_title.setText("海量英文原版在线读");
        tv_sub_title.setText("点击生词 即可查看释义");
        // At ratio 1 the layout margins are kept as they are.
        if (ratio != 1f) {
            LinearLayout.LayoutParams titleParams = (LinearLayout.LayoutParams) tv_title.getLayoutParams();
            // The compound assignment multiplies by the float and truncates back to int, for
            // example a 30px margin at ratio 0.49 becomes 14px; ratio 0 removes each margin.
            titleParams.topMargin *= ratio;
            tv_title.setLayoutParams(titleParams);
            LinearLayout.LayoutParams subtitleParams = (LinearLayout.LayoutParams) tv_sub_title.getLayoutParams();
            subtitleParams.topMargin *= ratio;
            tv_sub_title.setLayoutParams(subtitleParams);
            LinearLayout.LayoutParams subtitle2Params = (LinearLayout.LayoutParams) tv_sub_title2.getLayoutParams();
            subtitle2Params.topMargin *= ratio;
            tv_sub_title2.setLayoutParams(subtitle2Params);
            LinearLayout.LayoutParams contentParams = (LinearLayout.LayoutParams) vg_content.getLayoutParams();
            contentParams.topMargin *= ratio;
            vg_content.setLayoutParams(contentParams);
        }
        return page;
    }
    //快捷翻译
    private View createTranslatePage(float ratio) {
        // Same layout, views and margin scaling as the online reading page; only the title and
        // subtitle differ.
        View page = View.inflate(APP.getAppContext(), R.layout.en_dict_viewpager_first, null);
        TextView tv_title = (TextView) page.findViewById(R.id.tv_title_pager_first);
        TextView tv_sub_title = (TextView) page.findViewById(R.id.tv_sub_title_pager_first);
        TextView tv_sub_title2 = (TextView) page.findViewById(R.id.tv_sub_title2_pager_first);
        ViewGroup vg_content = (ViewGroup) page.findViewById(R.id.vg_content_pager_first);
        tv_title.setText("快捷翻译，轻松读原版");
        tv_sub_title.setText("点击图标，即可翻译长句");
        if (ratio != 1f) {
            LinearLayout.LayoutParams titleParams = (LinearLayout.LayoutParams) tv_title.getLayoutParams();
            titleParams.topMargin *= ratio;
            tv_title.setLayoutParams(titleParams);
            LinearLayout.LayoutParams subtitleParams = (LinearLayout.LayoutParams) tv_sub_title.getLayoutParams();
            subtitleParams.topMargin *= ratio;
            tv_sub_title.setLayoutParams(subtitleParams);
            LinearLayout.LayoutParams subtitle2Params = (LinearLayout.LayoutParams) tv_sub_title2.getLayoutParams();
            subtitle2Params.topMargin *= ratio;
            tv_sub_title2.setLayoutParams(subtitle2Params);
            LinearLayout.LayoutParams contentParams = (LinearLayout.LayoutParams) vg_content.getLayoutParams();
            contentParams.topMargin *= ratio;
            vg_content.setLayoutParams(contentParams);
        }
        return page;
    }
    private View createVocabularyPage(float ratio) {
        // This third page is the last one, so it is shown with the final label and the cancel
        // button.
        View page = View.inflate(APP.getAppContext(), R.layout.en_dict_viewpager_first, null);
        TextView tv_title = (TextView) page.findViewById(R.id.tv_title_pager_first);
        TextView tv_sub_title = (TextView) page.findViewById(R.id.tv_sub_title_pager_first);
        TextView tv_sub_title2 = (TextView) page.findViewById(R.id.tv_sub_title2_pager_first);
        ViewGroup vg_content = (ViewGroup) page.findViewById(R.id.vg_content_pager_first);
        tv_title.setText("请选择需要标注的大纲词汇");
        tv_sub_title.setText("我希望文中标注的词汇级别");
        String sTemp = "大纲词汇将在文中用绿色标出";
        SpannableStringBuilder builder = new SpannableStringBuilder(sTemp);
        ForegroundColorSpan span = new ForegroundColorSpan(getResources().getColor(R.color.color_common_text_accent));
        // Colours the two characters at indices 9 and 10 (the end index 11 is exclusive) with the
        // accent colour; INCLUSIVE at the end would extend the span over text inserted right after
        // it.
        builder.setSpan(span, 9, 11, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        // Only this page makes the second subtitle visible; the other two keep whatever visibility
        // the layout gives it.
        tv_sub_title2.setVisibility(View.VISIBLE);
        tv_sub_title2.setText(builder);
        // Scaling runs after the texts are set, and it works the same way as in the other two
        // builders.
        if (ratio != 1f) {
            LinearLayout.LayoutParams titleParams = (LinearLayout.LayoutParams) tv_title.getLayoutParams();
            titleParams.topMargin *= ratio;
            tv_title.setLayoutParams(titleParams);
            LinearLayout.LayoutParams subtitleParams = (LinearLayout.LayoutParams) tv_sub_title.getLayoutParams();
            subtitleParams.topMargin *= ratio;
            tv_sub_title.setLayoutParams(subtitleParams);
            LinearLayout.LayoutParams subtitle2Params = (LinearLayout.LayoutParams) tv_sub_title2.getLayoutParams();
            subtitle2Params.topMargin *= ratio;
            tv_sub_title2.setLayoutParams(subtitle2Params);
            LinearLayout.LayoutParams contentParams = (LinearLayout.LayoutParams) vg_content.getLayoutParams();
            contentParams.topMargin *= ratio;
            vg_content.setLayoutParams(contentParams);
        }
        return page;
    }


}
