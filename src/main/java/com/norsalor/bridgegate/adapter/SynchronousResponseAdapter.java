package com.norsalor.bridgegate.adapter;

import java.io.OutputStream;

/**
 * An adapter that answers the caller who started the workflow (a web-service or HTTP request):
 * what a send data writes to it goes back to the waiting caller.
 */
public interface SynchronousResponseAdapter {

	/** Where the response is written; the caller reads the other end. */
	public void setSyncResponseOutPipe(OutputStream out);

	public boolean hasSyncResponseOutPipe();
}
