package app.core;

import com.torbedor.iReader.read.chap.MagicIndex;
import java.util.ArrayList;

public interface UpdateQuery {
    ArrayList<MagicIndex> queryUpdateBooks(int maxNum);
}
