package app.core;

import com.torbedor.iReader.ui.fragment.ThemeDetailFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;

/** The presenter the theme detail screen is built with; the screen's lifecycle comes from FragmentPresenter. */
public class ThemePresenter extends FragmentPresenter<ThemeDetailFragment> {

    public ThemePresenter(ThemeDetailFragment fragment) {
        super(fragment);
    }
}
