package app.core;

import com.torbedor.iReader.tools.Util;

/** The gaps between the cells of the channel grids (4 columns), in pixels. */
public class GridSpacing {
    public static final int horizontal = Util.dipToPixel2(10);
    public static final int vertical = Util.dipToPixel2(12);
}
