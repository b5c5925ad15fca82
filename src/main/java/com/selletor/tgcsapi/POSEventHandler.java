package com.selletor.tgcsapi;

/**
 * Listener for the events of a device, added with TGCSMPOSDevice.addPOSEventListener.
 */
public interface POSEventHandler {
	/**
	 * AsyncOutputTest blocks in these methods to hold queued output, so they run on the async
	 * worker.
	 */
	public void handleDataEvent(POSDataEvent event);
	public void handleErrorEvent(POSErrorEvent event);
	public void handleStatusUpdateEvent(POSStatusUpdateEvent event);
	public void handleOutputCompleteEvent(POSOutputCompleteEvent event);
	public void handleEvent(POSEvent event);
}
