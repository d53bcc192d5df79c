/*
 * Fans every book event out to all registered listeners, so this one shared dispatcher can stand
 * in wherever a single ReportMarker is expected. Listeners are added and removed through the
 * lazily created singleton, and each dispatchEvent overload forwards its arguments unchanged.
 */
package app.core;

import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONObject;

public class BookEventDispatcher implements ReportMarker{
    /**
     * The copy-on-write set ignores duplicate registrations and lets a listener add or remove
     * listeners during dispatch without breaking the loop, which walks a snapshot.
     */
    public final CopyOnWriteArraySet<ReportMarker> listeners = new CopyOnWriteArraySet<>();
    public volatile static BookEventDispatcher instance;

    public static BookEventDispatcher getInstance() {
        if (instance == null) {
            synchronized (BookEventDispatcher.class) {
                if (instance == null) {
                    instance = new BookEventDispatcher();
                }
            }
        }
        return instance;
    }
    public void addListener(ReportMarker listener){
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void removeListener(ReportMarker listener){
       if (listener != null) {
           listeners.remove(listener);
       }
    }
    @Override
    public void dispatchEvent(long bookId, String chapterId, JSONObject bookInfo) {
        for (ReportMarker itemListener : listeners) {
            itemListener.dispatchEvent(bookId, chapterId, bookInfo);
        }
    }

    @Override
    public void dispatchEvent(long bookId, String chapterId) {
        for(ReportMarker itemListener: listeners) {
            itemListener.dispatchEvent(bookId, chapterId);
        }
    }
}
