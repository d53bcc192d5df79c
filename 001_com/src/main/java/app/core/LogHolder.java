package app.core;

public class LogHolder {

	/**
	 * One reporter, created with the class and shared by every caller.
	 */
	private static CrashReporter reporter = new CrashReporter();

	public static void report(Throwable e, String currentAction){
		reporter.reportThrowable(e,currentAction);
	}
	
	public static CrashReporter getReporter(){
		return LogHolder.reporter;
	}

	/**
	 * One holder, shared like the reporter; its report takes the tag first.
	 */
	private static LogHolder instance = new LogHolder();

	public static LogHolder getInstance(){
		return LogHolder.instance;
	}

	public void report(String currentAction, Throwable e){
		report(e, currentAction);
	}

}
