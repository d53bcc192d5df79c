/*
 * Purchasable bubble style entry that adds product and availability data to the image and template
 * inherited from BubbleBase. The shared DEFAULT entry is built once, when the class loads.
 */
package bubble;

import com.alibaba.fastjson.annotation.JSONField;
import com.torbedor.iReader.plugin.PluginRely;

/**
 * 泡泡样式
 */
public class BubbleItem extends BubbleBase {

    /**
     * 默认样式
     */
    public static BubbleItem DEFAULT = createDefault();

    /**
     * 商品id
     */
    @JSONField(name = "productId")
    public String productId;

    /** 是否资源 */
    @JSONField(name = "isAsset")
    public boolean isAsset;

    /**
     * 样式名称
     */
    @JSONField(name = "name")
    public String name;

    /**
     * 跳转地址
     */
    @JSONField(name = "jumpUrl")
    public String jumpUrl;


    /**
     * Product id "0" marks the built-in style, which isAvailable accepts without login. Its
     * template stays null, so the style parse fails and falls back to defaultStyle.
     */
    public static BubbleItem createDefault() {
        BubbleItem defaultItem = new BubbleItem();
        defaultItem.productId = "0";
        defaultItem.isAsset = true;
        defaultItem.name = "默认样式";
        return defaultItem;
    }

    /**
     * True for product "0", or when isAsset is set and login has succeeded; for example, productId
     * "12" with isAsset false is never available.
     */
    public boolean isAvailable() {
        return "0".equals(productId) || (isAsset && PluginRely.isLoginSuccess());
    }
}
