/*
 * Holds one avatar frame record; isValid accepts a free frame, or one whose deadline in epoch
 * milliseconds is still ahead of now.
 */
package app.uploadicon;

/**
 * 用户头像挂件
 */
public class AvatarFrameInfo {
    public long deadline;
    public String avatarId;
    public boolean free;
    public String avatarIcon;

    public boolean isValid(){
        return free || deadline > System.currentTimeMillis();
    }

    public void clear(){
        avatarId = null;
        avatarIcon = "";
        deadline = 0;
        free = false;
    }
}
