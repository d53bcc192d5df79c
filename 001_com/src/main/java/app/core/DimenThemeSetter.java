/*
 * Theme applier that sets a view's width from a dimension resource and reports a match for every
 * view.
 */
package app.core;

import android.view.View;

import com.torbedor.iReader.theme.loader.ThemeManager;

public class DimenThemeSetter extends ThemeApplier {
   
    @Override
    public void apply(View view, boolean shouldBeTheme) {
      // Acts only when typeName is "dimen" and the view has layout params; any other type, or
      // missing params, leaves the view unchanged.
      if ("dimen".equals(this.typeName) && view.getLayoutParams() != null) {
         view.getLayoutParams().width = ThemeManager.getInstance().getDimensionPixelSize(this.resId);
         // Passing the params back to setLayoutParams makes the view lay itself out again with the
         // new width.
         view.setLayoutParams(view.getLayoutParams());
      }
   }

   @Override
    public boolean isMatched() {
      return true;
   }
}
