/*
 * Shows another user's public note, a Note, as a row in the chapter notes panel, tinted from the
 * panel's reading font and background colors. bind fills the author block, note text, quoted
 * chapter and the like and reply counts. It then calls applyTextColors, which recolors text and
 * dividers and records likeTextColor for later restores. Taps on the row or the reply area open
 * the note's related page, the author block opens a profile page, and the like area toggles the
 * like. A like first updates the views in animatePraise; praiseIdea then posts the request and, on
 * the main thread, either commits the change to the Note or restores the old look.
 */
package com.torbedor.iReader.read.ui.chap.holder;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.AccountLoginBase;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.idea.bean.Note;
import com.torbedor.iReader.idea.bean.Quotation;
import com.torbedor.iReader.idea.bean.User;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.AbstractBook;
import com.torbedor.iReader.read.ui.chap.ChapNotesPanel;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.ui.extension.view.AnimateCircleImageView;
import com.torbedor.iReader.ui.view.widget.FixedImageView;
import com.torbedor.read.edu.R;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.net.HttpChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.Annotation;
import app.core.HttpEventListener;
import app.core.NoteListItem;
import app.core.PageRouter;

public class WonderfulNoteHolder extends BaseHolder<NoteListItem> implements View.OnClickListener {

    /**
     * Main-thread handler that runs the praise response handling on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private AbstractBook book;

    private View briefInfo;
    private AnimateCircleImageView avatar;
    private TextView nameText;
    private ImageView vipIcon;
    private TextView levelText;
    private TextView dateText;
    private FixedImageView authorBadge;
    private TextView contentText;
    private TextView chapterNameText;
    private TextView quotationText;
    private View replyRoot;
    private TextView replyCount;
    private View likeRoot;
    private ImageView likeIcon;
    private TextView likeCount;
    private TextView likeCountPlus;
    private View divider;
    private View verticalDivider;
    /**
     * Unliked text color for likeCount, set by applyTextColors and used when undoing a like or
     * rolling back a failed one.
     */
    private int likeTextColor;

    private int fontColor;
    private int bgColor;

    private Note note;

    public WonderfulNoteHolder(Context context, ChapNotesPanel notesPanel) {
        this(context, View.inflate(context, R.layout.wonderful_note_item_layout, null));

        if (notesPanel != null) {
            book = notesPanel.getBook();
            fontColor = notesPanel.getReadFontColor();
            bgColor = notesPanel.getReadBgColor();
        }
    }

    public WonderfulNoteHolder(Context context, View itemView) {
        super(context, itemView);

    }

    @Override
    public void initViews(View view) {

        rootView.setOnClickListener(this);

        briefInfo = view.findViewById(R.id.brief_info);
        briefInfo.setOnClickListener(this);
        avatar = view.findViewById(R.id.avatar);
        avatar.setMaskColor(getBgTintColor());
        avatar.setDefBitmap(R.drawable.icon_photo_cover);
        nameText = view.findViewById(R.id.name);
        vipIcon = view.findViewById(R.id.vip);
        levelText = view.findViewById(R.id.level);
        dateText = view.findViewById(R.id.date);
        authorBadge = view.findViewById(R.id.is_author);

        contentText = view.findViewById(com.apm.applog.R.id.content);
        chapterNameText = view.findViewById(R.id.chapter_name);
        quotationText = view.findViewById(R.id.quotation);

        replyRoot = view.findViewById(R.id.reply_root);
        replyRoot.setOnClickListener(this);
        replyCount = view.findViewById(R.id.reply_count);

        likeRoot = view.findViewById(R.id.like_root);
        likeRoot.setOnClickListener(this);
        likeIcon = view.findViewById(R.id.like_icon);
        likeCount = view.findViewById(R.id.like_count);
        likeCountPlus = view.findViewById(R.id.like_count_plus);

        divider = view.findViewById(R.id.divider);
        verticalDivider = view.findViewById(R.id.vertical_divider);
    }

    @Override
    public void bind(NoteListItem data, int position) {
        super.bind(data, position);

        // Items that are not Notes are ignored, and the row keeps its previous content.
        if (data == null || !(data instanceof Note)) {
            return;
        }

        note = (Note) data;

        if (null != note.getUser()) {
            final User user = note.getUser();
            loadAvatar(user, avatar);
            nameText.setText(user.getNick());
            if (user.isVip()) {
                vipIcon.setVisibility(View.VISIBLE);
            } else {
                vipIcon.setVisibility(View.GONE);
            }
            if (user.getLevel() > 0) {
                levelText.setText("LV" + user.getLevel());
                levelText.setVisibility(View.VISIBLE);
            } else {
                levelText.setVisibility(View.GONE);
            }
        } else {
            // With no user, the name and badges are cleared so a reused row does not keep the
            // previous author; the avatar is left as it is.
            nameText.setText(null);
            vipIcon.setVisibility(View.GONE);
            levelText.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(note.getTs())) {
            dateText.setText(note.getTs());
            dateText.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the date's space in the layout, and the author
            // badge below follows the same rule.
            dateText.setVisibility(View.INVISIBLE);
        }

        if (note.isAuthor()) {
            authorBadge.setVisibility(View.VISIBLE);
        } else {
            authorBadge.setVisibility(View.INVISIBLE);
        }

        // Uses the preformatted remarkFormat and falls back to the raw content when it is null.
        contentText.setText(note.remarkFormat == null ? note.getContent() : note.remarkFormat);

        if (null != note.getExt() && null != note.getExt().getNote()) {
            Quotation quotation = note.getExt().getNote();
            // The chapter name is wrapped by the book_brackets format string; without an ext note,
            // both the chapter and the quotation are cleared.
            chapterNameText.setText(String.format(context.getResources().getString(R.string.book_brackets),
                    quotation.getChapterName()));
            quotationText.setText(quotation.getSummary());
        } else {
            chapterNameText.setText(null);
            quotationText.setText(null);
        }

        // Liked notes get the pressed icon and the accent count color; applyTextColors, called at
        // the end, may then replace the count color with the theme color.
        if (note.isLiked()) {
            likeIcon.setImageResource(R.drawable.up_press);
            likeCount.setTextColor(APP.getResources().getColor(R.color.color_common_text_accent));
        } else {
            likeIcon.setImageResource(R.drawable.up_default);
            likeCount.setTextColor(APP.getResources().getColor(R.color.color_common_text_secondary));
        }
        // A zero count hides the number; a nonzero count goes through Util.getFormatNum.
        if (note.getLikeNum() > 0) {
            likeCount.setText(Util.getFormatNum(note.getLikeNum()));
            likeCount.setVisibility(View.VISIBLE);
        } else {
            likeCount.setVisibility(View.GONE);
        }

        if (note.getReplyNum() > 0) {
            replyCount.setText(Util.getFormatNum(note.getReplyNum()));
            replyCount.setVisibility(View.VISIBLE);
        } else {
            replyCount.setVisibility(View.GONE);
        }

        applyTextColors();
    }

    @Override
    public void applyTextColors() {

        int color = fontColor;
        // Three shades come from scaling only the alpha. For 0xFF333333: 10% gives 25
        // (0x19333333), 70% gives 178 (0xB2333333) for the name, chapter and counts, and 50% gives
        // 127 (0x7F333333) for the date and quotation.
        if (color != 0) {
            int alpha = color >>> 24;

            // 分隔线颜色
            int dividerColor = ((int) (alpha * 0.1f) << 24) + (color & 0x00ffffff);

            // 名字颜色
            int nameColor = ((int) (alpha * 0.7f) << 24) + (color & 0x00ffffff);

            // 日期颜色
            int dateColor = ((int) (alpha * 0.5f) << 24) + (color & 0x00ffffff);

            nameText.setTextColor(nameColor);
            dateText.setTextColor(dateColor);
            contentText.setTextColor(fontColor);
            chapterNameText.setTextColor(nameColor);
            quotationText.setTextColor(dateColor);

            replyCount.setTextColor(nameColor);

            likeCount.setTextColor(nameColor);

            divider.setBackgroundColor(dividerColor);
            verticalDivider.setBackgroundColor(dividerColor);

            // Remembered so that showPraiseResult and animatePraise can return likeCount to the
            // theme color.
            likeTextColor = nameColor;
        } else {
            // With no font color, likeCount's current color is kept instead, which bind has just
            // set from the liked state.
            likeTextColor = likeCount.getCurrentTextColor();
        }

        // The background tint is applied with SRC_ATOP to the VIP and author icons, the level
        // label's background and its text paint; a zero tint leaves them unchanged.
        int tintColor = getBgTintColor();
        if (tintColor != 0) {
            vipIcon.setColorFilter(tintColor);
            authorBadge.setColorFilter(tintColor);
            Drawable background = levelText.getBackground();
            if (background != null) {
                background.setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);
                levelText.setBackgroundDrawable(background);
            }
            levelText.getPaint().setColorFilter(new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP));
        }
    }

    private int getBgTintColor() {

        // Keeps bgColor's RGB and multiplies alpha by 0.3, truncated by the int compound
        // assignment: 0xFFF5F0E6 gives alpha 76 (0x4C), so 0x4CF5F0E6; a bgColor of 0 returns 0.
        int color = bgColor;
        if (color != 0) {
            int alpha = color >>> 24;

            alpha *= 0.3f;
            color = (alpha << 24) + (color & 0x00FFFFFF);
        }

        return color;
    }

    private void reportClick() {

        // Turns the adapter position into positions for the report: with 3 local ideas, position 5
        // gives notePos 1 and blockPos 4; with none, position 1 gives notePos 0 and blockPos 0.
        int notePos = 0;
        ArrayList<Annotation> localIdeas = book.getLocalIdeas();
        if (localIdeas != null && localIdeas.size() != 0) {
            notePos = position - localIdeas.size() - 1;
        } else {
            notePos = position - 1;
        }

        int blockPos = 0;
        if (localIdeas != null && localIdeas.size() != 0) {
            blockPos = localIdeas.size() + 1;
        }

        ArrayMap<String, String> param = new ArrayMap<>();
        param.put("page_type", "read_note");
        param.put("page_name", "阅读页目录想法");
        param.put("page_key", String.valueOf(book.getBookItem().mBookID));
        param.put("cli_res_type", "note");
        param.put("cli_res_name", "");
        param.put("cli_res_id", String.valueOf(note.getId()));
        param.put("cli_res_pos", String.valueOf(notePos));
        param.put("block_type", "note");
        param.put("block_name", "精彩想法");
        // A note without a circle reports an empty block_id.
        param.put("block_id", note.getCircle() != null ? note.getCircle().getCircleCode() : "");
        param.put("block_pos", String.valueOf(blockPos));
        BEvent.clickEvent(param, true, null);
    }

    @Override
    public void onClick(View v) {

        // A row tap both opens the related page and reports the click; a reply tap opens the same
        // page without reporting.
        if (v == rootView) {
            openRelatedPage();

            reportClick();
        } else if (v == briefInfo) {
            openUserProfile();
        } else if (v == likeRoot) {
            onLikeClicked();
        } else if (v == replyRoot) {
            openRelatedPage();
        }
    }

    private void openRelatedPage() {
        // PageRouter needs an Activity here, so with any other context the tap does nothing.
        if (null != note && null != context && context instanceof Activity) {
            PageRouter.openUrlWithNewActivity((Activity) context, note.getRel(), null, -1, true);
        }
    }

    private void openUserProfile() {

        if (null != note && null != context && context instanceof Activity && note.getUser() != null) {
            // Passes the user's name, avatar and avatar frame to the profile page in a Bundle
            // under these keys.
            Bundle bundle = new Bundle();
            bundle.putString("userName", note.getUser().getName());
            bundle.putString("userIcon", note.getUser().getAvatar());
            bundle.putString("avatarFrame", note.getUser().getAvatarFrame());
            PageRouter.openUrlWithNewActivity((Activity) context, PageRouter.pluginUrl("pluginwebdiff_k12bookdetail") + "/PersonalFragment", bundle, -1, true);
        }
    }

    private void onLikeClicked() {

        // A net type of -1 stops before any request and shows the failure toast for the attempted
        // action: cancel-fail when the note is already liked, like-fail otherwise.
        if (DeviceInfor.getNetTypeImmediately(APP.getAppContext()) == -1) {
            if (note.isLiked()) {
                PluginRely.showToast(R.string.detail_vote_cancel_fail);
            } else {
                PluginRely.showToast(R.string.detail_vote_fail);
            }
        } else {
            // animatePraise runs first: it disables the like area and shows the expected result,
            // which the request callback later keeps or rolls back.
            if (null != note && null != note.getCircle()) {
                animatePraise();
                praiseIdea();
            }
        }
    }

    private void praiseIdea() {
        // Sends circleId and topicId, signed by AccountLoginBase.signParamsWithHash; the request
        // carries no like or unlike flag, and the local toggle happens only after a success code.
        if (null != note.getCircle()) {
            Map<String, String> map = new HashMap<>();
            map.put("circleId", note.getCircle().getCircleCode());
            map.put("topicId", note.getId() + "");
            AccountLoginBase.signParamsWithHash(map);
            CacheHttpClient cacheHttpClient = new CacheHttpClient();
            cacheHttpClient.setOnHttpEventListener(new HttpEventListener() {
                @Override
                public void onHttpEvent(final HttpChannel netRequest, int event, final Object data) {
                    // Re-enables the like area that animatePraise disabled, whatever the event
                    // type.
                    likeRoot.setClickable(true);

                    // event 0 restores the previous state, event 5 carries the response body
                    switch (event) {
                        case 0: {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showPraiseResult();
                                }
                            });
                            break;
                        }
                        case 5: {
                            // A null body returns before posting anything, so the views stay as
                            // animatePraise left them.
                            if (data == null) {
                                return;
                            }
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        JSONObject obj = new JSONObject((String) data);
                                        // Code 0 commits the toggle to the Note; any other code,
                                        // or JSON that fails to parse, rolls the views back.
                                        if (obj.optInt("code") == 0) {
                                            applyPraiseChange();
                                        } else {
                                            showPraiseResult();
                                        }
                                    } catch (JSONException e) {
                                        LOG.e(e);

                                        showPraiseResult();
                                    }
                                }
                            });
                            break;
                        }
                    }
                }
            });

            cacheHttpClient.postForm(URL.appendURLParamNoSign(URL.URL_PRAISE_IDEA), map);
        }
    }

    /**
     * Returns the views to the Note's unchanged state and shows a toast for the failed action: a
     * note that is still liked means the unlike failed.
     */
    private void showPraiseResult() {
        likeCount.setText(Util.getFormatNum(note.getLikeNum()));
        if (note.isLiked()) {
            likeIcon.setImageResource(R.drawable.up_press);
            likeCount.setTextColor(APP.getResources().getColor(R.color.color_common_text_accent));
            APP.showToast(R.string.detail_vote_cancel_fail);
        } else {
            likeIcon.setImageResource(R.drawable.up_default);
            likeCount.setTextColor(likeTextColor);
            APP.showToast(R.string.detail_vote_fail);
        }
    }

    /**
     * Only the model changes here, because the views already show the new state from
     * animatePraise: liking a note with 12 likes gives 13 and liked true, and unliking reverses
     * it.
     */
    private void applyPraiseChange() {
        if (note.isLiked()) {
            note.setLiked(false);
            APP.showToast(R.string.detail_vote_cancel_success);
            note.setLikeNum(note.getLikeNum() - 1);
        } else {
            note.setLiked(true);
            APP.showToast(R.string.detail_vote_success);
            note.setLikeNum(note.getLikeNum() + 1);
        }
    }

    private void loadAvatar(final User user, final AnimateCircleImageView view) {
        // A frame is applied only when present; otherwise the view keeps any frame set earlier.
        if (!TextUtils.isEmpty(user.getAvatarFrame())) {
            view.setFrame(user.getAvatarFrame());
        }
        // The old bitmap is cleared first so a reused row does not show the previous author while
        // loading.
        view.setImageBitmap(null, false);
        String url = user.getAvatar();
        String cacheKey = PluginRely.getDownloadFullIconPathHashCode(url);
        Bitmap bitmap = VolleyLoader.getInstance().getCachedBitmap(cacheKey);
        // On a cache miss the view is tagged with the cache key before the network load. The
        // response is applied only if the tag still matches, so a recycled row ignores an earlier
        // user's image. Errors are ignored, and the view stays cleared.
        if (BitmapUtil.isBitmapInvalid(bitmap)) {
            view.setTag(cacheKey);
            VolleyLoader.getInstance().get(user.getAvatar(), cacheKey, new ImageListener() {

                @Override
                public void onErrorResponse(ErrorVolley error) {

                }

                @Override
                public void onResponse(final ImageContainer response, boolean isImmediate) {
                    Object tag = view.getTag();
                    if (null != tag && tag instanceof String) {
                        String tagStr = (String) tag;
                        if (response.mCacheKey.equals(tagStr)) {
                            if (!BitmapUtil.isBitmapInvalid(response.mBitmap)) {
                                view.setImageBitmap(response.mBitmap, true);
                            }
                        }
                    }
                }
            });
        } else {
            // A cache hit is shown at once, and the tag is updated so a pending load for an
            // earlier user cannot replace it.
            view.setTag(cacheKey);
            view.setImageBitmap(bitmap, false);
        }
    }

    private void animatePraise() {
        // Stays unclickable until the praise request's listener re-enables it, so repeated taps
        // during a request do nothing.
        likeRoot.setClickable(false);
        // Unliking shows the count minus one and the plain icon with no animation; liking shows
        // plus one, the pressed icon and a floating plus label. The Note itself is not changed
        // here.
        if (note.isLiked()) {
            likeIcon.setImageResource(R.drawable.up_default);
            likeCount.setTextColor(likeTextColor);
            likeCount.setText(Util.getFormatNum(note.getLikeNum() - 1));
        } else {
            likeCountPlus.setVisibility(View.VISIBLE);
            likeCount.setVisibility(View.VISIBLE);
            likeCount.setTextColor(APP.getResources().getColor(R.color.color_common_text_accent));
            likeCount.setText(Util.getFormatNum(note.getLikeNum() + 1));
            likeIcon.setImageResource(R.drawable.up_press);
            // The plus label rises 20dp over 300 ms while fading: at animated value 0.5 it is
            // offset by -10dp and has alpha 0.5.
            final int offset = Util.dipToPixel2(APP.getAppContext(), 20);
            ValueAnimator animator = ValueAnimator.ofFloat(0, 1f);
            animator.setDuration(300);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    likeCountPlus.setTranslationY(-offset * (float) (animation.getAnimatedValue()));
                    likeCountPlus.setAlpha(1 - (float) animation.getAnimatedValue());
                }
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Hidden with INVISIBLE at the end so the layout does not shift.
                    likeCountPlus.setVisibility(View.INVISIBLE);
                }
            });
            animator.start();
        }
    }

}
