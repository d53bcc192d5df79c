/*
 * Serializable holder for one slide entry: display text, icon, link, bar type, a selection state
 * and an optional list of plugin items that is created on the first add. A pluginFlag equal to 1
 * marks it as a plugin slide, which is what the manager searches for.
 */
package slide;

import java.io.Serializable;
import java.util.ArrayList;

public class Slide implements Serializable {

    public static final int STATE_DEFAULT = 0;
    public static final int STATE_ACTIVE = 1;
    public String id = "";
    public String name;
    public String iconUrl;
    public String url;
    public String introduce;
    public String iconName;
    public String barType;
    public ArrayList<PluginItem> plugins;
    public int pluginFlag;
    public int state = STATE_DEFAULT;

    public Slide(String nameInput, String iconUrlInput, String iconNameInput) {
        this.name = nameInput;
        this.iconUrl = iconUrlInput;
        this.iconName = iconNameInput;

    }

    /**
     * The argument order differs from the three-argument constructor: iconName comes before
     * iconUrl here, and the two are passed on swapped to match it.
     */
    public Slide(String nameInput, String iconNameInput, String iconUrlInput,
                 String urlInput, String introInput, String idInput, String type) {
        this(nameInput, iconUrlInput, iconNameInput);
        this.url = urlInput;
        this.introduce = introInput;
        this.id = idInput;
        this.iconName = iconNameInput;
        this.barType = type;

    }

    public void addPlugin(PluginItem pluginItem) {
        if (plugins == null) {
            plugins = new ArrayList<PluginItem>();
        }
        plugins.add(pluginItem);
    }

    /**
     * Returns null for an empty list or for a position outside 0 to count minus 1.
     */
    public PluginItem getPlugin(int pos) {
        if (isPluginsEmpty()) return null;
        if (pos >= 0 && pos < getPluginCount())
            return plugins.get(pos);

        return null;
    }

    public int getPluginCount() {
        return plugins == null ? 0 : plugins.size();
    }

    public boolean isPluginsEmpty() {
        return plugins == null || plugins.isEmpty();
    }

    public boolean isSelected() {
        return state == STATE_ACTIVE;
    }

    public boolean isPlugin() {
        return pluginFlag == 1;
    }
}
