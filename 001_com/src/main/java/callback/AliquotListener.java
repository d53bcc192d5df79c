/*
 * Single-method callback that receives a View together with an Aliquot.
 */
package callback;

import android.view.View;

import com.torbedor.iReader.View.box.Aliquot;

public interface AliquotListener {
   void onAliquotClick(View view, Aliquot aliquot);
}
