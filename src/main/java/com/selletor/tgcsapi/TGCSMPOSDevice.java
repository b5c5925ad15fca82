/*
 * Wraps one device instance of the native tgcscpplib library. Each object takes a vid from a
 * shared counter when it is constructed and pre-registers it natively. open then gets the
 * instanceID that the other native calls use, and claim and setDeviceEnabled set Java flags that
 * the check methods and getters combine with native state. Events passed to handleEvent reach the
 * handlers registered under the current instanceID. Error and output-complete events also steer
 * the async worker, which runs queued POSAsyncMethod objects and, after a failure, retries,
 * continues or flushes according to the last error event.
 */
package com.selletor.tgcsapi;

import android.util.Log;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TGCSMPOSDevice {
	
	/**
	 * Ties a handler to the instanceID in force when it was added; handleEvent delivers only to
	 * pairs whose ID equals this object's current instanceID.
	 */
	private class InstanceEventHandlerPair {
		public int instanceID;
		public POSEventHandler handler;
		public InstanceEventHandlerPair(int instanceID,POSEventHandler handler) {
			Log.d("TGCSMPOSAPI", "InstanceEventHandlerPair("+instanceID+","+handler+")");
			this.instanceID = instanceID;
			this.handler = handler;
		}
	};
	/**
	 * CopyOnWriteArrayList lets handleEvent iterate while handlers are added or removed, because
	 * each iteration walks a snapshot of the list.
	 */
	protected List<InstanceEventHandlerPair> eventHandlerList = new CopyOnWriteArrayList<InstanceEventHandlerPair>();

	/**
	 * Shared by all objects and changed only in getInstanceAssignment under the class lock, so
	 * each new object gets a distinct vid starting at 1.
	 */
	private static int INSTANCE_COUNTER = 0;
	protected static long JAVA_TOTAL_TIMER = 0;
	/**
	 * Zero until open sets it from registerInstance; handlers added before open are paired with
	 * zero and rewritten by updateEventListenersInstanceID.
	 */
	protected int instanceID;
	/**
	 * Java-side state; getClaimed and getDeviceEnabled return true only when both this flag and
	 * the native value are true.
	 */
	protected boolean claimed = false, opened = false, deviceEnabled = false;
	private int init_counter = 0;
	public static final String JAVA_DRIVER = "JAVA_DRIVER";

	/**
	 * Each filter hook returns true, so every event passes; a subclass can override one to drop
	 * events of that kind before any handler sees them.
	 */
	protected boolean filterPOSDataEvent(POSDataEvent event) {
        return true;
    }

	protected boolean filterPOSErrorEvent(POSErrorEvent event) {
        return true;
    }

	protected boolean filterPOSStatusUpdateEvent(POSStatusUpdateEvent event) {
        return true;
    }

	protected boolean filterPOSOutputCompleteEvent(POSOutputCompleteEvent event) {
        return true;
    }

	/**
	 * Routes by the event class's simple name, compared ignoring case, so an event class with any
	 * other simple name, including a subclass of these four, skips every specific filter and is
	 * accepted.
	 */
	protected boolean filterEvent(POSEvent event) {

        if(event.getClass().getSimpleName().equalsIgnoreCase("POSDataEvent")) {
            return filterPOSDataEvent((POSDataEvent) event);
        }
        if(event.getClass().getSimpleName().equalsIgnoreCase("POSErrorEvent")) {
            return filterPOSErrorEvent((POSErrorEvent) event);
        }
        if(event.getClass().getSimpleName().equalsIgnoreCase("POSStatusUpdateEvent")) {
            return  filterPOSStatusUpdateEvent((POSStatusUpdateEvent) event);
        }
        if(event.getClass().getSimpleName().equalsIgnoreCase("POSOutputCompleteEvent")) {
            return  filterPOSOutputCompleteEvent((POSOutputCompleteEvent) event);
        }

        return true;
    }

    /**
     * With no handlers, only error and output-complete events are acted on, and only internally;
     * with handlers, each matching pair gets the typed callback, and errors and output completions
     * also update the async worker.
     */
    public void handleEvent(POSEvent event) {
        
        Log.d("TGCSMPOSAPI", "====> handleEvent("+event+")");

        if(eventHandlerList.size() == 0) {

            if(event.getClass().getSimpleName().equalsIgnoreCase("POSErrorEvent")) {
                handleErrorEvent((POSErrorEvent) event);
            }
            else if(event.getClass().getSimpleName().equalsIgnoreCase("POSOutputCompleteEvent")) {
                if(asyncMgr != null)
                    asyncMgr.processOutputCompleteEvent((POSOutputCompleteEvent) event);
            }
        }
        else {
            Log.d("TGCSMPOSAPI", "eventHandlerList.size(): " + eventHandlerList.size());

            // Each handler registered under this instanceID receives the event; when filterEvent
            // rejects it, the internal error handling and async update are skipped as well.
            for(InstanceEventHandlerPair e : eventHandlerList) {
                Log.d("TGCSMPOSAPI", "Comparing instanceIDs ("+e.instanceID+","+this.instanceID+")");
                if(e.instanceID == this.instanceID)
                {
                   if (filterEvent(event)) {

                        // A class name other than the four checked here goes to the handler's
                        // generic handleEvent.
                        if(event.getClass().getSimpleName().equalsIgnoreCase("POSDataEvent")) {
                            e.handler.handleDataEvent((POSDataEvent) event);
                        }
                        else if(event.getClass().getSimpleName().equalsIgnoreCase("POSErrorEvent")) {
                            e.handler.handleErrorEvent((POSErrorEvent) event);

                            // Runs once per matching handler, so with two handlers registered the
                            // async worker and clearInput see the same error twice.
                            handleErrorEvent((POSErrorEvent) event);
                        }
                        else if(event.getClass().getSimpleName().equalsIgnoreCase("POSStatusUpdateEvent")) {
                            e.handler.handleStatusUpdateEvent((POSStatusUpdateEvent) event);
                        }
                        else if(event.getClass().getSimpleName().equalsIgnoreCase("POSOutputCompleteEvent")) {
                            e.handler.handleOutputCompleteEvent((POSOutputCompleteEvent) event);

                            if(asyncMgr != null)
                                asyncMgr.processOutputCompleteEvent((POSOutputCompleteEvent) event);
                        }
                        else
                            e.handler.handleEvent(event);
                    }
                }
            }
        }
        Log.d("TGCSMPOSAPI", "<==== handleEvent("+event+")");
    }

    /**
     * Passes the error to the async worker first, so a work() call blocked on it can choose its
     * next action; then, for response 12 on any locus other than 1, clears native input and only
     * logs a failure.
     */
    protected void handleErrorEvent(POSErrorEvent event) {
        if(asyncMgr != null)
             asyncMgr.processErrorEvent(event);
        
        if(event.getErrorLocus() != 1) {
            if(event.getErrorResponse() == 12) {
                try {
                    clearInput();
                } catch (TGCSMPOSException e) {
                    e.printStackTrace();
                }
            }
        }
      }

	/**
	 * Called by open so handlers added earlier under the old ID keep receiving events once the
	 * native ID is assigned.
	 */
	protected synchronized void updateEventListenersInstanceID(int _instanceID) {
        for(InstanceEventHandlerPair i : eventHandlerList) {
            i.instanceID = _instanceID;
        }
    }
    /**
     * Adds the specified POS event handler to receive POS events from this device.
     * @param handler the POS event handler
     */
    public synchronized void addPOSEventListener(POSEventHandler handler) {
        // The same handler added twice gets two entries and so two callbacks per event.
        eventHandlerList.add(new InstanceEventHandlerPair(this.instanceID, handler));

    }
    /**
     * Removes the specified POS event handler so that it no longer receives POS events from this Device.
     * @param handler the POS event handler
     */
    public synchronized void removePOSEventListener(POSEventHandler handler) {
        
        // Removes only the first entry holding this exact handler object; a handler added twice
        // needs two calls. Removing inside the loop is allowed because the copy-on-write list
        // iterates over a snapshot.
        for(InstanceEventHandlerPair i : eventHandlerList) {
            if(i.handler == handler) {
                eventHandlerList.remove(i);
                break;
            }
        }

    }
    /**
     * Removes all POS event handlers from this Device.
     */
    public synchronized void unregisterAllEventHandlers() {
        eventHandlerList.clear();

    }

    /**
     * Async worker that reruns a failed POSAsyncMethod according to the error response of the last
     * error event: 11 retries after 250 ms, 12 flushes the queue, and 13 moves on to the next
     * method.
     */
    private class AsyncQueueMgrEvent extends AsyncQueueMgr<POSAsyncMethod> {

        private final static int CONTINUE = 0;
        private final static int RETRY = 1;
        private final static int FLUSH = 2;

        /**
         * Written by the event callbacks and read by work(); an output-complete event resets it to
         * CONTINUE, and a RETRY is used up after one rerun.
         */
        private int action = CONTINUE; 

        /**
         * Set when an error event arrives and cleared by resetErrorEvent; work() uses it to tell
         * whether an attempt was followed by an error event.
         */
        private boolean errorEvent = false;
        private Object errorEventProcessed = new Object();
        private Object readyForErrorEvent = new Object();
        /**
         * Guarded by the errorEventProcessed monitor; lets a failed execute() block until
         * processErrorEvent has chosen the action.
         */
        private boolean errorProcessed = false;

        public AsyncQueueMgrEvent(int timeout) {
            super(timeout);
        }

        public synchronized void processOutputCompleteEvent(POSOutputCompleteEvent event) {
            action = CONTINUE;
        }

        public synchronized void processErrorEvent(POSErrorEvent event) {
            Log.i("TGCSMPOSAPI", "===> processErrorEvent("+event+")");

            errorEvent = true;

            // Codes other than 11, 12 and 13 leave the previous action unchanged.
            switch(event.getErrorResponse()) {
                case 11:
                    action = RETRY;
                    break;

                case 12:
                    action = FLUSH;
                    break;

                case 13:
                    action = CONTINUE;
                    break;

                default:
                    break;
            }

            // Wakes a worker blocked in work() waiting for this event. The flag is set under the
            // same lock that the worker checks it in, so the wakeup cannot fall between its check
            // and its wait.
            synchronized(errorEventProcessed) {
                errorProcessed = true;
                errorEventProcessed.notifyAll();
            }
            Log.i("TGCSMPOSAPI", "<=== processErrorEvent()");
        }

        private synchronized void resetErrorEvent() {
            errorEvent = false;
        }

        /**
         * Runs one queued method until it succeeds, an error event says not to retry, or
         * stopRetries ends the loop. An exception with error code 0 does not wait for an error
         * event.
         */
        @Override
        protected void work(POSAsyncMethod t) {

            boolean retry = true;
            resetErrorEvent();
            do {
                try {
                    Log.i("TGCSMPOSAPI", "executing async method..");
                    // Cleared before each attempt so that a flag left from an earlier event does
                    // not skip the wait below.
                    errorProcessed = false;
                    t.execute();
                } catch (TGCSMPOSException e1) {
                    Log.i("TGCSMPOSAPI", e1.getMessage());

                    switch(e1.getErrorCode()) {
                        case 0:
                            break;
                        default:
                            // wait until the matching error event has set the next action
                            if(errorProcessed == false) {
                                synchronized (errorEventProcessed) {
                                    try {
                                        Log.i("TGCSMPOSAPI", "Waiting for ErrorEvent to be processed...");
                                        // The loop repeats the wait after a spurious wakeup; if no
                                        // error event arrives, the worker stays blocked here, and
                                        // an interrupt ends the wait early.
                                        while (errorProcessed == false) {
                                            errorEventProcessed.wait();
                                        }
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            break;
                    }
                }


                // Example: response 11 sets RETRY, so the method runs again after 250 ms and
                // action returns to CONTINUE; a second failure is retried only if another 11
                // arrives. Without an error event, the loop repeats only if action is still RETRY.
                if(errorEvent) {
                    resetErrorEvent();
                    
                    switch(action) {
                        case CONTINUE:
                            retry = false;
                        break;

                        case RETRY:
                            retry = true;
                            action = CONTINUE;

                            try {
                                Thread.sleep(250);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        break;

                        case FLUSH:
                            retry = false;
                            flush();
                        break;
                    }

                } else
                    retry = (action == RETRY);
                
                Log.i("TGCSMPOSAPI", "retry("+retry+"), bStopRetries("+bStopRetries+")");
            } while(retry && !bStopRetries);

        }

        @Override
        public synchronized void flush() {
            super.flush();
        }
    }
    /**
     * Null until the first async method is queued, and null again after release or close tears it
     * down.
     */
    protected AsyncQueueMgrEvent asyncMgr = null;

    /**
     * true creates and starts the worker once, passing instanceID as its timeout argument; false
     * calls stopRetries, flush and terminate in that order and then clears the field.
     */
    protected void setupAsyncMgr(boolean bStart) {
        if(bStart) {
            if(asyncMgr == null) {
                asyncMgr = new AsyncQueueMgrEvent(instanceID);
                asyncMgr.start();
            }
        } else {
            if(asyncMgr != null) {
                asyncMgr.stopRetries();
                asyncMgr.flush();
                asyncMgr.terminate();
                asyncMgr = null;
            }
        }
    }

    /**
     * In async mode the method is queued for the worker; otherwise method.work() runs on the
     * caller's thread and its exception reaches the caller.
     */
    protected void addAsyncMethod(POSAsyncMethod method, boolean bAsyncMode) throws TGCSMPOSException {
        if(bAsyncMode) {
            // release() tears the manager down while the driver stays in async mode: start it again.
            setupAsyncMgr(true);
            asyncMgr.push(method);

        } else {
            method.work();
        }
    }

    protected synchronized int getAsyncQueueCount() {
        if(asyncMgr != null) {
            return asyncMgr.getQueueSize();
        }

        return 0;
    }

    /**
     * Waits at most 30 seconds for the queue-empty signal when methods are pending; it returns on
     * the signal, the timeout or an interrupt without checking the queue again.
     */
    protected void waitForAsyncTasksToFinish() {
        if(asyncMgr != null && asyncMgr.getQueueSize() > 0) {
            Object signal = asyncMgr.getQueueEmptyNotifier();

            synchronized (signal) {
                try {
                    signal.wait(30 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Example: the first object gets vid 1, the second vid 2; close does not return a value for
     * reuse.
     */
    protected static synchronized int getInstanceAssignment() {
        INSTANCE_COUNTER++;

        return INSTANCE_COUNTER;
    }

    /**
     * Initialized before the constructor body runs, so preRegisterInstance receives the assigned
     * vid.
     */
    protected int vid = getInstanceAssignment();
    
    public TGCSMPOSDevice() {
        Log.d("TGCSMPOSAPI", "Instance Assignment: " + vid);

        preRegisterInstance(vid);
    }

    static {

        // Loads the native library that every native method here needs, once, when the class is
        // first initialized; an Exception thrown by the load is rethrown as a RuntimeException.
        try {
            System.loadLibrary("tgcscpplib");
        }
        catch(Exception E) {
            Log.e("TGCSAPI", E.getMessage());
            throw new RuntimeException(E);
        }

    }

    public static native String getVersion();
    public static native void loadConfigurationFile(String fileName);
    protected static native ConfiguredDevice[] getConfiguredDevices();
    public static native void loadMICRExceptionFile(String fileName);

    /**
     * Instance natives take instanceID from registerInstance, except preRegisterInstance, which
     * takes vid; registerInstance and deRegisterInstance take both.
     */
    protected native void preRegisterInstance(int vid);
    protected native int registerInstance(String deviceName, int vid);
    protected native void deRegisterInstance(int instanceID, int vid);
    protected native void openCheck(int instanceID);
    protected native void openClaimEnableCheck(int instanceID);
    protected native int jniincGetOutputID(int instanceID);

    protected native void jniopen(int instanceID, String deviceName);
    protected native void jniclose(int instanceID);
    protected native void jniclaim(int instanceID, int timeout);
    protected native void jnirelease(int instanceID);
    protected native void jnidirectIO(int instanceID, int command, int data);
    protected native void jniclearInput(int instanceID);
    protected native void jniclearOutput(int instanceID);

    protected native boolean jnigetClaimed(int instanceID);
    protected native boolean jnigetDeviceEnabled(int instanceID);
    protected native void jnisetDeviceEnabled(int instanceID, boolean deviceEnabled);
    protected native boolean jnigetDataEventEnabled(int instanceID);
    protected native void jnisetDataEventEnabled(int instanceID, boolean dataEventEnabled);
    protected native int jnigetOutputID(int instanceID);

    protected native String jnigetPhysicalDeviceName(int instanceID);

    public static ConfiguredDevice[] getDevices() {
        return getConfiguredDevices();
    }

    /**
     * Example: "Printer:usb" splits into "Printer" and "usb"; the full name is registered, only
     * "Printer" is opened natively, and USBMode becomes true. A name without a colon leaves
     * USBMode false. opened is set only when jniopen returns normally.
     */
    public void open(String logicalDeviceName) throws TGCSMPOSException {
        // a name with a ":" suffix selects USB mode
        String[] tokens = logicalDeviceName.split(":",2);
        instanceID = registerInstance(logicalDeviceName, vid);

        updateEventListenersInstanceID(instanceID);
        
        jniopen(instanceID, tokens[0]);

        USBMode = (tokens.length == 2);

        opened = true;
    }
    /**
     * In USB mode only the flag changes: worker teardown, native close and deregistration are
     * skipped.
     */
    public void close() throws TGCSMPOSException {
        /*
        POS_E_CLOSED The device has not been successfully opened.
         */

        if (!opened){
        	throw new TGCSMPOSException(TGCSMPOSException.POS_E_CLOSED,0,"POS_E_CLOSED(101, 0)");
        }

        // A claimed device is released first; outside USB mode that already stops the async worker
        // and releases the device natively.
        if(claimed) {
            Log.i("TGCSMPOSAPI", "Device still claimed... releasing...");
            release();
        }

        if (!USBMode) {
	        setupAsyncMgr(false);
	
	        Log.i("TGCSMPOSAPI", "releaseAsyncMgr OK");
	
	        jniclose(instanceID);
	        Log.i("TGCSMPOSAPI", "jni close  OK");
	
	        deRegisterInstance(instanceID, vid);
	        Log.i("TGCSMPOSAPI", "jni deRegister OK");
        }
        opened = false;
    }

    /**
     * claimed is set only if jniclaim returns normally, so a failed claim can be tried again.
     */
    public synchronized void claim(int timeout) throws TGCSMPOSException {
        /*
        POS_E_CLAIMED com.selletor.tgcsapi.TGCSMPOSDevice.claim has been called successfully previously and the device has not yet been released.
        */

        if (claimed) {
        	throw new TGCSMPOSException(TGCSMPOSException.POS_E_CLAIMED,0,"POS_E_CLAIMED(102, 0)");
        }

        jniclaim(instanceID, timeout);

        claimed = true;
    }

    public synchronized void release() throws TGCSMPOSException {
        if (!claimed){
        	throw new TGCSMPOSException(TGCSMPOSException.POS_E_ILLEGAL,0,"POS_E_ILLEGAL(106, 0)");
            /*
            POS_E_ILLEGAL com.selletor.tgcsapi.TGCSMPOSDevice.claim has not been successfully called previously.
             */
        }

        // USB mode skips both the worker teardown and the native release, so only the flag
        // changes.
        if (!USBMode){
	        setupAsyncMgr(false);
	        jnirelease(instanceID);
        }

        claimed = false;
    }

    public void directIO(int command, int data, Object object) throws TGCSMPOSException {
        // Gives queued async methods up to 30 seconds to finish before the native command is sent.
        waitForAsyncTasksToFinish();

        jnidirectIO(instanceID, command, data);
    }

    public void clearInput() throws TGCSMPOSException {
        jniclearInput(instanceID);
    }

    public void clearOutput() throws TGCSMPOSException {
        // Stops the worker's retries and flushes its queue before clearing native output; the
        // worker keeps running.
        if(asyncMgr != null) {
            asyncMgr.stopRetries();
            asyncMgr.flush();
        }

        jniclearOutput(instanceID);
    }

	public boolean getClaimed() throws TGCSMPOSException {
        return jnigetClaimed(instanceID) && claimed;
    }

    public boolean getDeviceEnabled() throws TGCSMPOSException {
        return jnigetDeviceEnabled(instanceID) && deviceEnabled;
    }

    /**
     * The flag changes only after the native call returns normally, so a failed enable leaves the
     * old value.
     */
    public void setDeviceEnabled(boolean deviceEnabled) throws TGCSMPOSException{
        jnisetDeviceEnabled(instanceID, deviceEnabled);
        this.deviceEnabled = deviceEnabled;
    }

    public boolean getDataEventEnabled() throws TGCSMPOSException {
        return jnigetDataEventEnabled(instanceID);
    }

    public void setDataEventEnabled(boolean dataEventEnabled) throws TGCSMPOSException {
        jnisetDataEventEnabled(instanceID, dataEventEnabled);

    }

    public int getOutputID() throws TGCSMPOSException {
        return jnigetOutputID(instanceID);
    }

    public String getPhysicalDeviceName() throws TGCSMPOSException {
        return jnigetPhysicalDeviceName(instanceID);
    }

    /**
     * The native check runs first and may throw its own error; then the Java flags are checked,
     * closed before not claimed.
     */
    protected synchronized void deviceOpenClaimCheck() throws TGCSMPOSException {
        /*
        POS_E_CLOSED
        POS_E_NOTCLAIMED
         */
        openCheck(instanceID);

        if(!opened) {
        	throw new TGCSMPOSException(TGCSMPOSException.POS_E_CLOSED,0,"POS_E_CLOSED(101, 0)");
        }

        if(!claimed) {
        	throw new TGCSMPOSException(TGCSMPOSException.POS_E_NOTCLAIMED,0,"POS_E_NOTCLAIMED(103, 0)");
        }
    }

    /**
     * The order decides which error is thrown: a device that is closed, unclaimed and disabled
     * reports POS_E_CLOSED.
     */
    protected synchronized void deviceOpenClaimEnabledCheck() throws TGCSMPOSException {
        /*
       	POS_E_CLOSED
        POS_E_DISABLED
        POS_E_NOTCLAIMED
         */
        openClaimEnableCheck(instanceID);

        if(!opened) {
        	throw new TGCSMPOSException(TGCSMPOSException.POS_E_CLOSED,0,"POS_E_CLOSED(101, 0)"); 
        }

        if(!claimed) {
        	throw new TGCSMPOSException(TGCSMPOSException.POS_E_NOTCLAIMED,0,"POS_E_NOTCLAIMED(103, 0)"); 
        }

        if(!deviceEnabled) {
        	throw new TGCSMPOSException(TGCSMPOSException.POS_E_DISABLED,0,"POS_E_DISABLED(105, 0)"); 
            
        }
    }

    /**
     * Milliseconds elapsed between start and now.
     */
    public long getTimeDifference(Date start) {
        return new Date().getTime() - start.getTime();
    }
    
    /**
     * Set by open from the colon suffix; when true, release and close skip the native teardown and
     * leave the async worker running.
     */
    private boolean USBMode = false;
}
