/*
 * Maps a touch point to a region of the window for one of four layouts: left/right halves,
 * top/bottom halves, quadrants, or a 3x3 grid numbered row by row from the top left. resolveZone
 * does the arithmetic, and getZone turns its result into a Zone by constant name. The two enums
 * must therefore keep the same constant names, or valueOf throws IllegalArgumentException.
 */
package com.torbedor.iReader.read.ui;

public class PageZoneHelper
{

    public enum LayoutMode
    {
        Two_LR, Two_TB, Four, Nine
    }

    public enum PageZone
    {
        Unknow, Nine_One, Nine_Two, Nine_Three, Nine_Four, Nine_Five, Nine_Six, Nine_Seven,
        Nine_Eight, Nine_Nine, Four_One, Four_Two, Four_Three, Four_Four, Two_LR_One, Two_LR_Two,
        Two_TB_One, Two_TB_Two
    }

    /** PageZone under the name the HTML reader uses; getZone gives the zone resolveZone does. */
    public enum Zone
    {
        Unknow, Nine_One, Nine_Two, Nine_Three, Nine_Four, Nine_Five, Nine_Six, Nine_Seven,
        Nine_Eight, Nine_Nine, Four_One, Four_Two, Four_Three, Four_Four, Two_LR_One, Two_LR_Two,
        Two_TB_One, Two_TB_Two
    }

    public PageZoneHelper()
    {
    }

    public static Zone getZone(LayoutMode layout, int winWidth, int winHeight, int x, int y)
    {
        return Zone.valueOf(resolveZone(layout, winWidth, winHeight, x, y).name());
    }

    /**
     * Every branch of all four layouts sets a zone, so Unknow is never returned for a non-null
     * layout.
     */
    public static PageZone resolveZone(LayoutMode layout, int winWidth, int winHeight, int x, int y)
    {
        PageZone zone = PageZone.Unknow;
        switch (layout)
        {
            case Two_LR:
                // The midline belongs to the second half: with a width of 1081, winWidth / 2 is
                // 540, so x = 540 falls in Two_LR_Two.
                if (x < winWidth / 2)
                {
                    zone = PageZone.Two_LR_One;
                } else
                {
                    zone = PageZone.Two_LR_Two;
                }
                break;
            case Two_TB:
                if (y < winHeight / 2)
                {
                    zone = PageZone.Two_TB_One;
                } else
                {
                    zone = PageZone.Two_TB_Two;
                }
                break;
            case Four:
                int xMid = winWidth / 2;
                int yMid = winHeight / 2;

                // A point exactly on either midline goes to the zone right of or below it.
                if (y < yMid && x < xMid)
                {
                    zone = PageZone.Four_One;
                } else if (y < yMid && x >= xMid)
                {
                    zone = PageZone.Four_Two;
                } else if (y >= yMid && x < xMid)
                {
                    zone = PageZone.Four_Three;
                } else if (y >= yMid && x >= xMid)
                {
                    zone = PageZone.Four_Four;
                }
                break;
            case Nine:
                // Example: a 1080x1920 window gives w = 360, w2 = 720, h = 640 and h2 = 1280. The
                // comparisons are strict on both sides, so x = 360 or 720 falls in the middle
                // column and y = 640 or 1280 in the middle row.
                int w = (int) (winWidth / 3);
                int h = (int) (winHeight / 3);
                int w2 = winWidth - w;
                int h2 = winHeight - h;
                // Corners are tested first, then the edge cells, and whatever is left is
                // Nine_Five; in a 1080x1920 window, (100, 100) is Nine_One and (900, 1000) is
                // Nine_Six.
                if (y < h && x > w2)
                {
                    zone = PageZone.Nine_Three;
                } else if (y < h && x < w)
                {
                    zone = PageZone.Nine_One;
                } else if (y > h2 && x > w2)
                {
                    zone = PageZone.Nine_Nine;
                } else if (y > h2 && x < w)
                {
                    zone = PageZone.Nine_Seven;
                } else if (y < h)
                {
                    zone = PageZone.Nine_Two;
                } else if (y > h2)
                {
                    zone = PageZone.Nine_Eight;
                } else if (x < w)
                {
                    zone = PageZone.Nine_Four;
                } else if (x > w2)
                {
                    zone = PageZone.Nine_Six;
                } else
                {
                    zone = PageZone.Nine_Five;
                }
                break;
        }
        return zone;
    }
}
