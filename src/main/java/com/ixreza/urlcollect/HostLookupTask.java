/*
 * Resolves one host name to an address string as a task for LatchedTaskThread, which lets
 * HttpReqCollector run the lookup off the main thread.
 */
package com.ixreza.urlcollect;

import com.ixreza.agent.android.util.ResultProvider;

import java.net.InetAddress;

final class HostLookupTask implements ResultProvider {
    private String host;
    private HttpReqCollector owner;

    HostLookupTask(HttpReqCollector owner, String hostname) {
        this.owner = owner;
        this.host = hostname;
    }

    @Override
    public final Object produce() {
        try {
            return InetAddress.getByName(this.host).getHostAddress();
        } catch (Exception e) {
        	owner.logger.error("Exception getHostAddressAsync", e);
        }
        // Any lookup failure is logged through the owner's logger and yields null, and the
        // collector then records a null target IP.
        return null;
    }
}
