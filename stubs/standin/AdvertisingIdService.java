/*
 * Stand-in for Google Play services' advertising id service (bound with the action
 * com.google.android.gms.ads.identifier.service.START): answers this device's advertising id,
 * made once and kept in the stand-in's preferences. The host (Robolectric) binds it.
 */
package standin;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.UUID;

public class AdvertisingIdService extends Binder {

    static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    static final int GET_ID = 1;

    final Context context;

    public AdvertisingIdService(Context context) {
        this.context = context.getApplicationContext();
    }

    public String getId() {
        SharedPreferences prefs = context.getSharedPreferences("standin.gms.adid", Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("id", id).commit();
        }
        return id;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Only GET_ID is answered; other codes, such as the limit-ad-tracking query, go to Binder,
        // which returns false.
        if (code != GET_ID) return super.onTransact(code, data, reply, flags);
        data.enforceInterface(DESCRIPTOR);
        reply.writeNoException();
        reply.writeString(getId());
        return true;
    }
}
