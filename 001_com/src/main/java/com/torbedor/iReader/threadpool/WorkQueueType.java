/*
 * Order in which a pool's queued tasks are taken: FIFO or LIFO.
 */
package com.torbedor.iReader.threadpool;

public enum WorkQueueType
{
	FIFO,

	LIFO;
}
