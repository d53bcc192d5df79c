/*
 * File filter used for its side effect: it deletes .bin files whose timestamp in the name is a
 * week or more old, and also any file whose name it cannot parse. It then rejects every file, so a
 * listing through it comes back empty.
 */
package app.core;

import java.io.File;
import java.io.FileFilter;

public class ExpiredBinFilter implements FileFilter {

    public ExpiredBinFilter(HeaderStore headerStore) {
        
    }
    @Override
    public boolean accept(File pathname) {
        boolean deleteFlag = true;
        try {
            String fileName = pathname.getName();
            int last = fileName.lastIndexOf(".bin");
            if (last != -1) {
                String timeStampStr = fileName.substring(0, last);
                long time = System.currentTimeMillis();
                long timestamp = Long.parseLong(timeStampStr);// 文件名timestamp
                if (timestamp < 0) {// 无timestamp header文件
                    timestamp = 0;
                } else {
                    // The result is compared with currentTimeMillis, so shifting right by 16 drops
                    // the extra low bits; for example, 65536000 becomes 1000.
                    timestamp = timestamp >> 16;
                }

                long dif = time - timestamp;
                if (dif < 604800000L) {// 保留七天内的文件
                    deleteFlag = false;
                }
            }
        } catch (Throwable e) {
        } finally {
            // A parse failure or a name without .bin leaves deleteFlag true, so such files are
            // deleted too.
            if (deleteFlag) {
                if(ApplicationHolder.isLogEnabled()) {
                    ApmLog.log(LogTags.DEFAULT_TAG, "deleteExpireHeader:" + pathname.getName());
                }
                AlogStats.deleteFile(pathname);
            }
        }
        return false;
    }
}
