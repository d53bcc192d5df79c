/*
 * Ordered group of slides whose list is created on the first add. size and getSlide treat a
 * missing list as empty and return 0 or null instead of failing.
 */
package slide;

import java.util.ArrayList;

public class SlideLine {
    public ArrayList<Slide> slides;

    public SlideLine() {
    }

    public void addSlide(Slide slide) {
        if (this.slides == null) {
            this.slides = new ArrayList<>();
        }
        this.slides.add(slide);
    }

    public Slide getSlide(int pos) {
        if (pos >= size())
            return null;
        if (pos < 0)
            return null;
        if (isEmpty())
            return null;
        return slides.get(pos);
    }

    public boolean isEmpty() {
        return slides == null || slides.isEmpty();
    }

    public int size() {
        return isEmpty() ? 0 : slides.size();
    }
}
