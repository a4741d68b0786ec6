package com.norsalor.bridgegate.db;

import com.norsalor.util.GeneralUtil;
import com.norsalor.util.log.Log;

import java.util.Map;

/**
 * Keeps the runs of workflows in the database: their transactions, items and queued items. Its
 * updates go through the statement queue ({@link DBSQLQueue}), which the persister starts when it
 * is first used (the load balance policy does so at start-up). Status messages and item
 * variables are stored as one text each (see {@link #tokenize(Iterable)}).
 */
public class WorkFlowPersister extends DBUtils {
	private static volatile WorkFlowPersister instance;

	protected WorkFlowPersister() {
		DBSQLQueue.startupQueue();
		Log.info(getClass(), "WorkFlowPersister started");
	}

	public static WorkFlowPersister getInstance() {
		if (instance == null) {
			synchronized (WorkFlowPersister.class) {
				if (instance == null) {
					instance = new WorkFlowPersister();
				}
			}
		}
		return instance;
	}

	/** Status messages as the text stored for them: joined by the record separator. */
	public String tokenize(Iterable<?> messages) {
		return GeneralUtil.tokenize(messages, GeneralUtil.ENTRY_DELIMITER);
	}

	/** Item variables as the text stored for them: "key=value" entries joined by the record separator. */
	public String tokenize(Map<?, ?> variables) {
		return GeneralUtil.tokenize(variables);
	}
}
