/*
 * Stand-in for the GCM client's InstanceID: no push service is asked. This app instance gets an id
 * of its own, made once and kept in its preferences, and a token for a sender is made from it.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
    private final SharedPreferences mPrefs;

    private InstanceID(Context context) {
        mPrefs = context.getSharedPreferences("InstanceID", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    public String getToken(String authorizedEntity, String scope) throws IOException {
        String id = mPrefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            mPrefs.edit().putString("id", id).commit();
        }
        return id + ":" + scope + ":" + authorizedEntity;
    }
}
