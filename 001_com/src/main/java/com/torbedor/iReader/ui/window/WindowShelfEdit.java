/*
 * Builds the bottom action bar for editing the bookshelf from the IMenu module items and registers
 * it with Watcher as a data-set observer. updateSize changes two items to match the current
 * selection count. The window never reports a touch as inside it.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.torbedor.iReader.View.box.AliquotLinearLayout_EX;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.ui.extension.pop.item.Watcher;
import com.torbedor.read.edu.R;

import app.core.SpanInfo;
import app.core.SpanItemClickListener;

public class WindowShelfEdit extends WindowBase
{
    private AliquotLinearLayout_EX mAliquots;

    public WindowShelfEdit(Context context)
    {
        super(context);
    }

    @Override
    public void build(int layoutId)
    {
        super.build(layoutId);

        enableAnimation();

        mAliquots = new AliquotLinearLayout_EX(getContext());

        // The items come from IMenu.initModuleBookShelfEidt, and findItem(1) and findItem(3) in
        // updateSize rely on those items being present.
        mAliquots.setItems(IMenu.initModuleBookShelfEidt(), R.drawable.pop_buttom_bg, true);
        Watcher.getInstance().registerDataSetObserver(mAliquots);
        addButtom(mAliquots);

        // This listener returns false, so it never consumes a touch and events pass on as normal.
        this.setOnTouchListener(new OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                return false;
            }
        });
    }

    /**
     * 获得分组
     */
    public AliquotLinearLayout_EX getAliquot()
    {
        return mAliquots;
    }

    /**
     * 分组View设置监听 使用分组所在的Activity
     */
    public void setListener_Module(SpanItemClickListener listener)
    {
        if (mAliquots != null)
        {
            mAliquots.setListener_Module(listener);
        }
    }
	
	/**
	 * mAliquots is set only in build, so this must run after build.
	 */
	public void updateSize(int update, int total){
		SpanInfo File2SIFile = mAliquots.findItem(1); 
		File2SIFile.text = IMenu.file2ShelfHTML(APP.getString(R.string.Classification_move),total);
		
		// 全选按钮刷新
		SpanInfo si = mAliquots.findItem(3);
		// The "cancel select all" text appears only when every item is selected and the count is
		// not zero. For example, 3 of 3 gives cancel, while 0 of 0 or 2 of 3 gives select all.
		si.text = APP.getString((update == total && update != 0) ? R.string.public_cancel_select_all
				: R.string.public_select_all);
		
		// With nothing selected the select-all item is disabled, and otherwise it is enabled
		// again.
		if (update == 0)
			mAliquots.disableItem(si.startOffset);
		else
			mAliquots.enableItem(si.startOffset);

		mAliquots.updateItem(File2SIFile);
		mAliquots.updateItem(si);
	}

    /**
     * Always returns false, so no point counts as inside this window.
     */
    @Override
    public boolean contains(float x, float y)
    {
        return false;
    }
}
