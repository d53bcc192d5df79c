package app.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorView;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotInfo;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotPackInfo;

import java.util.List;

/**
 * One row of a sticker pack page: the stickers side by side in equal cells (type 1 packs show the
 * name under the picture); a tap goes to the editor's clickEmot.
 */
public class EmotRow extends LinearLayout {

    public EmotRow(Context context, final EmotPackInfo packInfo, List<EmotInfo> emots) {
        super(context);
        setOrientation(HORIZONTAL);
        int cells = Math.max(emots.size(), packInfo.col);
        setWeightSum(cells > 0 ? cells : 1);
        int width = packInfo.type == 0 ? EmotLayout.textEmotHeight : Util.dipToPixel2(APP.getAppContext(), packInfo.edit_width / 3);
        int height = packInfo.type == 0 ? EmotLayout.textEmotHeight : Util.dipToPixel2(APP.getAppContext(), packInfo.edit_height / 3);
        for (final EmotInfo emot : emots) {
            LinearLayout cell = new LinearLayout(context);
            cell.setOrientation(VERTICAL);
            cell.setGravity(Gravity.CENTER_HORIZONTAL);

            ImageView image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            Bitmap bitmap = VolleyLoader.getInstance().get(ZyEditorHelper.getEmotIconPath(emot.id), width, height);
            if (bitmap != null) {
                image.setImageBitmap(bitmap);
            }
            cell.addView(image, new LayoutParams(width, height));

            if (packInfo.type != 0) {
                TextView name = new TextView(context);
                name.setTextSize(10.0F);
                name.setSingleLine(true);
                name.setGravity(Gravity.CENTER);
                name.setText(emot.name);
                cell.addView(name, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            }

            cell.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ZyEditorView editorView = findEditorView();
                    if (editorView != null) {
                        editorView.clickEmot(packInfo, emot);
                    }
                }
            });
            addView(cell, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    /** The nearest ZyEditorView above this row, null before it is attached. */
    private ZyEditorView findEditorView() {
        ViewParent parent = getParent();
        while (parent != null) {
            if (parent instanceof ZyEditorView) {
                return (ZyEditorView) parent;
            }
            parent = parent.getParent();
        }
        return null;
    }
}
