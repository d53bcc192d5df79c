/*
 * Shows two reading-mode choices, machine speech (TTS) and a human voice, inflated into this
 * LinearLayout. A tap highlights the chosen image and text, reveals its background and plays a
 * short scale pop on that background. 200 ms after the animation ends, the listener receives the
 * chosen type. The animating flag drops taps while the pop plays, so a choice cannot be switched
 * mid-animation.
 */
package com.torbedor.iReader.read.ui;

import android.content.Context;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.read.edu.R;

public class ReadTtsSelectView extends LinearLayout implements View.OnClickListener{

    private TtsSelectListener listener;
    private View ttsLayout;
    private View personLayout;
    private ImageView ttsImage;
    private ImageView personImage;
    private TextView ttsText;
    private TextView personText;
    private ImageView ttsBg;
    private ImageView personBg;

    /**
     * Set to true right after an animation starts and back to false in onAnimationEnd; while true,
     * onClick returns at once.
     */
    private boolean animating = false;


    public ReadTtsSelectView(Context context, TtsSelectListener listener) {
        super(context);
        initViews(context);
        // The listener is read only inside the animation-end callback, so assigning it after
        // initViews still comes before any use.
        this.listener = listener;
    }

    private void selectTts() {
        ttsImage.setSelected(true);
        ttsText.setSelected(true);
        personImage.setSelected(false);
        personText.setSelected(false);
    }

    private void selectPerson() {
        ttsImage.setSelected(false);
        ttsText.setSelected(false);
        personImage.setSelected(true);
        personText.setSelected(true);
    }

    private void initViews(Context context) {
        LinearLayout.inflate(context, R.layout.dialog_read_tts_select, this);
        ttsLayout = findViewById(R.id.read_by_tts_layout);
        personLayout = findViewById(R.id.read_by_person_layout);
        ttsImage = (ImageView) findViewById(R.id.read_by_tts_image);
        ttsText = (TextView) findViewById(R.id.read_by_tts_text);
        personImage = (ImageView) findViewById(R.id.read_by_person_image);
        personText = (TextView) findViewById(R.id.read_by_person_text);
        ttsBg = (ImageView) findViewById(R.id.read_by_tts_bg);
        personBg = (ImageView) findViewById(R.id.read_by_person_bg);
        // Both backgrounds start hidden and appear only after a tap chooses one.
        ttsBg.setVisibility(View.INVISIBLE);
        personBg.setVisibility(View.INVISIBLE);
        ttsLayout.setOnClickListener(this);
        personLayout.setOnClickListener(this);
    }

    /**
     * Clears the selected state of both options but leaves the background visibility as it is.
     */
    public void resetSelection(){
        ttsImage.setSelected(false);
        ttsText.setSelected(false);
        personImage.setSelected(false);
        personText.setSelected(false);
    }



    @Override
    public void onClick(View v) {
        if (animating) {
            return;
        }
        if (v == ttsLayout) {
            // The animation is started before the selection state and backgrounds change. All of
            // these happen in the same click, so the pop is drawn on the background that was just
            // made visible.
            playSelectAnimation(TtsSelectListener.TYPE_TTS);
            selectTts();
            personBg.setVisibility(View.INVISIBLE);
            ttsBg.setVisibility(View.VISIBLE);
        } else if (v == personLayout) {
            playSelectAnimation(TtsSelectListener.TYPE_PERSON);
            selectPerson();
            personBg.setVisibility(View.VISIBLE);
            ttsBg.setVisibility(View.INVISIBLE);
        }
    }

    private void playSelectAnimation(final int type) {
        AnimationSet as = new AnimationSet(true);
        as.setFillAfter(true);
        // The scale-up runs over 0–100 ms, and the scale-down starts at 100 ms and lasts 50 ms, so
        // it ends at 150 ms, the set's duration.
        as.setDuration(150);
        /* 放大动画 */
        ScaleAnimation sa1 = new ScaleAnimation(0.7f, 1.1f, 0.7f, 1.1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        sa1.setDuration(100);
        sa1.setInterpolator(new OvershootInterpolator());
        as.addAnimation(sa1);
        /* 缩小动画 */
        ScaleAnimation sa2 = new ScaleAnimation(1.1f, 1.0f, 1.1f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        sa2.setDuration(50);
        sa2.setStartOffset(100);
        sa2.setInterpolator(new AccelerateInterpolator());
        sa2.setFillAfter(true);
        as.addAnimation(sa2);
        as.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Taps are allowed again as soon as the animation ends, before the delayed
                // listener call runs.
                animating = false;
                if (null != listener) {

                    // The choice reaches the listener 200 ms after the animation ends, posted on
                    // the application handler. type is captured from the playSelectAnimation
                    // argument. No callback is posted if listener is null.
                    IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSelect(type);
                        }
                    },200L);
                }
            }
        });

        // Any type other than TYPE_TTS animates the person background.
        if (type == TtsSelectListener.TYPE_TTS) {
            ttsBg.startAnimation(as);
        } else {
            personBg.startAnimation(as);
        }
        animating = true;
    }


    public interface TtsSelectListener {
        /**
         * These values are passed to playSelectAnimation and then to onSelect: 1 for TTS and 2 for
         * a person.
         */
        int TYPE_TTS = 1;
        int TYPE_PERSON = 2;
        void onSelect(int type);
    }

}
