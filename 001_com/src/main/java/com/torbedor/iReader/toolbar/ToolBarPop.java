/*
 * Shows a small popup with two text buttons that switch between a local-directory mode and an
 * intelligent-import mode. Every constructor runs initView. initView inflates the layout, sizes
 * the window to its content and wires both buttons. A click updates the mode field and the buttons
 * through updateButtons; the intelligent-import button does so only while local-directory mode is
 * set. The click is then forwarded to the PopupClickListener if one is set. Until
 * setIPopupClickListener is called, clicks only change the mode and the buttons. A touch outside
 * the popup dismisses it.
 */
package com.torbedor.iReader.toolbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.read.edu.R;

public class ToolBarPop extends PopupWindow {
   /**
    * The mode values are distinct bits (1 and 16), so isLocalDirMode and hasIntelligentMode test
    * them with a mask. Mode starts as local-directory, which lets the first intelligent-import
    * click switch.
    */
   private static final int MODE_LOCAL_DIR = 1;
   private static final int MODE_INTELLIGENT_IMPORT = 16;
   private TextView localDirButton;
   private TextView intelligentImportButton;
   private int mode = MODE_LOCAL_DIR;

   public ToolBarPop(Context context) {
      super(context);
      initView(context);
   }

   private void initView(Context context) {

      LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // The layout is inflated with a null parent, so the popup's size comes from the WRAP_CONTENT
      // calls below and not from the root's layout attributes.
      LinearLayout contentView = (LinearLayout) inflater.inflate(R.layout.toolbar_pop_layout, null);

      this.intelligentImportButton = (TextView) contentView.findViewById(R.id.action_mode_intelligent_import);

      localDirButton = (TextView) contentView.findViewById(R.id.action_mode_local_dir);
      setContentView(contentView);

      setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
      setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

      setFocusable(true);
      setTouchable(true);

      intelligentImportButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // It switches only from local-directory mode; the listener is told of the click either
            // way.
            if (checkLocalDirMode(ToolBarPop.this)) {
               setMode(ToolBarPop.this, MODE_INTELLIGENT_IMPORT);
               // This disables the button just tapped and enables the local-directory one, because
               // updateButtons maps each flag to the opposite button.
               updateButtons(false, true);
            }
            if (getListener(ToolBarPop.this) != null) {
               getListener(ToolBarPop.this).onIntelligentImportClick(v);
            }

         }
      });

      localDirButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            setMode(ToolBarPop.this, MODE_LOCAL_DIR);
            updateButtons(true, false);
            if (getListener(ToolBarPop.this) != null) {
               getListener(ToolBarPop.this).onLocalDirClick(v);
            }
         }
      });


      setTouchInterceptor(new View.OnTouchListener() {
         @Override
         public boolean onTouch(View v, MotionEvent event) {
            // Outside touches run the view's click handling, close the popup and are consumed;
            // every other event passes through unhandled.
            if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
               v.performClick();
               dismiss();
               return true;
            }
            return false;
         }
      });
   }

   private boolean hasIntelligentMode() {
      return (mode & MODE_INTELLIGENT_IMPORT) == MODE_INTELLIGENT_IMPORT;
   }

   public interface PopupClickListener {

      void onLocalDirClick(View v);

      void onIntelligentImportClick(View v);

   }

   private PopupClickListener listener;

   private boolean isLocalDirMode() {
      return (mode & MODE_LOCAL_DIR) == MODE_LOCAL_DIR;
   }

   /**
    * Each flag drives the other mode's button: localDir enables intelligentImportButton, and
    * intelligent enables localDirButton. After a click, the active mode's button is therefore
    * greyed out and disabled. Colors are read from the application context's resources.
    */
   public void updateButtons(boolean localDir, boolean intelligent) {

      if (localDir) {
         intelligentImportButton.setTextColor(APP.getAppContext().getResources().getColor(R.color.color_common_text_primary));
         intelligentImportButton.setEnabled(true);
      } else {
         intelligentImportButton.setTextColor(APP.getAppContext().getResources().getColor(R.color.color_common_text_disable));
         intelligentImportButton.setEnabled(false);
      }

      if (intelligent) {
         localDirButton.setTextColor(APP.getAppContext().getResources().getColor(R.color.color_common_text_primary));
         localDirButton.setEnabled(true);
      } else {
         localDirButton.setTextColor(APP.getAppContext().getResources().getColor(R.color.color_common_text_disable));
         localDirButton.setEnabled(false);
      }
   }

   public static PopupClickListener getListener(ToolBarPop toolBarPop) {
      return toolBarPop.listener;
   }

   public static int setMode(ToolBarPop toolBarPop, int mode) {
      toolBarPop.mode = mode;
      return mode;
   }

   public void setIPopupClickListener(PopupClickListener listener) {
      this.listener = listener;
   }

   public ToolBarPop(Context context, AttributeSet attrs) {
      super(context, attrs);
      initView(context);
   }

   public ToolBarPop(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr, 0);
      initView(context);
   }

   public ToolBarPop(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
      super(context, attrs, defStyleAttr, defStyleRes);
      initView(context);
   }

   public static boolean checkLocalDirMode(ToolBarPop toolBarPop) {
      return toolBarPop.isLocalDirMode();
   }
}
