/*
 * Receives the HTTP events of one asset list request made by requestAssetList and turns each into
 * a task posted to the presenter's main handler, so callbacks and presenter state changes run on
 * the main thread. Event 0, and an event 5 whose code is nonzero or whose parsing throws, end in
 * onFailed. A good event 5 continues in AssetListLoadedTask. Any other event number is ignored.
 */
package cloud.zallenix;

import com.torbedor.iReader.cloud3.vo.Album;
import com.torbedor.iReader.plugin.PluginRely;

import java.util.List;

import com.torbedor.iReader.ui.presenter.CloudPresenter;

import org.json.JSONObject;

import com.torbedor.iReader.tools.JsonUtil;

public class AssetListListener implements PluginRely.IPluginHttpListener {
    public final CloudBookPresenter owner;
    /**
     * True when this request fetches a further page to append rather than a first page that
     * replaces the list.
     */
    public final boolean append;
    public final CloudPresenter tabPresenter;
    public final CloudBookPresenter.AlbumListCallback callback;

    public AssetListListener(CloudBookPresenter owner, CloudPresenter tab, boolean append, CloudBookPresenter.AlbumListCallback callback) {
        this.owner = owner;
        this.tabPresenter = tab;
        this.append = append;
        this.callback = callback;
    }

    @Override
    public <T> void onHttpEvent(int event, Object msg, Object... objects) {
        switch (event) {
            case 0: {
                CloudBookPresenter.getMainHandler(owner).post(new AssetListNetErrorTask(this));
                break;
            }
            case 5: {
                try {
                    // msg is cast to String; any other payload throws here and takes the parse
                    // error branch.
                    JSONObject cloudObject = new JSONObject((String) msg);
                    // optInt yields 0 when "code" is missing, so a body without it counts as
                    // success.
                    if (cloudObject.optInt("code") == 0) {
                        List albums = JsonUtil.parseArray((String) msg, Album.class);
                        CloudBookPresenter.getMainHandler(owner).post(new AssetListLoadedTask(this, albums));
                    } else {
                        CloudBookPresenter.getMainHandler(owner).post(new AssetListErrorTask(this));
                    }
                } catch (Exception e) {
                    CloudBookPresenter.getMainHandler(owner).post(new AssetListParseErrorTask(this));
                }
                break;
            }
        }
    }
}
