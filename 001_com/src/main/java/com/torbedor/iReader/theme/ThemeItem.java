/*
 * Plain holder pairing a theme item's name with its skin folder, both public and also reachable
 * through matching getters and setters.
 */
package com.torbedor.iReader.theme;

final class ThemeItem
{

    public ThemeItem()
    {

    }

    public String itemName;
    public String skinFolder;

    public String getmThemeItemName()
    {
        return itemName;
    }

    public String getmThemeSkinFolder()
    {
        return skinFolder;
    }

    public void setmThemeItemName(String name)
    {
        itemName = name;
    }

    public void setmThemeSkinFolder(String skin)
    {
        skinFolder = skin;
    }
}
