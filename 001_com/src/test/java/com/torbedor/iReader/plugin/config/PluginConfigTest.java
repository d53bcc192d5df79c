package com.torbedor.iReader.plugin.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The table that maps a web address or a plugin: link to the plugin page that opens it. */
@RunWith(RobolectricTestRunner.class)
public class PluginConfigTest {

    private static final String NEWEST = String.valueOf(Integer.MAX_VALUE);

    @Test
    public void bookDetailAddressOpensTheBookDetailPage() {
        assertArrayEquals(new String[]{"pluginwebdiff_k12bookdetail", NEWEST, "BookDetailFragment", ""},
                PluginConfig.queryPluginFromUrl("https://host.example/zybook/u/p/book.php?key=17B12345"));
        assertNull(PluginConfig.queryPluginFromUrl("https://host.example/zybook/u/p/book.php?key=17BNULL"));
        assertNull(PluginConfig.queryPluginFromUrl("ftp://host.example/book.php?key=17B12345"));
    }

    @Test
    public void pluginLinkGivesIdVersionAndPage() {
        assertArrayEquals(new String[]{"pluginwebdiff_k12mine", "12", "SettingFragment", null},
                PluginConfig.queryPluginFromUrl("plugin://pluginwebdiff_k12mine:12/SettingFragment"));
        // no port: the registered plugin's own version, or 0 for an unknown plugin
        assertArrayEquals(new String[]{"pluginwebdiff_k12mine", NEWEST, "SettingFragment", null},
                PluginConfig.queryPluginFromUrl("plugin://pluginwebdiff_k12mine/SettingFragment"));
        assertArrayEquals(new String[]{"pluginunknown", "0", "ClubDetailFragment", ""},
                PluginConfig.queryPluginFromUrl("plugin://pluginunknown/AnyFragment?key=ch_readClub_detail"));
    }
}
