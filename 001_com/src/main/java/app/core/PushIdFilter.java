/*
 * Detects repeated push ids by keeping up to eight recently seen ids, newest first, joined by "-"
 * in a file in the internal cache directory. checkAndRecord reads that file, moves or adds the
 * given id to the front, trims the list, writes it back and reports whether the id was new.
 */
package app.core;

import android.os.Process;
import android.text.TextUtils;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PushIdFilter {
	private static final int MAX_HISTORY = 8;
	private static final String SEPARATOR = "-";
	private static final String HISTORY_FILE = PATH.getCacheDirInternal() + ".key_pushid_history";
	
	
	public static boolean checkAndRecord(String pushId){
		List<String> history = new CopyOnWriteArrayList<String>();
		String strData = FILE.readPathContent(HISTORY_FILE);
		LOG.I("PushMessageFilter", "strData:" + strData + " pushId:" + pushId+" myPid:"+Process.myPid());
		if(strData != null && !TextUtils.isEmpty(strData.trim())){
			String[] arr = strData.split(SEPARATOR);
			history.addAll(Arrays.asList(arr));
		}
		// true when the id was not in the history yet
		boolean result = !history.remove(String.valueOf(pushId));
		// A repeated id has just been removed, so only a new id can grow a full list; the int
		// overload of remove drops index 7, the oldest entry.
		if(result && history.size() >= MAX_HISTORY){
			history.remove(MAX_HISTORY - 1);
		}
		// For history "a-b" and id "b", the remove leaves [a], the result is false, and the list
		// becomes [b, a], written as "b-a".
		history.add(0, String.valueOf(pushId));
		StringBuilder historyKey = new StringBuilder();
		for(int i = 0; i < history.size(); i++){
			if(i != 0){
				historyKey.append(SEPARATOR);
			}
			historyKey.append(history.get(i));
		}
		FILE.writePathContent(HISTORY_FILE, historyKey.toString());
		LOG.I("PushMessageFilter", "historyKey.toString():" + historyKey.toString()+" result:"+result);
		history.clear();
		historyKey.setLength(0);
		return result;
	}
}
