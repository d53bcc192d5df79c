/*
 * Parses an XML slide-menu description into a list of `ItemListHolder` lines. Each line holds
 * `ListItem` slides, and each slide may carry a `PluginInfo`. `parse2` clears the list and runs a
 * SAX handler that builds objects on start tags and links them on end tags. The handler writes
 * banner, version and line-position data back through the static setters, and `parse2` closes the
 * stream before returning. The getters expose the results of the last parse.
 */
package com.torbedor.iReader.Slide;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import app.core.ItemListHolder;
import app.core.ListItem;
import app.core.PluginInfo;
import app.core.StringUtil;

public class SlideConfig implements Serializable{

	/**
	 * A fixed id keeps serialized instances readable after field changes.
	 */
	private static final long serialVersionUID = 7835803744671770999L;
	
	private static final String TAG_SLIDE_LINE = "SlideLine";
	private static final String TAG_SLIDE = "Slide";
	private static final String TAG_PLUGIN = "Plugin";
	private static final String TAG_RESOURCES = "resources";
	
	/**
	 * Bits kept in the handler's flags field: each is set on its element's start tag and cleared
	 * on its end tag.
	 */
	private static final int FLAG_LINE = 0x01;
	private static final int FLAG_SLIDE = 0x02;
	private static final int FLAG_PLUGIN = 0x04;
	
	private static final String ATTR_SLIDE_NAME = "SlideName";
	private static final String ATTR_SLIDE_ICON_NAME = "SlideIconName";
	private static final String ATTR_SLIDE_ICON_URL = "SlideIconUrl";
	private static final String ATTR_SLIDE_INTRODUCE = "SlideIntroduce";
	private static final String ATTR_SLIDEBAR_TYPE = "SlidebarType";
	private static final String ATTR_SLIDE_URL = "SlideURL";
	private static final String ATTR_ID = "id";
	private static final String ATTR_BANNER = "banner";
	private static final String ATTR_BANNER_URL = "bannerUrl";
	private static final String ATTR_HOR_LINE_POSITION = "horLinePosition";
	private static final String ATTR_APK_VERSION = "apkVersion";
	
	/**
	 * Static helpers the anonymous handler uses to write into the outer instance; each setter
	 * returns the value it stored.
	 */
	public static ArrayList getSlideLines(SlideConfig slideConfig){		
		return slideConfig.slideLines;
	}
	public static String setBannerUrl(SlideConfig slideConfig, String url){	
		slideConfig.bannerUrl = url;
		return url;
	}
	public static String setBannerPath(SlideConfig slideConfig, String path){	
		slideConfig.bannerPath = path;
		return path;
	}
	public static String setApkVersion(SlideConfig slideConfig, String version){	
		slideConfig.apkVersion = version;
		return version;
	}
	
	public boolean isSlideListEmpty(){
		// Both null (before any parse) and an empty list count as empty.
		if(slideLines == null || slideLines.isEmpty()){
			return true;
		}else{
			return false;
		}
	}

	private String bannerUrl = "";
	private String bannerPath = "";
	private String apkVersion;	
	private ArrayList<ItemListHolder> slideLines;
		
	public boolean parse2(InputStream in, boolean justVersion) {
		// The list is reset before the null check, so a null stream still discards earlier results
		// and returns false.
		slideLines = new ArrayList<ItemListHolder>();
		if (in == null)
			return false;
		try {

			SAXParserFactory factory = SAXParserFactory.newInstance();
			// The tag matching below uses `localName`, which SAX fills reliably only with
			// namespace awareness on.
			factory.setNamespaceAware(true);
			// Each feature is disabled through `disableFeature`, so a parser lacking one logs the
			// error and parsing continues.
			disableFeature(factory, "http://xml.org/sax/features/external-general-entities");
			disableFeature(factory, "http://xml.org/sax/features/external-parameter-entities");
			disableFeature(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
			factory.newSAXParser().parse(in, new DefaultHandler() {				
				private PluginInfo plugin;
				private ListItem slide;
				private ItemListHolder slideLine;
				private int flags;
				public void startDocument() throws SAXException {

				};

				@Override
				public void endElement(String uri, String localName, String name) throws SAXException {
					super.endElement(uri, localName, name);
					// Lines are appended to the result only at their end tag, after all their
					// slides are attached.
					if (localName.compareTo(TAG_SLIDE_LINE) == 0) {
						flags &= ~FLAG_LINE;
						getSlideLines(SlideConfig.this).add(this.slideLine);

					} else if (localName.compareTo(TAG_SLIDE) == 0) {
						flags &= ~FLAG_SLIDE;

						if (slideLine != null) {
							// A slide is added to the current line at its own end tag; a slide
							// before any line is dropped.
							slideLine.addSlide(slide);
						}
					} else if (localName.compareTo(TAG_PLUGIN) == 0) {
						flags &= ~FLAG_PLUGIN;

						if (slide != null) {
							// The plugin is attached to the current slide when the `Plugin`
							// element closes.
							slide.setPlugin(plugin);
						}
					}
				}

				@Override
				public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
					super.startElement(uri, localName, name, attributes);
					if (localName.compareTo(TAG_RESOURCES) == 0) {
						// Attributes are read only when the element has at least one. Absent ones
						// come back null and replace the empty-string defaults.
						if (attributes.getLength() > 0) {
							setApkVersion(SlideConfig.this, attributes.getValue(ATTR_APK_VERSION));
							setBannerPath(SlideConfig.this, attributes.getValue(ATTR_BANNER));
							setBannerUrl(SlideConfig.this, attributes.getValue(ATTR_BANNER_URL));
							APP.mSlideHorLinePosition = attributes.getValue(ATTR_HOR_LINE_POSITION);
						}
						// The return skips the other tag checks for the resources element.
						return;
					}
					if (localName.compareTo(TAG_SLIDE_LINE) == 0) {
						// A new line resets flags and clears slide and plugin, so objects from the
						// previous line are not reused.
						flags = 0;
						flags |= FLAG_LINE;
						slideLine = new ItemListHolder();
						slide = null;
						plugin = null;
					} else if (localName.compareTo(TAG_SLIDE) == 0) {
						flags |= FLAG_SLIDE;
						slide = new ListItem(attributes.getValue(ATTR_SLIDE_NAME), attributes
								.getValue(ATTR_SLIDE_ICON_NAME), attributes.getValue(ATTR_SLIDE_ICON_URL),
								attributes.getValue(ATTR_SLIDE_URL), attributes.getValue(ATTR_SLIDE_INTRODUCE),
								attributes.getValue(ATTR_ID), attributes.getValue(ATTR_SLIDEBAR_TYPE));
					} else if (localName.compareTo(TAG_PLUGIN) == 0) {
						flags |= FLAG_PLUGIN;
						String isHide = attributes.getValue("hide");
						plugin = new PluginInfo();
						plugin.version = attributes.getValue("pluginVersion");
						plugin.pluginUrl = URL.appendURLParam(attributes.getValue("pluginURL"));
						plugin.showName = attributes.getValue("pluginShowName");
						plugin.name = attributes.getValue("pluginName");
						plugin.crc = attributes.getValue("pluginCRC");
						plugin.iconUrl = attributes.getValue("iconURL");
						plugin.applyVersion = attributes.getValue("applyVersion");
						// `hide` is parsed when present and defaults to 0. A non-numeric value
						// throws `NumberFormatException`, which aborts parsing through the catch
						// below.
						plugin.hide = !StringUtil.isEmpty(isHide) ? Integer.parseInt(isHide) : 0;
						plugin.id = attributes.getValue("id");
						
						// A `Plugin` must sit inside a `Slide`. Otherwise slide is null, this
						// throws, and `parse2` returns false.
						slide.hasPlugin = 1;
					}

				}
			});
			// With `justVersion` set, the result is true whenever any line was parsed.
			if (justVersion) {
				return !slideLines.isEmpty();
			}
			// Otherwise the result is true only when `apkVersion` is null or contains "17220003"
			// and lines exist. For example, "5" with 3 lines returns false, yet `getArrayList`
			// still holds those 3 lines.
			if(apkVersion == null || apkVersion.contains("17220003")){
				return !slideLines.isEmpty();
			}
		} catch (Exception e) {
			LOG.e(e);
		}finally {
			// The stream is closed whether parsing succeeded or failed, and close errors are
			// logged.
			try {
				if (in != null) {
					in.close();
					in = null;
				}
			} catch (IOException e) {
				LOG.e(e);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	/**
	 * Failures are logged rather than thrown, so one unsupported feature does not stop the parse.
	 */
	private static void disableFeature(SAXParserFactory factory, String feature) {
		try {
			factory.setFeature(feature, false);
		} catch (Exception e) {
			LOG.e(e);
		}
	}

	/**
	 * Returns the live list from the last `parse2`, or null before the first call.
	 */
	public ArrayList<ItemListHolder> getArrayList() {
		return slideLines;
	}

	public String getBannerPath() {
		return bannerPath;
	}

	public String getBannerURL() {
		return bannerUrl;
	}
}
