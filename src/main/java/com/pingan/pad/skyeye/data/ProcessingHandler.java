package com.pingan.pad.skyeye.data;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * The processing uses message passing to do work on a single thread.
 * It's goal is to disperse the work of each message to the correct
 * part of the SDK.
 * 
 */
public final class ProcessingHandler extends Handler {

	/**
	 * Construct the handler on the given looper.
	 * 
	 * @param looper
	 *            the processing looper.
	 */
	public ProcessingHandler(Looper looper) {
		super(looper);
	}

	@Override
	public void handleMessage(Message msg) {

		// Sort the work by its type.
		switch (msg.what) {

		case 102:
			// hand the event to the dispatcher.
			if (msg.obj != null && msg.obj instanceof SkyEyeTracker2.EventPayload) {
				try {
					EventDispatcher.getInstance().dispatch((SkyEyeTracker2.EventPayload) msg.obj);
				} catch (Throwable t) {
					Logger.logThrowable(t);
				}
			}
			break;

		case 103:
			// process the queued values for sending over the network.
			AnalyticsSubmitter.getInstance().submit();
			break;

		case 104:
			// enqueue the submission for network sending.
			if (msg.obj != null && msg.obj instanceof SubmitMessage) {
				try {
					EventDispatcher.getInstance().dispatch(msg.obj);
				} catch (Throwable t) {
					Logger.logThrowable(t);
				}
			}
			break;

		case 105:
			// resolve the response back to its submission owner and potentially enqueue more
			// messages.
			if (msg.obj != null && msg.obj instanceof ResponseMessage) {
				try {
					AnalyticsSubmitter.getInstance().onResponse((ResponseMessage) msg.obj);
				} catch (Throwable t) {
					Logger.logThrowable(t);
				}
			}
			break;
		case 106:
			if (msg.obj != null && msg.obj instanceof DelayedEvent) {
				try {
					EventDispatcher.getInstance().dispatch(msg.obj);
				} catch (Throwable t) {
					Logger.logThrowable(t);
				}
			}
		}
	}

}
