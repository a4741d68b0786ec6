package com.norsalor.bridgegate.threadqueue;

/**
 * A unit of work that a WorkerGroup runs on one of its threads.
 */
public interface IWorker {

	/** Does the work; runs on a worker thread of the group. */
	void execute();
}
