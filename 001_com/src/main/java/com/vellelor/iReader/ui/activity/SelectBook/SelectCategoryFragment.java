/*
 * Lets the user pick one of three reading categories (boy, girl, publish), each shown as a
 * tappable row over a hidden grid of four bundled cover images, and reports or saves the pick.
 * Tapping a row goes through onClick to selectCategory, which toggles the selection, enables the
 * button and, when fromType is 0, animates row heights to reveal the chosen grid and collapse the
 * old one. The button stores the choice locally, sends it to the server when there is a network
 * and a user name, and notifies the EnterNextListener. When opened with a positive "from" argument
 * it adds a toolbar and preselects the saved category through getUserGender and
 * postSelectCategory.
 */
package com.vellelor.iReader.ui.activity.SelectBook;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.toolbar.ZYToolbar;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.CustomGridLayout;
import com.torbedor.iReader.widget.InnerBookRoundedView;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.net.HttpChannel;
import com.torbedor.read.edu.R;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.HttpEventListener;
import app.core.StringUtil;

public class SelectCategoryFragment extends BaseFragment implements View.OnClickListener,
        CustomGridLayout.SizeChangedListener {
    /**
     * Receives the chosen category value (1 to 3) when the button is pressed; may be null, in
     * which case only the save happens.
     */
    private EnterNextListener enterNextListener;
    public static interface EnterNextListener {
        void onCategorySelected(int gender);
    }

    /**
     * These three values double as the gender sent to the server, the cached preference, and the
     * keys that map to rows, grids and category views.
     */
    public static final int TYPE_BOY = 1;
    public static final int TYPE_GIRL = 2;
    public static final int TYPE_PUBLISH = 3;

    private ScrollView scrollView;
    private ViewGroup boyCategoryView, girlCategoryView, publishCategoryView;
    private ViewGroup firstRow, secondRow, thirdRow;
    private CustomGridLayout boyGrid, girlGrid, publishGrid;

    private Button selectButton;

    private String boyTitle, girlTitle, publishTitle;
    private String boyContent, girlContent, publishContent;
    private String[] boyCovers = new String[]{"11328372.jpg", "11665731.jpg", "11769495.jpg", "11246934.jpg"};
    private String[] girlCovers = new String[]{"11160698.jpg", "10913291.jpg", "11278091.jpg", "11525652.jpg"};
    private String[] publishCovers = new String[]{"11525158.jpg", "10165051.jpg", "10198391.jpg", "10883335.jpg"};
    /**
     * -1 means nothing has been chosen or restored yet, 0 means the user deselected the current
     * row; the server callbacks in getUserGender only preselect while it is still below 0.
     */
    private int selectedCategory = -1;
    /**
     * Last grid height reported by onSizeChanged from any of the three grids; 0 until one is laid
     * out, which makes the animations measure the grid directly instead.
     */
    private int customGridHeight;
    /**
     * Collapsed height of each row, enough for the category header alone; the animations add the
     * grid height on top of it.
     */
    private int itemHeight;
    /**
     * Stays 0 when there are no arguments and becomes -1 when "from" is missing, so only those two
     * cases differ: the grid reveal animation runs only at 0.
     */
    private int fromType;
    /**
     * Gender the server reported, kept so saveGender can tell whether the user actually changed
     * it.
     */
    private int serverGender = -1;

    public void setEnterNextFragmentListener(EnterNextListener enterNextListener) {
        this.enterNextListener = enterNextListener;
    }

    @Override
    public boolean isUseToolbar() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout viewRoot = (RelativeLayout) inflater.inflate(R.layout.splash_fragment_select_category, container, false);
        bindViews(viewRoot, inflater);
        initCategoryViews();

        // Without a positive "from" the view is returned as is, without a toolbar or preselection;
        // with one, the button text changes to the save label and the stored preference is loaded.
        Bundle bundle = getArguments();
        if (bundle != null) {
            fromType = bundle.getInt("from", -1);
            if (fromType > 0) {
                selectButton.setText(getResources().getString(R.string.splash_category_save_btn_select));
            } else {
                return viewRoot;
            }

            ZYToolbar mZYToolbar = new ZYToolbar(getActivity());
            mZYToolbar.setId(R.id.toolbar_layout_id);
            mZYToolbar.setNavigationIcon(R.drawable.titlebar_navi_back_icon);
            mZYToolbar.setBackgroundColor(Color.TRANSPARENT);
            mZYToolbar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelOffset(R.dimen.general_titlebar_height)));
            mZYToolbar.setImmersive(((ActivityBase) getActivity()).isTransparentStatusBarAble());
            mZYToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });


            mZYToolbar.setTitle(APP.getString(R.string.splash_category_text_title));
            viewRoot.addView(mZYToolbar);

            viewRoot.findViewById(R.id.tv_top_first).setVisibility(View.INVISIBLE);

            // Thin divider placed below the toolbar by RelativeLayout.BELOW, which is why the
            // toolbar gets an explicit id first.
            View view = new View(getActivity());
            view.setBackgroundDrawable(PluginRely.getDrawable(R.drawable.drawable_common_divide_line_horiz));
            RelativeLayout.LayoutParams view_param = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, PluginRely.getDimen(R.dimen.theme_shadow_up_height));
            view_param.addRule(RelativeLayout.BELOW, mZYToolbar.getId());
            viewRoot.addView(view, view_param);
            // Preselection only happens in this settings mode, after all views exist, because
            // selectCategory touches the button and rows.
            getUserGender();
        }

        return viewRoot;
    }

    @SuppressLint("InflateParams")
    private void bindViews(RelativeLayout viewRoot, LayoutInflater inflater) {
        // Each row is forced to this height so that only its header shows and its grid stays
        // clipped until selectCategory animates the row taller.
        itemHeight = getResources().getDimensionPixelSize(R.dimen.splash_item_height) + getResources().getDimensionPixelSize(R.dimen.splash_item_margintop);
        scrollView = viewRoot.findViewById(R.id.select_category_scroll);

        boyCategoryView = scrollView.findViewById(R.id.layout_category_boy);
        girlCategoryView = scrollView.findViewById(R.id.layout_category_girl);
        publishCategoryView = scrollView.findViewById(R.id.layout_category_publish);

        firstRow = scrollView.findViewById(R.id.first);
        secondRow = scrollView.findViewById(R.id.second);
        thirdRow = scrollView.findViewById(R.id.third);

        firstRow.getLayoutParams().height = itemHeight;
        secondRow.getLayoutParams().height = itemHeight;
        thirdRow.getLayoutParams().height = itemHeight;

        boyGrid = scrollView.findViewById(R.id.layout_category_book_1);
        // One column per cover, so each grid lays its four covers out in a single line with 60 px
        // gaps; this fragment registers for size changes to learn the grid height.
        boyGrid.setColumnNumber(boyCovers.length);
        boyGrid.setHSpacingPX(60);
        boyGrid.setSizeChangedListener(this);

        girlGrid = scrollView.findViewById(R.id.layout_category_book_2);
        girlGrid.setColumnNumber(girlCovers.length);
        girlGrid.setHSpacingPX(60);
        girlGrid.setSizeChangedListener(this);

        publishGrid = scrollView.findViewById(R.id.layout_category_book_3);
        publishGrid.setColumnNumber(publishCovers.length);
        publishGrid.setHSpacingPX(60);
        publishGrid.setSizeChangedListener(this);

        selectButton = (Button) viewRoot.findViewById(R.id.btn_select);
        if (fromType == 0) {
            boyGrid.setVisibility(View.VISIBLE);
            girlGrid.setVisibility(View.VISIBLE);
            publishGrid.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Must run after bindViews, since it uses the views and grids found there; the button starts
     * disabled because selectedCategory is still -1.
     */
    private void initCategoryViews() {
        boyTitle = getResources().getString(R.string.splash_category_text_boy);
        girlTitle = getResources().getString(R.string.splash_category_text_girl);
        publishTitle = getResources().getString(R.string.splash_category_text_publish);

        boyContent = getResources().getString(R.string.splash_category_text_content_boy);
        girlContent = getResources().getString(R.string.splash_category_text_content_girl);
        publishContent = getResources().getString(R.string.splash_category_text_content_publish);

        bindCategoryItem(boyCategoryView, boyTitle, boyContent, TYPE_BOY);
        bindCategoryItem(girlCategoryView, girlTitle, girlContent, TYPE_GIRL);
        bindCategoryItem(publishCategoryView, publishTitle, publishContent, TYPE_PUBLISH);

        fillCoverGrid(boyGrid, TYPE_BOY);
        fillCoverGrid(girlGrid, TYPE_GIRL);
        fillCoverGrid(publishGrid, TYPE_PUBLISH);

        selectButton.setEnabled(selectedCategory > 0);
        selectButton.setOnClickListener(this);

        boyCategoryView.setOnClickListener(this);
        girlCategoryView.setOnClickListener(this);
        publishCategoryView.setOnClickListener(this);
    }

    /**
     * Adds one rounded cover view per file name of the given type, loading each bitmap through
     * VolleyLoader from the "/assets/" path; any other type adds nothing.
     */
    private void fillCoverGrid(CustomGridLayout grid, int type) {
        switch (type) {
            case TYPE_BOY:
                for (String cover : boyCovers) {
                    InnerBookRoundedView iv = new InnerBookRoundedView(getContext());
                    // A height to width ratio of 0.75 is passed to the view for each cover.
                    iv.setHWRatio(0.75f);
                    iv.setCoverBitmap(VolleyLoader.getInstance().get(getContext(), "/assets/" + cover));
                    iv.invalidate();
                    grid.addView(iv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                break;
            case TYPE_GIRL:
                for (String cover : girlCovers) {
                    InnerBookRoundedView iv = new InnerBookRoundedView(getContext());
                    iv.setHWRatio(0.75f);
                    iv.setCoverBitmap(VolleyLoader.getInstance().get(getContext(), "/assets/" + cover));
                    iv.invalidate();
                    grid.addView(iv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                break;
            case TYPE_PUBLISH:
                for (String cover : publishCovers) {
                    InnerBookRoundedView iv = new InnerBookRoundedView(getContext());
                    iv.setHWRatio(0.75f);
                    iv.setCoverBitmap(VolleyLoader.getInstance().get(getContext(), "/assets/" + cover));
                    iv.invalidate();
                    grid.addView(iv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                break;
            default:break;
        }
    }

    /**
     * Sets the row title and its fixed icon; the content string is passed in but not shown here.
     */
    private void bindCategoryItem(ViewGroup group, String title, String content, int type) {
        TextView labelTitle = (TextView) group.findViewById(R.id.splash_category_title);
        ImageView iv = (ImageView) group.findViewById(R.id.splash_category_icon);
        labelTitle.setText(title);
        switch (type) {
            case TYPE_BOY:
                iv.setImageResource(R.drawable.splash_category_1);
                break;
            case TYPE_GIRL:
                iv.setImageResource(R.drawable.splash_category_2);
                break;
            case TYPE_PUBLISH:
                iv.setImageResource(R.drawable.splash_category_3);
                break;
            default:break;
        }
        // At init selectedCategory is -1, so no row starts selected.
        group.setSelected(selectedCategory == type);
    }

    /**
     * Fades a view from half to full opacity over 222 ms.
     */
    public void playFadeIn(View v) {
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.5f, 1.0f);
        alphaAnimation.setDuration(222);
        v.startAnimation(alphaAnimation);
    }

    /**
     * The choice is written to the local cache before the request so that, if the upload never
     * succeeds, getUserGender later finds a positive cached value and uses it instead of asking
     * the server.
     */
    private void saveGender(int gender) {
        SPHelperTemp.getInstance().setInt("uploadSendBookData", gender);
        if (Device.getNetType() != -1 && !StringUtil.isEmpty(Account.getInstance().getUserName())) {
            CacheHttpClient client = new CacheHttpClient();
            client.setOnHttpEventListener(new HttpEventListener() {
                @Override
                public void onHttpEvent(HttpChannel client, int eventType, Object param) {
                    // event 5 carries the response body
                    if (eventType == 5) {
                        String strResponse = (String) param;
                        try {
                            JSONObject obj = new JSONObject(strResponse);
                            int code = obj.optInt("code", -1);
                            if (code == 0) {
                                // save success, reset uploadSendBookData
                                SPHelperTemp.getInstance().setInt("uploadSendBookData", 0);
                            }
                        } catch (JSONException e) {
                            LOG.e(e);
                        }
                    }
                }
            });
            client.get2(URL.appendURLParam(URL.URL_PREFERENCE_SET + gender));
        }

        // In settings mode the store refresh flag is set only when the new gender differs from the
        // one the server returned, e.g. server 2 and choice 1 gives true, and the screen closes
        // after a toast.
        if (fromType > 0) {
            PluginRely.mRefreshBookStore = !(serverGender == gender);
            APP.showToast("修改成功");
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_category_boy:
                selectCategory(boyCategoryView, TYPE_BOY);
                break;
            case R.id.layout_category_girl:
                selectCategory(girlCategoryView, TYPE_GIRL);
                break;
            case R.id.layout_category_publish:
                selectCategory(publishCategoryView, TYPE_PUBLISH);
                break;
            case R.id.btn_select:
                // A press reported by Util.inQuickClick is ignored. The button is enabled only
                // when selectedCategory is above 0, so saveGender receives 1 to 3.
                if (Util.inQuickClick()) return;
                saveGender(selectedCategory);
                if (enterNextListener != null) {
                    enterNextListener.onCategorySelected(selectedCategory);
                }
                break;
            default:break;
        }
    }

    /**
     * The former category, row and grid are read before selectedCategory changes, because these
     * getters all depend on its current value.
     */
    public void selectCategory(final ViewGroup categoryView, final int index) {
        final ViewGroup formerCategoryView = getCategoryView(selectedCategory);
        final ViewGroup formerAllRow = getSelectAllView();
        final ViewGroup selectedCg = getSelectCgView();
        if (formerCategoryView != null) {
            setCategorySelected(formerCategoryView, false);
        }
        // Tapping the selected row again deselects it: the value becomes 0, the button disables,
        // and in fromType 0 the row shrinks back. With a grid height of 300 and itemHeight 100, at
        // animation value 0.5 the row is 150 + 100 = 250 px high and the grid is at half alpha.
        if (selectedCategory == index) {
            selectedCategory = 0;
            selectButton.setEnabled(false);
            // formerAllRow and selectedCg come from the same selectedCategory, so they are null or
            // non-null together.
            if (formerAllRow != null && fromType == 0) {
                final int height = customGridHeight == 0 ? selectedCg.getHeight() : customGridHeight;
                ValueAnimator fadeOut = ValueAnimator.ofFloat(0.0f, 1.0f);
                fadeOut.setDuration(150);
                fadeOut.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) formerAllRow.getLayoutParams();
                        params.height = (int) (height * (1 - (float) animation.getAnimatedValue())) + itemHeight;
                        formerAllRow.setLayoutParams(params);

                        selectedCg.setAlpha(1 - (float) animation.getAnimatedValue());
                    }
                });
                fadeOut.start();
            }
            return;
        }

        selectedCategory = index;
        setCategorySelected(categoryView, true);
        selectButton.setEnabled(selectedCategory > 0);

        // The grid is made visible before animating; if no grid has been measured yet, the
        // animation is posted so the grid can be laid out and its height read first.
        if (fromType == 0) {
            final ViewGroup allRowView = getSelectAllView();
            final ViewGroup selectCgView = getSelectCgView();
            selectCgView.setVisibility(View.VISIBLE);
            if (customGridHeight == 0) {
                selectCgView.post(new Runnable() {
                    @Override
                    public void run() {
                        animateGridReveal(selectCgView, allRowView, formerAllRow, selectedCg);
                    }
                });
            } else {
                animateGridReveal(selectCgView, allRowView, formerAllRow, selectedCg);
            }
        }
    }

    /**
     * Selected titles turn white, unselected ones go back to the primary text color, alongside the
     * view's selected state.
     */
    private void setCategorySelected(View view, boolean isSelected) {
        TextView title = (TextView) view.findViewById(R.id.splash_category_title);
        title.setTextColor(isSelected? 0xFFFFFFFF: getResources().getColor(R.color.color_common_text_primary));
        view.setSelected(isSelected);
    }

    /**
     * Over 150 ms the new row grows from itemHeight to itemHeight plus the grid height while its
     * grid fades in, and the previous row, if any, shrinks and fades out with the same grid
     * height, so the total height stays roughly constant during a switch.
     */
    private void animateGridReveal(final ViewGroup selectCgView, final ViewGroup allRowView,
                                   final ViewGroup formerAllRow, final ViewGroup formerCgView) {
        final int height = customGridHeight == 0 ? selectCgView.getHeight() : customGridHeight;
        ValueAnimator fadeIn = ValueAnimator.ofFloat(0.0f, 1.0f);
        fadeIn.setDuration(150);
        fadeIn.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) allRowView.getLayoutParams();
                params.height = (int) (height * (float) animation.getAnimatedValue() + itemHeight);
                allRowView.setLayoutParams(params);
                selectCgView.setAlpha((float) animation.getAnimatedValue());

                if (formerAllRow != null) {
                    LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) formerAllRow.getLayoutParams();
                    params2.height = (int) (height * (1 - (float) animation.getAnimatedValue())) + itemHeight;
                    formerAllRow.setLayoutParams(params2);
                    formerCgView.setAlpha(1 - (float) animation.getAnimatedValue());
                }
            }
        });
        fadeIn.start();
    }

    /**
     * Maps the current selectedCategory to its row; 0 or -1 gives null, which the callers treat as
     * no previous selection.
     */
    private ViewGroup getSelectAllView() {
        switch (selectedCategory){
            case TYPE_BOY:
                return firstRow;
            case TYPE_GIRL:
                return secondRow;
            case TYPE_PUBLISH:
                return thirdRow;
            default:break;
        }
        return null;
    }

    /**
     * Same mapping as getSelectAllView but to the cover grid inside that row.
     */
    private CustomGridLayout getSelectCgView() {
        switch (selectedCategory) {
            case TYPE_BOY:
                return boyGrid;
            case TYPE_GIRL:
                return girlGrid;
            case TYPE_PUBLISH:
                return publishGrid;
            default:break;
        }
        return null;
    }

    /**
     * Maps a type value to its category view; anything outside 1 to 3, such as a cached 0 or -1,
     * gives null, which makes postSelectCategory do nothing.
     */
    private ViewGroup getCategoryView(int type) {
        switch (type) {
            case TYPE_BOY:
                return boyCategoryView;
            case TYPE_GIRL:
                return girlCategoryView;
            case TYPE_PUBLISH:
                return publishCategoryView;
            default:break;
        }
        return null;
    }

    /**
     * Called by any of the three grids; the latest height wins, so all grids are assumed to share
     * one height.
     */
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        customGridHeight = h;
        LOG.e("onSizeChanged mCustomGridHeight:" + h + " w:" + w);
    }

    /**
     * A positive cached value is an unsent local choice and is applied directly; the server is
     * asked only when there is a network, a user name, and no pending value.
     */
    private void getUserGender() {
        final int qCacheData = SPHelperTemp.getInstance().getInt("uploadSendBookData", -1);
        if (Device.getNetType() != -1 && !StringUtil.isEmpty(Account.getInstance().getUserName()) && qCacheData <= 0) {
            CacheHttpClient client = new CacheHttpClient();
            client.setOnHttpEventListener(new HttpEventListener() {
                @Override
                public void onHttpEvent(HttpChannel client, int eventType, Object param) {
                    // On event 0 the cached value is used, but in this branch it is at most 0, so
                    // postSelectCategory selects nothing.
                    if (eventType == 0) {
                        if (selectedCategory < 0 && getActivity() != null) {
                            postSelectCategory(qCacheData);
                        }
                    } else if (eventType == 5) {
                        // Both handlers check that the user has not tapped a row yet and that the
                        // fragment is still attached, so a late reply neither overrides a manual
                        // pick nor touches a detached view.
                        if (selectedCategory < 0 && getActivity() != null) {
                            String strResponse = (String) param;
                            try {
                                JSONObject object = new JSONObject(strResponse);
                                int code = object.optInt("code", -1);
                                if (code == 0) {
                                    // The body holds the gender number; a missing body gives -1,
                                    // which selects nothing but still sets serverGender.
                                    int gender = object.optInt("body", -1);
                                    serverGender = gender;
                                    postSelectCategory(gender);
                                }
                            } catch (JSONException e) {
                                LOG.e(e);
                            }
                        }
                    }
                }
            });

            client.get2(URL.appendURLParam(URL.URL_PREFERENCE_GET));
        } else {
            postSelectCategory(qCacheData);
        }
    }

    /**
     * The selection is passed to IreaderApplication's post instead of being run directly inside
     * the HTTP callback; an unknown type posts nothing.
     */
    private void postSelectCategory(final int type) {
        final ViewGroup categoryView = getCategoryView(type);
        if (categoryView != null) {
            IreaderApplication.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    selectCategory(categoryView, type);
                }
            });
        }
    }
}
