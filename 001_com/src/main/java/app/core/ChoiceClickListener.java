/*
 * Click listener that captures a dialog plus its title, subtitle, two text views and four radio
 * buttons when it is constructed. Each click forwards every captured reference, followed by the
 * clicked view, to the static TimeManagementDialog.onThirtyMinutesSelected, which does the real
 * work. The listener keeps no other state, and its fields are final, so every click passes the
 * same views it was built with.
 */
package app.core;

import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

public final class ChoiceClickListener implements View.OnClickListener {
    public final TimeManagementDialog dialog;
    public final TextView titleView;
    public final TextView subtitleView;
    public final TextView firstTextView;
    public final TextView secondTextView;
    public final RadioButton firstRadio;
    public final RadioButton secondRadio;
    public final RadioButton thirdRadio;
    public final RadioButton fourthRadio;

    public ChoiceClickListener(TimeManagementDialog dialog, TextView titleView, TextView subtitleView, TextView firstTextView, TextView secondTextView, RadioButton firstRadio, RadioButton secondRadio, RadioButton thirdRadio, RadioButton fourthRadio) {
        this.dialog = dialog;
        this.titleView = titleView;
        this.subtitleView = subtitleView;
        this.firstTextView = firstTextView;
        this.secondTextView = secondTextView;
        this.firstRadio = firstRadio;
        this.secondRadio = secondRadio;
        this.thirdRadio = thirdRadio;
        this.fourthRadio = fourthRadio;
    }

    @Override
    public final void onClick(View view) {
        TimeManagementDialog.onThirtyMinutesSelected(dialog, titleView, subtitleView, firstTextView, secondTextView, firstRadio, secondRadio, thirdRadio, fourthRadio, view);
    }
}
