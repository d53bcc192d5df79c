/*
 * Names four run states for a task: running, pending, paused, stopped.
 */
package com.torbedor.iReader.core.download;

public enum TaskState {
	RUNNING, PENDING, PAUSED, STOPPED,
}
