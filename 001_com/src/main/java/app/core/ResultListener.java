/*
 * Callback for a run's progress; state carries either a top-level value from -1 to 3 or a sub-step
 * value from 16 to 19.
 */
package app.core;

public interface ResultListener {

	public static final int STATE_ERROR = -1;
	public static final int STATE_START = 1;
	
	public static final int STATE_COMPLETE = 3;
	public static final int   STATE_PROGRESS = 2;
	public static final int   STATE_SUB_START = 16;
	public static final int STATE_SUB_PROGRESS = 17;
	public static final int   STATE_SUB_COMPLETE = 18;
	public static final int   STATE_SUB_ERROR = 19;
	
	
	public void onResult(int id, int state, String ip, String value,int isp, int sp, int time);
}
