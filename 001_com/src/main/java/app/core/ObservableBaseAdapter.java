/*
 * Abstract adapter whose subclasses supply views and items, while notify, register, unregister and
 * reset all act on one ObserverRegistry owned by each instance. onInit is an empty hook subclasses
 * may override.
 */
package app.core;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

public abstract class ObservableBaseAdapter {
    private ObserverRegistry observers = new ObserverRegistry();

    public void onInit() {

    }

    public abstract View createView(ViewGroup parent, ViewGroup convertView, int position);

    public abstract int getCount();

    public abstract Object getItem(int position);

    public void notifyDataSetChanged() {

        this.observers.notifyChanged();
    }

    public void registerObserver(DataSetObserver observer) {

        this.observers.register(observer);
    }

    public void notifyDataSetInvalidated() {

        this.observers.notifyInvalidated();
    }

    public void unregisterObserver(DataSetObserver observer) {

        this.observers.unregister(observer);
    }

    public void resetObservers() {

        this.observers.clear();
    }
}
