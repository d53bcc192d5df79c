/*
 * Image entry that adds a local file path plus label, url and position fields; getImage simply
 * defers to ImageEntry.
 */
package app.core;

import android.graphics.Bitmap;

import com.torbedor.iReader.tools.FILE;

public class LocalImageEntry extends ImageEntry {
    public String filePath;
    public String label;
    public String url;
    public int position;

    public LocalImageEntry(String price, String pair, String odds, String earnings, String buyers,
            String percentage, String spread, String filePath) {
        super(price, pair, odds, earnings, buyers, percentage, spread);
        this.filePath = filePath;
    }

    @Override
    public Bitmap getImage() {
        return super.getImage();
    }

    /**
     * True only when the path is non-empty and FILE reports that the file exists.
     */
    public boolean isAvailable() {
        return !SqlStrings.isEmpty(filePath) && FILE.isExist(filePath);
    }
}
