/*
 * Compares the version of one named plugin in the current plugin slide with a stored version, and
 * records in preferences whether it is newer so isPdfUpdate can report it later. Only the first
 * item with that name is checked, and with no slide, no plugin list or no such item the flag keeps
 * its old value.
 */
package slide;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.tools.LOG;

public class PdfUpdateHelper {
    public static final String PDF_UPDATE_KEY = "pdf_update";

    public static void checkPdfUpdate(){
        try {
            Slide slide = SlideManager.getInstance().getCurrentSlide();
            if (slide == null || slide.plugins == null) return;

            for (PluginItem item : slide.plugins) {
                if ("pluginwebdiff_k12pdf".equalsIgnoreCase(item.name)) {
                    // A missing key gives 0. For example, stored 1.5 with item version 1.6 sets
                    // the flag true, and 1.5 sets it false.
                    float oldVersion = SPHelperTemp.getInstance().getFloat("pdf_new_plug_version", 0);
                    float newVersion = Float.parseFloat(item.version);
                    if (newVersion > oldVersion) {
                        setPdfUpdate(true);
                    } else {
                        setPdfUpdate(false);
                    }
                    return;
                }
            }
        } catch (Throwable throwable) {
            // A null or non-numeric version throws before the flag is written, so the flag stays
            // unchanged.
            LOG.e(throwable);
        }
    }

    public static boolean isPdfUpdate(){
        return SPHelper.getInstance().getBoolean(PDF_UPDATE_KEY, false);
    }

    public static void setPdfUpdate(boolean yes){
        SPHelper.getInstance().setBoolean(PDF_UPDATE_KEY, yes);
    }
}
