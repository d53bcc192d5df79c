/*
 * Reads this process's CPU time from /proc/<pid>/stat. getTotalCpuTime returns utime plus stime in
 * clock ticks, or -1 if the file cannot be read or parsed.
 */
package app.core;

import android.os.Process;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class ProcessCpuTimes {

    public static long getTotalCpuTime() {
        int mType = Process.myPid(); // 进程Id
        BufferedReader br = null;
        long uTime;
        long sTime;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/" + mType + "/stat")), 1000);
            String text = br.readLine();
            br.close();
            // Indexes 13 and 14 after splitting on single spaces are the utime and stime fields.
            // For example, utime 120 and stime 30 return 150.
            String[] array = text.split(" ");
            uTime = Long.parseLong(array[13]);
            sTime = Long.parseLong(array[14]);
        } catch (Throwable e) {
            AlogStats.closeQuietly(br);
            // Any failure returns -1. That includes an empty file, where text is null, or a line
            // with too few fields.
            return -1;
        }
        AlogStats.closeQuietly(br);
        return uTime + sTime;
    }

}
