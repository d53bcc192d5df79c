/*
 * Decides whether the PDF plugin needs an update by comparing a version from the slide plugin list
 * with a locally stored one. The result is kept as a boolean preference.
 */
package app.core;

import slide.Slide;
import slide.PluginItem;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.tools.LOG;

public class PdfUpdateHelper {
    private static final String KEY_PDF_UPDATE = "pdf_update";

    /**
     * 获得PDF插件的更新信息
     */
    public  static void getPDFUpdateInfo()
    {
        try {
            Slide listItem=SlideConfigManager.getInstance().getPluginList();
            if (listItem!=null&&listItem.plugins!=null)
            {
                for (PluginItem pluginInfo : listItem.plugins) {
                    // Only the first entry with this name decides. Versions compare as floats, so
                    // "1.10" reads as 1.1 and is below "1.9".
                    if ("pluginwebdiff_k12pdf".equalsIgnoreCase(pluginInfo.name)) {
                        // The local version comes from SPHelperTemp while the flag lives in
                        // SPHelper; with no stored version, any positive server version counts as
                        // newer.
                        float currVersion = SPHelperTemp.getInstance().getFloat("pdf_new_plug_version", 0f);
                        // A non-numeric version throws, gets logged, and leaves the stored flag
                        // unchanged.
                        float serverVersion = Float.parseFloat(pluginInfo.version);
                        if (serverVersion>currVersion) {
                            setPdfNeedUpdate(true);
                        }else {
                            setPdfNeedUpdate(false);
                        }
                        return ;
                    }
                }
            }
        }catch (Throwable e) {
            LOG.e(e);
        }
    }

    public static boolean isPdfNeedUpdate()
    {
        return SPHelper.getInstance().getBoolean(KEY_PDF_UPDATE,false);
    }

    public static void setPdfNeedUpdate(boolean update)
    {
        SPHelper.getInstance().setBoolean(KEY_PDF_UPDATE,update);
    }
}
