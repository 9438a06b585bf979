package com.sysafen.enhance.sdks.implementation;

import com.sysafen.enhance.sdks.implementation.core.Sdk;
import com.sysafen.enhance.sdks.implementation.pushdata.PushDataCallback;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public abstract class PushDataSdk extends Sdk {
    /**
     * Set membership makes each callback receive data at most once per delivery, however often it
     * is registered.
     */
    protected Set<PushDataCallback> callbacks = new HashSet<PushDataCallback>();
    @Override
    public final String getSdkType() {
        return "PushData";
    }

    /**
     * Called by the SDK to generate a registration id.
     * @return A registration id.
     */
    public abstract String registerUser();

    /**
     * Called by the SDK to generate a registration id.
     * @param regId Optional previously created reg id.
     * @return A registration id.
     */
    public abstract String registerUser(String regId);

    /**
     * Called by the SDK to remove a registration id.
     * @param regId Previously created reg id.
     */
    public abstract void unregisterUser(String regId);

    /**
     * Called by derived SDK when data is received.
     */
    protected void onDataReceived(final String data) {
        // Callbacks are called in no fixed order because the set is a HashSet. A copy is walked,
        // so a callback may register or unregister callbacks while it is told.
        for(Iterator<PushDataCallback> it = new HashSet<PushDataCallback>(callbacks).iterator(); it.hasNext();) {
            PushDataCallback callback = it.next();
            callback.onPushDataReceived(data);
        }
    }

    /**
     * Registering an already registered callback has no effect.
     */
    public void registerCallback(PushDataCallback callback) {
        if(callbacks.contains(callback))
            return;

        callbacks.add(callback);
    }

    /**
     * Unregistering a callback that is not registered has no effect.
     */
    public void unregisterCallback(PushDataCallback callback) {
        if(!callbacks.contains(callback))
            return;

        callbacks.remove(callback);
    }
}
