/*
 * Finds the screen's ZYToolbar by id and caches it, together with the IToolbar callback, on the
 * first lookup. attachToolbar later wires the toolbar's menu and navigation clicks to that
 * callback. A find method must run before attachToolbar, because attachToolbar dereferences both
 * cached fields.
 */
package com.torbedor.iReader.toolbar;

import android.app.Activity;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.torbedor.iReader.ui.activity.ActivityContainer;
import com.torbedor.read.edu.R;

public class ToolbarHelper {
   public ZYToolbar toolbar;
   private IToolbar toolbarCallback;
   private boolean assembled;

   private void bindListeners() {
      toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
         @Override
         public boolean onMenuItemClick(MenuItem item) {
            toolbarCallback.onToolMenuItemClick(item);
            // Returns false after the callback runs, so Toolbar sees the item as not handled.
            return false;
         }
      });
      toolbar.setNavigationOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            toolbarCallback.onNavigationClick(v);
         }
      });
   }

   /**
    * attach Toolbar界面，只执行一次
    */
   public void attachToolbar(boolean imeersive) {
      // The assembled flag makes later calls do nothing, so their immersive argument is ignored.
      if (!assembled) {
         bindListeners();
         toolbar.setImmersive(imeersive);
         toolbarCallback.assembleToolbar();
         assembled = true;
      }
   }

   /**
    * get ToolbarComponent from view
    */
   public ZYToolbar findToolbarInView(final IToolbar callback, View view) {
      // Once a toolbar is cached, the first callback is kept and the view is not searched again.
      if (toolbar == null) {
         this.toolbarCallback = callback;
         toolbar = (ZYToolbar) view.findViewById(R.id.toolbar_layout_id);
      }
      return toolbar;
   }

   /**
    * get activity ToolbarComponent
    */
   public ZYToolbar findToolbarInActivity(final IToolbar callback, Activity activity) {
      // ActivityContainer activities get null, and nothing is cached for them.
      if (activity instanceof ActivityContainer) {
         return null;
      }
      if (toolbar == null) {
         this.toolbarCallback = callback;
         toolbar = (ZYToolbar) activity.findViewById(R.id.toolbar_layout_id);
      }
      return toolbar;
   }
}
