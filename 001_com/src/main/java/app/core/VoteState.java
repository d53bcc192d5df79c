package app.core;

/** Whether the reader voted on a chapter since a plugin last asked and reset it. */
public class VoteState {
    public static volatile boolean hasVoted;
}
