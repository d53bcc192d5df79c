package gift;

import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.tools.LOG;

/**
 * Passes the image loader's result back to the callback held by the task, together with the task's
 * gift; load errors are only logged.
 */
public class ImageLoadListener implements ImageListener {
    public final ImageLoadTask task;

    public ImageLoadListener(ImageLoadTask task) {
        this.task = task;
    }

    @Override
    public void onErrorResponse(ErrorVolley error) {
        LOG.e("user gift download error");
    }

    @Override
    public void onResponse(ImageContainer response, boolean isImmediate) {
        // A response without a bitmap is ignored. isImmediate is not checked, so an immediate
        // result is delivered the same way as a later one.
        if (response.getBitmap() == null) {
            return;
        }

        if (task.callback != null) {
            task.callback.onGiftImageReady(task.gift, response.getBitmap());
        }
    }
}
