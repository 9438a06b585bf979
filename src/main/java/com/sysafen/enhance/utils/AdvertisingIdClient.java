/*
 * Gets the advertising id by binding to the service that answers SERVICE_ACTION inside
 * SERVICE_PACKAGE, then making one raw binder call whose reply carries the id as a string. The
 * connection callback hands the binder to the calling thread through a one-slot queue, and the
 * caller waits there for up to ten seconds. Once bindService has succeeded, the service is unbound
 * whether the id is returned or an exception is thrown.
 */
package com.sysafen.enhance.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Reads the advertising id from Google Play services' advertising id service, binding to it
 * directly. Blocks, so it must not run on the main thread; throws where the service is missing.
 */
public class AdvertisingIdClient {

    private static final String SERVICE_ACTION = "com.google.android.gms.ads.identifier.service.START";
    private static final String SERVICE_PACKAGE = "com.google.android.gms";
    private static final String SERVICE_INTERFACE = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    /**
     * Immutable holder of the id string read from the reply. Its constructor is package-private,
     * so callers outside the package get instances only from getAdvertisingIdInfo.
     */
    public static final class AdvertisingIdInfo {
        private final String advertisingId;

        AdvertisingIdInfo(String advertisingId) {
            this.advertisingId = advertisingId;
        }

        public String getId() {
            return advertisingId;
        }
    }

    public static AdvertisingIdInfo getAdvertisingIdInfo(Context context) throws Exception {
        // The wait below depends on onServiceConnected, which is delivered on the main thread.
        // Blocking that thread would stall until the timeout, so the call is refused up front.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Cannot be called from the main thread");
        }

        // With a capacity of one, offer drops a second binder if the service connects again,
        // rather than blocking the callback.
        final LinkedBlockingQueue<IBinder> binders = new LinkedBlockingQueue<IBinder>(1);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                if (service != null) binders.offer(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };

        Intent intent = new Intent(SERVICE_ACTION);
        intent.setPackage(SERVICE_PACKAGE);
        // When bindService returns false nothing was bound, so the throw sits outside the try and
        // no unbind is attempted.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            throw new IOException("Google Play services connection failed");
        }
        try {
            // A null here means no non-null binder arrived within ten seconds.
            IBinder binder = binders.poll(10, TimeUnit.SECONDS);
            if (binder == null) {
                throw new IOException("Google Play services did not answer");
            }
            return new AdvertisingIdInfo(readId(binder));
        } finally {
            context.unbindService(connection);
        }
    }

    /**
     * Writes only the interface token and makes a synchronous transact. readException rethrows any
     * exception the service wrote into the reply, and the first string of the reply is returned as
     * the id.
     */
    private static String readId(IBinder binder) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(SERVICE_INTERFACE);
            binder.transact(1, data, reply, 0);
            reply.readException();
            return reply.readString();
        } finally {
            // Both parcels come from the pool and are recycled even when transact or readException
            // throws.
            reply.recycle();
            data.recycle();
        }
    }
}
