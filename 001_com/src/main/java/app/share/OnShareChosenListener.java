package app.share;

import com.torbedor.iReader.Platform.Share.ShareEnum;

/**
 * Called with the channel the user tapped in ShareChannelGridDialog's grid.
 */
public interface OnShareChosenListener {
    public void onShareChosen(ShareEnum shareEnum);
}
