package app.core;

import android.text.Spanned;

import com.torbedor.iReader.account.Account;

import org.json.JSONObject;

/**
 * The reader's own note on a book (a highlight, a remark or a percent idea), as stored in the
 * highlight table and synced to the cloud.
 */
public abstract class Annotation extends IdeaItem implements NoteListItem {
    public long id;
    public long bookDbId;
    /** The mark time. */
    public long style;
    public String summary;
    public String remark;
    public String positionS;
    public String positionE;
    public String unique;
    public String chapterName;
    public Spanned remarkFormat;
    public Spanned remarkSimpleFormat;
    public boolean mIsSummarySpread;
    public boolean mIsRemarkSpread;

    public abstract int getChapterId();

    public abstract JSONObject getJSONObject();

    @Override
    public abstract int getUIType();

    @Override
    public String getId() {
        return String.valueOf(id);
    }

    @Override
    public String getSummary() {
        return summary;
    }

    @Override
    public boolean isOrthersIdea() {
        return false;
    }

    @Override
    public String getUserIcon() {
        return Account.getInstance().getUserAvatar();
    }

    @Override
    public long getIdeaTime() {
        return style;
    }

    @Override
    public String getUserId() {
        return Account.getInstance().getUserName();
    }

    @Override
    public String getNickName() {
        return Account.getInstance().getNickName();
    }

    @Override
    public String getUnique() {
        return unique;
    }

    @Override
    public String getRemark() {
        return remark;
    }

    @Override
    public Spanned getRemarkFormat() {
        return remarkFormat;
    }

    @Override
    public String getUserAvatarUrl() {
        return Account.getInstance().getUserAvatarFrame();
    }

    @Override
    public int getFloor() {
        return 0;
    }
}
