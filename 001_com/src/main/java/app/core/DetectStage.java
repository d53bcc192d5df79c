/*
 * Named stages, declared in order from process detection through cool-down to idle.
 */
package app.core;

public enum DetectStage {

	PROCESS_DETECT,

	PROCESS_DOUBLE_DETECT,

	THREAD_DETECT,

	COOL_DOWN ,

	IDLE
}
