package app.core;

/** Marks a note-list entry that is a topic (date) label rather than a note card. */
public interface TopicNote {
}
