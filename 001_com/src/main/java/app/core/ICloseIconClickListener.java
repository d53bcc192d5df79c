package app.core;

public interface ICloseIconClickListener {
    void onCloseClick();
}
