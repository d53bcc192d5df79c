package app.core;

import java.util.List;
import java.util.Set;

/** What the push connection reports: started, stopped, live again, messages and the tag list. */
public interface PushConnectionListener {
    void onStart();

    void onStop();

    void onActive();

    void onItemUpdated(MessageInfo message);

    void onMessages(List<MessageInfo> messages);

    void onTagsChanged(Set<String> tags);
}
