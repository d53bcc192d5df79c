/*
 * Bottom dialog that lets the user pick a reading time limit and reports the choice through
 * onTimeSelected. It starts from mRestMindTime in the read config and highlights the matching row.
 * A tap on a row stores the new minutes in selectedMinutes, highlights again, calls the callback
 * and dismisses. The dialog does not write the config itself; it only hands the value to
 * onTimeSelected.
 */
package app.core

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.torbedor.iReader.read.Config.ConfigMgr
import com.torbedor.iReader.ui.window.BaseDialog
import com.torbedor.read.edu.R

/**
 * Dialog for choosing the reading time limit
 * Offers 30, 60, 90 minutes or unlimited, plus a cancel button
 */
class TimeManagementDialog(
    activity: Activity,
    private val onTimeSelected: (Int) -> Unit
) : BaseDialog(activity, R.style.dialog_default) {

    /**
     * The initial selection comes from the current read config; 0 stands for unlimited, matching
     * the unlimited row and the mapping in updateOptionViews.
     */
    private var selectedMinutes: Int = ConfigMgr.getInstance().getReadConfig().mRestMindTime

    init {
        val contentView = LayoutInflater.from(activity)
            .inflate(R.layout.dialog_family_time_management, null)
        setContentView(contentView)

        // Set window animation to slide in from bottom
        window?.let { win ->
            win.attributes?.apply {
                windowAnimations = R.style.Animation_bottomIn
            }
        }
        // Tapping outside dismisses the dialog without calling onTimeSelected, just like the
        // cancel button.
        setCanceledOnTouchOutside(true)

        // Set title
        val title = contentView.findViewById<TextView>(R.id.dialog_time_management_title)!!
        title.text = activity.getString(R.string.family_center_time_management)

        // Options and radios
        val option30 = contentView.findViewById<View>(R.id.dialog_option_30)!!
        val option60 = contentView.findViewById<View>(R.id.dialog_option_60)!!
        val option90 = contentView.findViewById<View>(R.id.dialog_option_90)!!
        val optionUnlimited = contentView.findViewById<View>(R.id.dialog_option_unlimited)!!

        val text30 = contentView.findViewById<TextView>(R.id.dialog_option_30_text)!!
        val text60 = contentView.findViewById<TextView>(R.id.dialog_option_60_text)!!
        val text90 = contentView.findViewById<TextView>(R.id.dialog_option_90_text)!!
        val textUnlimited = contentView.findViewById<TextView>(R.id.dialog_option_unlimited_text)!!

        val radio30 = contentView.findViewById<RadioButton>(R.id.dialog_option_30_radio)!!
        val radio60 = contentView.findViewById<RadioButton>(R.id.dialog_option_60_radio)!!
        val radio90 = contentView.findViewById<RadioButton>(R.id.dialog_option_90_radio)!!
        val radioUnlimited = contentView.findViewById<RadioButton>(R.id.dialog_option_unlimited_radio)!!

        // Set option texts
        text30.text = activity.getString(R.string.family_center_time_30_minutes)
        text60.text = activity.getString(R.string.family_center_time_60_minutes)
        text90.text = activity.getString(R.string.family_center_time_90_minutes)
        textUnlimited.text = activity.getString(R.string.family_center_unlimited)

        // Helper to update UI based on selected minutes
        fun updateOptionViews(minutes: Int) {
            // The colours are looked up on every call through the dialog's context.
            val green = ContextCompat.getColor(context, R.color.color_2DC27E)
            val black = ContextCompat.getColor(context, android.R.color.black)

            // reset colors
            text30.setTextColor(black)
            text60.setTextColor(black)
            text90.setTextColor(black)
            textUnlimited.setTextColor(black)
            radio30.isChecked = false
            radio60.isChecked = false
            radio90.isChecked = false
            radioUnlimited.isChecked = false

            when (minutes) {
                30 -> { text30.setTextColor(green); radio30.isChecked = true }
                60 -> { text60.setTextColor(green); radio60.isChecked = true }
                90 -> { text90.setTextColor(green); radio90.isChecked = true }
                0 -> { textUnlimited.setTextColor(green); radioUnlimited.isChecked = true }
            }
        }

        // Initialize UI
        updateOptionViews(selectedMinutes)

        // Click listeners for option rows
        option30.setOnClickListener {
            // Each row listener keeps the same order: update the field, redraw, notify, then
            // dismiss. The callback therefore receives the new value, e.g. 30, before the dialog
            // closes.
            selectedMinutes = 30
            updateOptionViews(selectedMinutes)
            onTimeSelected(selectedMinutes)
            dismiss()
        }

        option60.setOnClickListener {
            selectedMinutes = 60
            updateOptionViews(selectedMinutes)
            onTimeSelected(selectedMinutes)
            dismiss()
        }

        option90.setOnClickListener {
            selectedMinutes = 90
            updateOptionViews(selectedMinutes)
            onTimeSelected(selectedMinutes)
            dismiss()
        }

        optionUnlimited.setOnClickListener {
            // The unlimited row reports 0 rather than a minute count.
            selectedMinutes = 0
            updateOptionViews(selectedMinutes)
            onTimeSelected(selectedMinutes)
            dismiss()
        }

        // Cancel button
        val cancel = contentView.findViewById<TextView>(R.id.dialog_time_management_cancel)!!
        // Cancel only dismisses; selectedMinutes stays as it was and the callback is not called.
        cancel.setOnClickListener {
            dismiss()
        }
    }
}
