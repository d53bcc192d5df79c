package app.core;

public interface Dismissable {

    void dismiss();

    boolean canDismiss();

}
