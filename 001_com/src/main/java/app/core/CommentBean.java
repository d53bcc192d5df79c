package app.core;

/** A book-list comment with its reply and like counts and the writer's avatar. */
public class CommentBean extends BaseComment {
    public int replyCount;
    public String avatar;
    public int agreeCount;
    public String avatarFrame;
}
