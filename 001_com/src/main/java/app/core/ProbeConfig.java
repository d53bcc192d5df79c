/*
 * Builds a config from a Builder whose public fields callers fill in directly. The constructor
 * keeps only the product name, the enabled flag and the context, in final fields. Each other
 * Builder value is read through its static accessor and then dropped, so ProbeConfig does not hold
 * the version, app id, URL, lists or callback.
 */
package app.core;

import android.content.Context;

import java.util.List;

/**
 * 探针配置
 *
 * <p>由 Builder 中保存的各项参数创建。
 */
public class ProbeConfig {

    /** 上下文对象 */
    public final Context context;
    /** 是否启用 */
    public final boolean enabled;
    /** 产品名称 */
    public final String productName;

    /**
     * Fields are read once here, so later changes to the Builder do not change this config.
     */
    public ProbeConfig(Builder builder) {
        this.productName = Builder.getProductName(builder);
        Builder.getProductVersion(builder);
        Builder.getAppId(builder);
        this.enabled = Builder.isEnabled(builder);
        this.context = Builder.getContext(builder);
        Builder.getUrl(builder);
        Builder.getWhitelist(builder);
        Builder.getBlacklist(builder);
        Builder.getExtraKeys(builder);
        Builder.getCallback(builder);
    }

    /**
     * 探针配置构建器
     *
     * <p>保存产品信息、开关、上下文、地址、名单和回调等参数。
     */
    public static final class Builder {
        public String productName;
        public String productVersion;
        public String appId;
        public boolean enabled;
        public Context context;
        public String url;
        /**
         * Holds the ProbeDefaults list object itself, as do blacklist and extraKeys below. If that
         * list is mutable, changing it through one Builder changes the default seen by every later
         * Builder.
         */
        public List<String> whitelist = ProbeDefaults.whitelist;
        public List<String> blacklist = ProbeDefaults.blacklist;
        public List<String> extraKeys = ProbeDefaults.extraKeys;
        public PlaceholderBase callback;

        public static boolean isEnabled(Builder builder) {
            return builder.enabled;
        }

        public static Context getContext(Builder builder) {
            return builder.context;
        }

        public static String getUrl(Builder builder) {
            return builder.url;
        }

        public static String getAppId(Builder builder) {
            return builder.appId;
        }

        public static List getWhitelist(Builder builder) {
            return builder.whitelist;
        }

        public static List getBlacklist(Builder builder) {
            return builder.blacklist;
        }

        public static List getExtraKeys(Builder builder) {
            return builder.extraKeys;
        }

        public static PlaceholderBase getCallback(Builder builder) {
            return builder.callback;
        }

        public static String getProductVersion(Builder builder) {
            return builder.productVersion;
        }

        public static String getProductName(Builder builder) {
            return builder.productName;
        }
    }
}
