/*
 * A linear snap helper whose public atEdge flag, when true, reports a zero snap distance. The list
 * then stays where it stopped instead of snapping to an item.
 */
package com.torbedor.iReader.ui.view.themeDetail;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

public class CustomSnapHelper extends LinearSnapHelper {

    public boolean atEdge = false;

    @Override
    public int[] calculateDistanceToFinalSnap(@NonNull RecyclerView.LayoutManager layoutManager, @NonNull View targetView) {
        return atEdge ? new int[]{0, 0} : super.calculateDistanceToFinalSnap(layoutManager, targetView);
    }
}
