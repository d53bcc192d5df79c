/*
 * Centered dialog for the reading page's idea task: shows a message, an obtain button, a close
 * button and a checkbox. Ticking the checkbox stores a preference at once; either button dismisses
 * the dialog, and obtain first calls the IObtainListener and logs a click event. Dismissing with
 * the checkbox ticked logs a second click event, so obtain with the box ticked logs both.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.read.edu.R;

public class IdeaTaskDilaog extends BaseDialog implements View.OnClickListener {

    private TextView obtainButton, msgView;

    private ImageView closeButton;

    private CheckBox checkBox;

    private String message;

    private IObtainListener obtainListener;

    /**
     * Writes the checkbox state to the key_idea_task_never_tip preference on every change, not
     * only on dismiss.
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton v, boolean isCheck) {
            SPHelperTemp.getInstance().setBoolean("key_idea_task_never_tip", isCheck);
        }
    };

    /**
     * Turns off cancel on outside taps that BaseDialog's constructor turned on, so only the two
     * buttons close it.
     */
    public IdeaTaskDilaog(Context context, String message, IObtainListener listener) {
        super(context, R.style.Overwrite_ThemeOverlay_AppCompat_Dialog_Alert);
        this.setCanceledOnTouchOutside(false);
        this.message = message;
        this.obtainListener = listener;

    }

    /**
     * Views are looked up here, so the fields are set only once the dialog has been created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_idea_task);
        checkBox = (CheckBox) findViewById(R.id.delete_source_checkbox);
        msgView = (TextView) findViewById(R.id.idea_task_msg);
        obtainButton = (TextView) findViewById(R.id.idea_task_obtain);
        closeButton = (ImageView) findViewById(R.id.idea_task_close);
        checkBox.setOnCheckedChangeListener(checkedChangeListener);
        msgView.setText(message);
        obtainButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);

    }

    @Override
    public int getDialogGravity() {
        // Centered instead of BaseDialog's bottom gravity.
        return Gravity.CENTER;
    }

    @Override
    public void onClick(View v) {
        // The obtain button calls the listener and logs a draw click event; the close button only
        // dismisses.
        if (v == obtainButton) {
            if (obtainListener != null) {
                obtainListener.onObtain();
            }
            ArrayMap<String, String> arrayMap = new ArrayMap<>();
            arrayMap.put("page_type", "reading");
            arrayMap.put("page_name", "书籍阅读页");
            arrayMap.put("cli_res_type", "draw");
            arrayMap.put("block_type", "window");
            arrayMap.put("block_name", "想法任务弹窗");
            arrayMap.put("block_id", "");
            arrayMap.put("block_pos", "");
            BEvent.clickEvent(arrayMap, true, null);
        }
        dismiss();
    }

    /**
     * Dismisses through BaseDialog, which clears the global dialog flag, then logs a close click
     * event when the checkbox is ticked.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        if (checkBox.isChecked()) {
            ArrayMap<String, String> arrayMap = new ArrayMap<>();
            arrayMap.put("page_type", "reading");
            arrayMap.put("page_name", "书籍阅读页");
            arrayMap.put("cli_res_type", "close");
            arrayMap.put("block_type", "window");
            arrayMap.put("block_name", "想法任务弹窗");
            arrayMap.put("block_id", "");
            arrayMap.put("block_pos", "");
            BEvent.clickEvent(arrayMap, true, null);
        }
    }

    /**
     * Called when the user taps the obtain button, before the dialog is dismissed.
     */
    public interface IObtainListener {
        void onObtain();
    }

}
