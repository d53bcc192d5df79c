/*
 * Parses the slide configuration XML with a streaming SAX handler into a list of SlideLine
 * objects. Each line holds Slide entries, and each slide holds PluginItem entries. Banner and
 * version attributes are taken from the root resources element. The handler keeps the current
 * line, slide and plugin in its own fields: start tags create them and end tags attach each
 * finished child to its parent, so the XML nesting decides the tree. parse2 reports whether the
 * result is usable, with a stricter rule for downloaded content than for the bundled asset.
 */
package slide;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import app.core.StringUtil;

public class SlideConfigParser implements Serializable {

    public static final long serialVersionUID = 7835803744671770999L;

    public static final String TAG_SLIDE_LINE = "SlideLine";
    public static final String TAG_SLIDE = "Slide";
    public static final String TAG_PLUGIN = "Plugin";
    public static final String TAG_RESOURCES = "resources";
    public static final String TAG_SLIDE_NAME = "SlideName";
    public static final String TAG_SLIDE_ICON_NAME = "SlideIconName";
    public static final String TAG_SLIDE_ICON_URL = "SlideIconUrl";
    public static final String TAG_SLIDE_INTRODUCE = "SlideIntroduce";
    public static final String TAG_SLIDEBAR_TYPE = "SlidebarType";
    public static final String TAG_SLIDE_URL = "SlideURL";
    public static final String ATTR_ID = "id";
    public static final String ATTR_BANNER = "banner";
    public static final String ATTR_BANNER_URL = "bannerUrl";
    public static final String ATTR_HOR_LINE_POSITION = "horLinePosition";

    public static final String ATTR_APK_VERSION = "apkVersion";

    public static final int FLAG_LINE = 1;
    public static final int FLAG_SLIDE = 1 << 1;
    public static final int FLAG_PLUGIN = 1 << 2;

    /**
     * Set from the resources element. It stays null when that attribute or element is absent, and
     * the non-asset success check accepts this.
     */
    public String apkVersion;
    public String banner = "";
    public String bannerUrl = "";
    /**
     * Replaced with a new empty list at the start of every parse2 call, even when the stream is
     * null.
     */
    public ArrayList<SlideLine> slideLines;

    public ArrayList<SlideLine> getSlideLines() {
        return slideLines;
    }

    public String getBannerUrl() {
        return bannerUrl;
    }

    public String getBanner() {
        return banner;
    }

    public boolean hasNoSlideLines() {
        return slideLines == null || slideLines.isEmpty();
    }

    /**
     * Returns false for a null stream, for any parse or handler exception, or for an empty result.
     * Once parsing has been attempted, the stream is closed in the finally block.
     */
    public boolean parse2(InputStream ins, final boolean isAssets) {
        slideLines = new ArrayList<>();
        if (ins == null) {
            return false;
        }

        boolean parserSuccess = false;

        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true); // the handler reads localName, which only a namespace-aware parser fills
            SAXParser parser = factory.newSAXParser();
            parser.parse(ins, new DefaultHandler() {
                int flags;
                SlideLine slideLine;
                Slide slide;
                PluginItem plugin;

                @Override
                public void startDocument() throws SAXException {
                }

                @Override
                public void endElement(String uri, String localName, String name) throws SAXException {
                    super.endElement(uri, localName, name);
                    // The finished line is appended even if it holds no slides; SlideLine then
                    // reports it as empty.
                    if (localName.compareTo(TAG_SLIDE_LINE) == 0) {
                        flags &= ~FLAG_LINE;
                        slideLinesOf(SlideConfigParser.this).add(slideLine);
                    } else if (localName.compareTo(TAG_SLIDE) == 0) {
                        flags &= ~FLAG_SLIDE;
                        // A Slide outside any SlideLine is dropped, because there is no line to
                        // hold it.
                        if (slideLine != null) {
                            slideLine.addSlide(slide);
                        }
                    } else if (localName.compareTo(TAG_PLUGIN) == 0) {
                        flags &= ~FLAG_PLUGIN;
                        // Likewise, a Plugin with no enclosing Slide is not attached.
                        if (slide != null) {
                            slide.addPlugin(plugin);
                        }
                    }
                }

                @Override
                public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
                    super.startElement(uri, localName, name, attributes);
                    if (localName.compareTo(TAG_RESOURCES) == 0) {
                        // Attributes are read only when the element has any. getValue returns null
                        // for an absent attribute, so banner and bannerUrl can end up null despite
                        // their empty defaults. The line position goes to a shared static field on
                        // APP, not to this parser.
                        if (attributes.getLength() > 0) {
                            SlideConfigParser.setApkVersion(SlideConfigParser.this, attributes.getValue(ATTR_APK_VERSION));
                            SlideConfigParser.setBanner(SlideConfigParser.this, attributes.getValue(ATTR_BANNER));
                            SlideConfigParser.setBannerUrl(SlideConfigParser.this, attributes.getValue(ATTR_BANNER_URL));
                            APP.mSlideHorLinePosition = attributes.getValue(ATTR_HOR_LINE_POSITION);
                        }
                    } else if (localName.compareTo(TAG_SLIDE_LINE) == 0) {
                        // Starting a line resets slide and plugin, so entries left from the
                        // previous line cannot be attached to the new one.
                        flags = 0;
                        flags |= FLAG_LINE;
                        slideLine = new SlideLine();
                        slide = null;
                        plugin = null;
                    } else if (localName.compareTo(TAG_SLIDE) == 0) {
                        flags |= FLAG_SLIDE;
                        // Slide fields come from attributes of the Slide element itself, not from
                        // child elements, even though the constants are named TAG_.
                        String sName = attributes.getValue(TAG_SLIDE_NAME);
                        String sIconName = attributes.getValue(TAG_SLIDE_ICON_NAME);
                        String sIconUrl = attributes.getValue(TAG_SLIDE_ICON_URL);
                        String sUrl = attributes.getValue(TAG_SLIDE_URL);
                        String sInfo = attributes.getValue(TAG_SLIDE_INTRODUCE);
                        String sId = attributes.getValue(ATTR_ID);
                        String barType = attributes.getValue(TAG_SLIDEBAR_TYPE);

                        slide = new Slide(sName, sIconName, sIconUrl, sUrl, sInfo, sId, barType);
                    } else if (localName.compareTo(TAG_PLUGIN) == 0) {
                        flags |= FLAG_PLUGIN;
                        String hide = attributes.getValue("hide");
                        plugin = new PluginItem();
                        plugin.version = attributes.getValue("pluginVersion");
                        // The plugin URL passes through URL.appendURLParam before it is stored.
                        plugin.url = URL.appendURLParam(attributes.getValue("pluginURL"));
                        plugin.showName = attributes.getValue("pluginShowName");
                        plugin.name = attributes.getValue("pluginName");
                        plugin.crc = attributes.getValue("pluginCRC");
                        plugin.iconUrl = attributes.getValue("iconURL");
                        plugin.applyVersion = attributes.getValue("applyVersion");
                        // A blank hide value means 0, and hide="1" gives 1. A non-numeric value
                        // throws NumberFormatException, which ends the parse and makes parse2
                        // return false.
                        plugin.hide = StringUtil.isBlank(hide) ? 0 : Integer.parseInt(hide);
                        plugin.id = attributes.getValue("id");
                        // Marks the enclosing slide as a plugin slide as soon as a Plugin starts;
                        // getCurrentSlide in SlideManager depends on this.
                        slide.pluginFlag = 1;
                    }
                }
            });

            // Bundled assets only need at least one slide line. Other sources also need apkVersion
            // to be absent or to contain a fixed marker string. For example, an apkVersion without
            // the marker gives false even when slide lines exist, and the caller then falls back
            // to the asset.
            if (isAssets) {
                parserSuccess = !hasNoSlideLines();
            } else {
                parserSuccess = (apkVersion == null || apkVersion.contains("17220003")) && !hasNoSlideLines();
            }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            if (ins != null) {
                try {
                    ins.close();
                } catch (IOException ignored) {
                    LOG.e(ignored);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }

        return parserSuccess;
    }

    /**
     * Static accessors the anonymous handler uses to reach the enclosing parser's fields; each
     * setter returns the value it stored.
     */
    public static ArrayList<SlideLine> slideLinesOf(SlideConfigParser slideConfigParser) {
        return slideConfigParser.slideLines;
    }

    public static String setApkVersion(SlideConfigParser parser, String b) {
        parser.apkVersion = b;
        return b;
    }

    public static String setBanner(SlideConfigParser parser, String b) {
        parser.banner = b;
        return b;
    }

    public static String setBannerUrl(SlideConfigParser parser, String b) {
        parser.bannerUrl = b;
        return b;
    }

}
