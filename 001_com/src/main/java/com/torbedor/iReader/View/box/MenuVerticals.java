/*
 * Builds a vertical list of Line_SlideText rows, one for each Aliquot. Each row shows the
 * aliquot's content as a title with no value, takes the shared slide listener, and carries the
 * aliquot as its tag. The padding, drawable padding and listener are read when rows are created,
 * so they must be set before setAliquots. setAliquots adds rows without removing earlier ones.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.torbedor.iReader.View.box.listener.ListenerSlideText;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;

public class MenuVerticals extends ABSPluginView {

    private ListenerSlideText slideListener;

    /**
     * Icon-to-text gap; only values above 0 are passed to the rows.
     */
    private int drawablePadding = 0;
    private int paddingSpace;

    public MenuVerticals(Context context) {
        this(context, null);
    }

    public MenuVerticals(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void init(Context context, AttributeSet attrs, int defStyleAttr) {
        super.init(context, attrs, defStyleAttr);
        setOrientation(LinearLayout.VERTICAL);
    }

    public void setAliquots(ArrayList<Aliquot> aliquots, int boxTitleGravity) {

        // A null list adds no rows.
        int s = aliquots == null ? 0 : aliquots.size();

        setOrientation(LinearLayout.VERTICAL);

        for (int i = 0; i < s; i++) {

            Aliquot alq = aliquots.get(i);

            LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lps.gravity = Gravity.CENTER;

            Line_SlideText slideText = new Line_SlideText(getContext());

            // Must come before bindWithDefaultHeight, which is where the row applies the stored
            // padding.
            slideText.setPadding(paddingSpace);

            slideText.setLayoutParams(lps);

            // Empty right text hides the value label and gives the row the default item height.
            slideText.bindWithDefaultHeight(alq.mContent, "");

            if (alq.mSrcRightDrawableId != 0) {
                slideText.setValuePadding(Util.dipToPixel(getContext(), 20));
                if (drawablePadding > 0)
                    slideText.setIconPadding(drawablePadding);
                slideText.setRightIcon(alq.mSrcRightDrawableId);
            }

            // A left icon goes beside the title through setIcon.
            if (alq.mSrcLeftDrawableId != 0) {
                slideText.setValuePadding(Util.dipToPixel(getContext(), 20));
                if (drawablePadding > 0)
                    slideText.setIconPadding(drawablePadding);
                slideText.setIcon(alq.mSrcLeftDrawableId);
            }

            // A text color of 0 keeps the row's default color.
            if (alq.mTextColor != 0)
                slideText.setSubjectColor(alq.mTextColor);

            slideText.setBoxTitleGravity(boxTitleGravity);

            slideText.setListenerSlideText(slideListener);

            // The tag lets the shared listener find which aliquot was clicked from the row view.
            slideText.setTag(alq);

            if (alq.mBackgroundId != 0)
                slideText.setBackgroundResource(alq.mBackgroundId);

            // Rows are appended, so calling setAliquots again adds a second copy of the list.
            addView(slideText, lps);
        }
    }

    public void setDrawablePadding(int drawablePadding) {
        this.drawablePadding = drawablePadding;
    }

    public void setListenerSlideText(ListenerSlideText listenerSlideText) {
        this.slideListener = listenerSlideText;
    }

    /**
     * 把每个Item 中标题的左间距都设置成 mPadding
     */
    public void setPaddingSpace(int mPadding) {
        this.paddingSpace = mPadding;

    }
}
