package slide;

import java.io.Serializable;

/** One &lt;Plugin&gt; entry of a Slide in the slide configuration. */
public class PluginItem implements Serializable {
    public String id;
    public String name;
    public String showName;
    public String version;
    public String applyVersion;
    public String url;
    public String crc;
    public String iconUrl;
    public int hide;
}
