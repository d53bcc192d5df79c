/*
 * Describes a DanmuConfig style with JSON-mapped product id, name, asset flag and jump URL, and
 * decides whether that style may be used.
 */
package app.core;

import com.alibaba.fastjson.annotation.JSONField;
import com.torbedor.iReader.plugin.PluginRely;

public class DefaultStyle extends DanmuConfig {
    public static DefaultStyle DEFAULT_STYLE = createDefault();
    @JSONField(name = "productId")
    public String productId;
    @JSONField(name = "name")
    public String name;
    @JSONField(name = "isAsset")
    public boolean isAsset;
    @JSONField(name = "jumpUrl")
    public String jumpUrl;

    public static DefaultStyle createDefault() {
        DefaultStyle defaultStyle = new DefaultStyle();
        defaultStyle.productId = "0";
        defaultStyle.isAsset = true;
        defaultStyle.name = "默认样式";
        return defaultStyle;
    }

    /**
     * Product id "0" marks the built-in default, which is always available; any other style needs
     * isAsset and a successful login.
     */
    public boolean isAvailable() {
        if (!"0".equals(this.productId)) {
            return this.isAsset && PluginRely.isLoginSuccess();
        }
        return true;
    }
}
