/*
 * A list-choice preference that draws its own row (title, summary, divider) and shows its own
 * single-choice AlertDialog in place of the base one. Every constructor reads attributes through
 * initAttributes, and onBindView looks up the row views and pushes the stored state onto them.
 * showDialog builds the dialog, registers the preference for activity destroy so onActivityDestroy
 * can dismiss it, and keeps the dialog in a field returned by getDialog and getAlertDialog. A
 * picked entry goes to the change listener and becomes the value only if the listener accepts it
 * and the preference is persistent.
 */
package com.torbedor.iReader.setting.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.read.edu.R;

import java.lang.reflect.Method;

public class PreferenceListRightIcon extends ListPreference {
    
    private String title;
    private String summary;
    public Context context;

    /**
     * Null until showDialog creates a dialog; each later call replaces it.
     */
    private AlertDialog dialog;
    /**
     * When false, showDialog returns without showing anything, but only after the entries check
     * has passed.
     */
    public boolean dialogEnabled = true;
    
    private TextView titleView;
    private TextView summaryView;
    private View contentView;
    private View lineView;
    
	private boolean lineVisible;

    
    public PreferenceListRightIcon(Context context) {
        // Calls the two-argument super with null attributes, so only defaults apply.
        super(context, null);
        initAttributes(context, null, 0, 0);
    }
    
    public PreferenceListRightIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0, 0);
    }
    
    public PreferenceListRightIcon(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle, 0);
    }
    
    public PreferenceListRightIcon(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        initAttributes(context, attrs, defStyle, defStyleRes);
    }
    
    private void initLayout(Context c) {
    	context = c;
    	setLayoutResource(R.layout.preference_list_item);
    }
    
	private void initAttributes(Context c, AttributeSet attrs, int defStyle, int defStyleRes) {
        // Index 6 sets the title, 9 the summary and 8 the divider flag; other indexes are ignored.
        // Absent attributes leave these fields null or false.
        TypedArray a = c.obtainStyledAttributes(attrs, com.vellelor.iReaderFree.R.styleable.o1, defStyle, defStyleRes);
        final int n = a.getIndexCount();
        for (int i = 0; i < n; i++) {
            int attr = a.getIndex(i);
            switch (attr) {
            case 6:
                title = a.getString(attr);
                break;
            case 9:
            	summary = a.getString(attr);
                break;
            case 8:
                lineVisible = a.getBoolean(attr, false);
                break;
            default:
                break;
            }
        }
        a.recycle();
        
        initLayout(c);
    }
    
    public static AlertDialog getAlertDialog(PreferenceListRightIcon rightIcon) {
        return rightIcon.dialog;
    }

    /**
     * Exposes the protected callChangeListener; a false result means the listener rejected the
     * value.
     */
    public static boolean notifyChangeListener(PreferenceListRightIcon rightIcon, Object newValue) {
        return rightIcon.callChangeListener(newValue);
    }
    
    @Override
    public Dialog getDialog() {
        return dialog;
    }
    
    /**
     * String overload: it updates the bound title view and, while no dialog title is set, the
     * dialog title, but not the base title. Empty text is ignored.
     */
    public void setTitle(String t) {
        if (!TextUtils.isEmpty(t)) {
            title = t;
            if (titleView != null) {
            	titleView.setText(t);
            }
            if (getDialogTitle() == null) {
                setDialogTitle(title);
            }
        }
    }
    
    /**
     * Unlike setTitle(String), this also forwards to the base setSummary. Empty text is ignored,
     * so the summary cannot be cleared.
     */
    public void setSummary(String s) {
    	if (!TextUtils.isEmpty(s)) {
    		summary = s;
    		if (summaryView != null) {
    			summaryView.setText(s);
    		}
    		super.setSummary(summary);
    	}
    }
    
    @Override
    public CharSequence getSummary() {
    	return summary;
    }
    
    @Override
    public void setEntries(CharSequence[] entries) {
        super.setEntries(entries);
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        // Dismisses a dialog that is still showing when the hosting activity is destroyed.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
    
    @Override
    public void showDialog(Bundle state) {
        // The entries check runs before the dialogEnabled check, so a disabled preference with no
        // entries still throws.
        if (getEntries() == null
                || getEntryValues() == null) {
            throw new IllegalStateException(
                    "ListPreferenceCompat requires an entries array and an entryValues array.");
        }
        
        if (!dialogEnabled) {
            return;
        }
        
        // findIndexOfValue gives -1 when the current value is not among the entry values, which
        // leaves no item checked.
        int preselect = findIndexOfValue(getValue());
        // The negative button has no listener, so pressing it only closes the dialog.
        AlertDialog.Builder b = new AlertDialog.Builder(context)
                .setTitle(getDialogTitle())
                .setMessage(getDialogMessage())
                .setIcon(getDialogIcon())
                .setNegativeButton(getNegativeButtonText(), null);

        b.setSingleChoiceItems(getEntries(), preselect,
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int which) {
                        // A negative position is skipped. Otherwise the position maps to the entry
                        // value at the same index; for example, position 2 yields
                        // getEntryValues()[2].
                        if (which >= 0 && getEntryValues() != null) {
                            final String value = getEntryValues()[which].toString();
                            if (notifyChangeListener(PreferenceListRightIcon.this, value)) {
                                // Even an accepted value is not stored when the preference is not
                                // persistent.
                                if (isPersistent()) {
                                    setValue(value);
                                }
                            }
                        }
                        // Dismissal is posted 100 ms later on the application's handler, and it
                        // happens whether or not the value was accepted.
                        IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                            public void run() {
                                dialog.dismiss();
                            }
                        }, 100);
                    }
                });
        // If onCreateDialogView supplies a view, it is bound and set on the builder; otherwise the
        // message is set again.
        View contentView = onCreateDialogView();
        if (contentView != null) {
            onBindDialogView(contentView);
            b.setView(contentView);
        } else {
            b.setMessage(getDialogMessage());
        }
        
        final PreferenceManager manager = getPreferenceManager();
        // Register through reflection so that onActivityDestroy is called and the dialog gets dismissed
        try {
            Method method = manager.getClass().getDeclaredMethod("registerOnActivityDestroyListener",
                    PreferenceManager.OnActivityDestroyListener.class);
            method.setAccessible(true);
            method.invoke(manager, this);
        } catch (Exception e) {
            // A failed registration is only logged, and the dialog is still built and shown.
            LOG.e(e);
        }
        
        // The field must be assigned before show(), because the show listener reads it back
        // through getAlertDialog.
        dialog = b.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Styling is applied once the dialog is showing, with the accent color passed for
                // both button color arguments.
                AlertDialogController.buildButtonColor(getAlertDialog(PreferenceListRightIcon.this), com.apm.applog.R.color.colorAccent, com.apm.applog.R.color.colorAccent, false);
                AlertDialogController.buildAlertNight(getAlertDialog(PreferenceListRightIcon.this));
                AlertDialogController.buildAlertScreen(getAlertDialog(PreferenceListRightIcon.this));
            }
        });
        // Saved dialog state is restored before the dialog is shown.
        if (state != null) {
            dialog.onRestoreInstanceState(state);
        }
        dialog.show();
    }
    
    @Override
    public void setValue(String value) {
        // Below API 19, notify the change manually when the value differs
        if (Build.VERSION.SDK_INT >= 19) {
            super.setValue(value);
        } else {
            String oldValue = getValue();
            super.setValue(value);
            // TextUtils.equals treats two nulls as equal, so a change from null to null sends no
            // notification.
            if (!TextUtils.equals(value, oldValue)) {
                notifyChanged();
            }
        }
    }
    
    @Override
    public void setTitle(CharSequence title) {
    	// The base title is updated first; non-empty text then goes through the String overload
    	// for the row and dialog title.
    	super.setTitle(title);
    	if (!TextUtils.isEmpty(title)) {
    		setTitle(title.toString());
    	}
    }
    
    @Override
    public void setSummary(CharSequence summary) {
    	// A non-empty summary reaches the base class twice: here and again inside
    	// setSummary(String).
    	super.setSummary(summary);
    	if (!TextUtils.isEmpty(summary)) {
    		setSummary(summary.toString());
    	}
    }
    
    @Override
    public void onBindView(View view) {
        super.onBindView(view);
        contentView = view.findViewById(R.id.item_content);
        titleView = (TextView) view.findViewById(R.id.item_title);
        summaryView = (TextView) view.findViewById(R.id.item_summary);
        lineView = view.findViewById(R.id.item_line);
        // The String fields select the String overloads, so binding refreshes the row views
        // without changing the base title.
        setTitle(title);
        setSummary(summary);
        setLineVisibility(lineVisible);

        // On API 27 and above, the content background and title color come from theme resources.
        if (Build.VERSION.SDK_INT >= 27) {
            contentView.setBackgroundResource(R.drawable.drawable_common_theme_background);
            titleView.setTextColor(contentView.getResources().getColor(R.color.color_common_text_primary));
        }
    }
    
    public void setLineVisibility(boolean visible) {
		lineVisible = visible;
		// Before the first bind only the flag is stored. GONE removes the divider's space
		// entirely.
		if (lineView != null) {
			if (visible) {
				lineView.setVisibility(View.VISIBLE);
			} else {
				lineView.setVisibility(View.GONE);
			}
		}
	}
    
}
