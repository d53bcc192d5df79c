/*
 * Pairs a task id with its TaskRequest. Both fields are public and can be set directly, alongside
 * the getters.
 */
package app.core;

public class DownloadTaskInfo {
	
	public String taskId;
	public TaskRequest download;
	
	public DownloadTaskInfo(String taskId, TaskRequest download) {
		super();
		this.taskId = taskId;
		this.download = download;
	}
    
	public TaskRequest getDownload() {
		return download;
	}
	
	public String getTaskId() {
		return taskId;
	}
}
