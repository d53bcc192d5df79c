/*
 * Callback that receives either the loaded slide lines or an error message.
 */
package slide;

import java.util.ArrayList;

public interface SlideConfigListener {

    void onConfigLoaded(ArrayList<SlideLine> slideLines);

    void onError(String msg);
}
