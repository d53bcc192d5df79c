package app.core;

import com.torbedor.iReader.duration.ReadBean;

import java.util.ArrayList;
import java.util.List;

import app.duration.DurationDao;
import app.duration.ReadSession;

/** Stores book reading time (ReadBean) in the Duration table, merged per account, book and resType. */
public class BookDurationDBAdapter {
    private static final BookDurationDBAdapter instance = new BookDurationDBAdapter();

    public static BookDurationDBAdapter getInstance() {
        return instance;
    }

    public void storageDuration(ReadBean readBean) {
        DurationDao.getInstance().storeDuration(toSession(readBean));
    }

    public void storageDurations(List<ReadBean> readBeans) {
        if (readBeans == null || readBeans.isEmpty()) {
            return;
        }
        List<ReadSession> sessions = new ArrayList<>();
        for (ReadBean readBean : readBeans) {
            if (readBean != null) {
                sessions.add(toSession(readBean));
            }
        }
        DurationDao.getInstance().storeDurations(sessions);
    }

    private static ReadSession toSession(ReadBean readBean) {
        if (readBean == null) {
            return null;
        }
        ReadSession session = new ReadSession();
        session.startTime = readBean.mOpenBookBeginTime;
        session.userName = readBean.mAccount;
        session.bookId = readBean.mBookId;
        session.bookName = readBean.mBookName;
        session.chapterName = readBean.mResType;
        session.extra = readBean.mFormat;
        session.sections.putAll(readBean.finalDurationMap);
        return session;
    }
}
