/*
 * Counts this process's open file descriptors by listing /proc/<pid>/fd, returning -1 whenever
 * listing fails.
 */
package app.core;

import java.io.File;

public final class FdCounter {
	public static int count() {
		int pid = android.os.Process.myPid();
		int count = -1;
		try {
			count = new File("/proc/" + pid + "/fd").listFiles().length;
		} catch (Throwable ignored) {
		}
		return count;
	}
}
