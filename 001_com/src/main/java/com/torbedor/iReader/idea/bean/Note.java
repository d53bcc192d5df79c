/*
 * Holds one note as a list item: counters, an author flag, text content, and nested circle, user
 * and extra data, passed between components as a Parcelable. setContent keeps content and its
 * formatted form remarkFormat in step. writeToParcel and the parcel constructor must write and
 * read the same fields in the same order. remarkFormat is not part of the parcel, so a note
 * rebuilt from a parcel has it null until setContent runs.
 */
package com.torbedor.iReader.idea.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spanned;

import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;

import app.core.NoteListItem;
import app.core.StringUtil;

public class Note implements NoteListItem, Parcelable {

    /**
     * These are the values for the type field. type starts at NOTE_TYPE_NORMAL and is kept through
     * parcelling.
     */
    public static final int NOTE_TYPE_NORMAL = 0;
    public static final int NOTE_TYPE_FIRST = 1;

    private int type = NOTE_TYPE_NORMAL;

    private int id;
    private boolean liked;
    private int reply_num;
    private int like_num;
    /**
     * Stored as an int flag. isAuthor treats only the value 1 as true, so 0, 2 or -1 all read as
     * false.
     */
    private int is_author;
    private String name;
    private String ts;
    private String content;
    private String rel;
    /**
     * Public, and derived from content by setContent; it is never written to or read from a
     * parcel.
     */
    public Spanned remarkFormat;
    private NoteCircle circle;
    private User user;
    private ExtendInfo ext;

    public Note() {
    }

    public NoteCircle getCircle() {
        return circle;
    }

    public String getContent() {
        return content;
    }

    public ExtendInfo getExt() {
        return ext;
    }

    public int getId() {
        return id;
    }

    public int getLikeNum() {
        return like_num;
    }

    public String getName() {
        return name;
    }

    @Override
    public int getUIType() {
        return 5;
    }

    public int getType() {
        return type;
    }

    public String getRel() {
        return rel;
    }

    public int getReplyNum() {
        return reply_num;
    }

    public String getTs() {
        return ts;
    }

    public User getUser() {
        return user;
    }

    public boolean isAuthor() {
        return is_author == 1;
    }

    public boolean isLiked() {
        return liked;
    }

    public void setCircle(NoteCircle circle) {
        this.circle = circle;
    }

    public void setContent(String content) {
        this.content = content;
        // Recomputes the formatted text on every content change. When StringUtil.isEmpty reports
        // the content empty, remarkFormat becomes null rather than an empty Spanned.
        remarkFormat = StringUtil.isEmpty(content) ? null : ZyEditorHelper.fromHtml(content);
    }

    public void setExt(ExtendInfo ext) {
        this.ext = ext;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIsAuthor(int is_author) {
        this.is_author = is_author;
    }

    public void setLikeNum(int like_num) {
        this.like_num = like_num;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRel(String rel) {
        this.rel = rel;
    }

    public void setReplyNum(int reply_num) {
        this.reply_num = reply_num;
    }

    public void setTs(String ts) {
        this.ts = ts;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUser(User user) {
        this.user = user;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here is the wire format. Each write is matched by a read at the same
        // position in Note(Parcel), so a new field must go in at the same place in both.
        dest.writeInt(this.id);
        // The boolean goes out as a byte, 1 or 0, and the reader maps any non-zero byte back to
        // true.
        dest.writeByte(this.liked ? (byte) 1 : (byte) 0);
        dest.writeInt(this.reply_num);
        dest.writeInt(this.like_num);
        dest.writeInt(this.is_author);
        dest.writeString(this.name);
        dest.writeString(this.ts);
        dest.writeString(this.content);
        dest.writeParcelable(this.circle, flags);
        dest.writeParcelable(this.user, flags);
        dest.writeParcelable(this.ext, flags);
        dest.writeString(this.rel);
        dest.writeInt(this.type);
    }

    public Note(Parcel in) {
        this.id = in.readInt();
        this.liked = in.readByte() != 0;
        this.reply_num = in.readInt();
        this.like_num = in.readInt();
        this.is_author = in.readInt();
        this.name = in.readString();
        this.ts = in.readString();
        this.content = in.readString();
        // Each nested object uses its own class's loader so its CREATOR can be found, and each
        // comes back null if null was written.
        this.circle = in.readParcelable(NoteCircle.class.getClassLoader());
        this.user = in.readParcelable(User.class.getClassLoader());
        this.ext = in.readParcelable(ExtendInfo.class.getClassLoader());
        this.rel = in.readString();
        this.type = in.readInt();
    }

    public static final Creator<Note> CREATOR = new Creator<Note>() {
        @Override
        public Note createFromParcel(Parcel source) {
            return new Note(source);
        }

        @Override
        public Note[] newArray(int size) {
            return new Note[size];
        }
    };
}
