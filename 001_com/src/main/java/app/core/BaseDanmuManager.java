package app.core;

import android.graphics.Canvas;
import android.view.View;

import com.torbedor.iReader.cartoon.danmu.model.Danmu;

import java.util.ArrayList;
import java.util.List;

/** Base of the page danmu players driven by DanmuViewController; holds the view and the layout box. */
public abstract class BaseDanmuManager {
    protected View view;
    public int left;
    public int top;
    public int right;
    public int bottom;
    public int width;

    public abstract void attachView(View view);

    public abstract void addDanmu(Danmu danmu);

    public abstract void draw(Canvas canvas);

    public abstract void drawDanmu(Canvas canvas);

    public abstract void layout(int left, int top, int right, int bottom);

    public abstract void pause();

    public abstract void resume();

    public abstract void start();

    public abstract void reset();

    public abstract void hide();

    public abstract boolean canResume();

    public abstract boolean isReady();

    public abstract void setScale(float scaleX, float scaleY);

    public abstract void setDanmuList(String bookId, int chapterId, int page, ArrayList<Danmu> list, boolean isCache);

    public abstract List<Danmu> getDanmuList();

    public abstract int getVisibility();

    public abstract void setVisibility(int visibility);
}
