/*
 * Routes looper messages to a NetDataHandler. A what of 0 passes msg.obj on as a DNS event, a what
 * of 1 passes it on as a socket event, and any other what is ignored.
 */
package com.ixreza.dispatch;

import android.os.Looper;
import android.os.Message;

import com.ixreza.agent.android.util.LooperHandler;

final class DispatchHandler extends LooperHandler {

	private NetDataHandler _dispatcher;

	public DispatchHandler(NetDataHandler dispatcher, Looper looper) {
		super(looper);
		_dispatcher = dispatcher;
	}

	@Override
	public final void handleMessage(Message msg) {

		// 处理dns
		if(msg.what == 0)
		{
			_dispatcher.handleDnsEvent(msg.obj);
		}
		// 处理socket事件
		else if (msg.what == 1) 
		{
			_dispatcher.handleSocketEvent(msg.obj);
		}
	}
}
