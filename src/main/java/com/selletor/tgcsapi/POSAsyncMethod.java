package com.selletor.tgcsapi;

/**
 * One output call of a device, run at once or queued for the async worker.
 */
public abstract class POSAsyncMethod {
	protected int instanceID;
	protected int outputID;

	public POSAsyncMethod(int instanceID, int outputID) {
		this.instanceID = instanceID;
		this.outputID = outputID;
	}

	public abstract void work() throws TGCSMPOSException;

	/**
	 * Only calls work, on the caller's thread. Queuing is up to the caller.
	 */
	public void execute() throws TGCSMPOSException {
		work();
	}
}
