/*
 * Handles taps on album images whose tag is an Album. Each tap builds a progress dialog for the
 * current activity, shows it when TabConfig.showDialog is set and records the album's position in
 * TabConfig, then dispatches by image type. Type 0 loads the album's items on the K12Rely thread
 * pool and posts them as message 10010 through APP. Type 1 posts the album itself as message 8102,
 * and any other type stops after the dialog step.
 */
package app.uploadicon;

import android.annotation.SuppressLint;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.plugin.K12Rely;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ProgressDialogHelper;
import com.torbedor.iReader.uploadicon.Album;
import com.torbedor.read.edu.R;

import java.util.ArrayList;

public class AlbumClickListener implements View.OnClickListener{
    /**
     * Static, so every listener shares one dialog slot that each tap overwrites.
     */
    @SuppressLint("StaticFieldLeak")
    public static ProgressDialogHelper progressDialog;
	public AlbumImageBinder binder;
	/**
	 * Static; the adapter constructors write 0 or 1 here.
	 */
	public static int sourceType;

	public void setSourceType(int sourceType){
		AlbumClickListener.sourceType = sourceType;
	}

	public void setBinder(AlbumImageBinder binder){
		this.binder = binder;
	}

	@Override
	public void onClick(View v) {
		if(!(v.getTag() instanceof Album))
			return;
		// A current activity is needed to build the dialog, so the tap is dropped without one.
		if(APP.getCurrActivity() == null)
			return;
		progressDialog = new ProgressDialogHelper(APP.getCurrActivity());
		progressDialog.buildDialog("",false, null);
		if(TabConfig.showDialog)
			progressDialog.show(APP.getString(R.string.dealing_tip));
        final Album album = (Album)v.getTag();
		TabConfig.position = album.mPosition;
		switch (album.mImageType){
			case 0:
				// 本地相册：在线程池中加载相册内的图片
				K12Rely.submitThreadPoolRun(new Runnable() {
                    @Override
                    public void run() {
						ArrayList<Album> albums = TabConfig.loadAlbumItems(album.mAlbumId, APP.getAppContext());
						Message msg = Message.obtain();
						msg.what = 10010;
						msg.obj = albums;
						APP.sendMessage(msg);
					}
				});
				break;
			case 1:
				Message msg = Message.obtain();
				msg.what = 8102;
				msg.obj = album;
				APP.sendMessage(msg);
				break;
		}
	}

	public interface AlbumImageBinder{
		void bind(ImageView image, int position, Album album);
	}
}
