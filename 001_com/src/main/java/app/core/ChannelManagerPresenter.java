package app.core;

import com.torbedor.iReader.ui.fragment.ChannelManagerFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;

/** The presenter the channel manager screen is built with; the screen's lifecycle comes from FragmentPresenter. */
public class ChannelManagerPresenter extends FragmentPresenter<ChannelManagerFragment> {

    public ChannelManagerPresenter(ChannelManagerFragment fragment) {
        super(fragment);
    }
}
