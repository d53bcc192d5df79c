package com.torbedor.iReader.core.download;

/**
 * Final outcome of a task.
 */
public enum TaskResult {
	/** 成功*/
	SUCCEEDED,
	/** 失败*/
	FAILED,
	/** 未完成*/
	UNFINISHED,
}
