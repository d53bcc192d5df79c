package app.core;

import android.view.View;

public interface CompoundChangeListener {
    void onCompoundChange(View view, CharSequence content, int action, Object obj);
}
