package app.core;

import android.graphics.Canvas;
import android.view.View;
import com.torbedor.iReader.cartoon.danmu.model.Danmu;
import java.util.List;

public interface TrackLayout {
    List<DanmuRenderer> getDanmuStuff();

    void restart();

    void pause();

    void resume();

    void layout(int l, int t, int r, int b);

    void update(long duration);

    void setView(View view);

    void draw(Canvas c);

    void init(View v, long duration, long startDelay);

    void appendDanmu(Danmu danmu);

    void clear();

    void addDanmu(Danmu danmu);

    void onScaleChanged(float scale);

    void onScroll(float v);

    void setVisibility(int visible);
}
