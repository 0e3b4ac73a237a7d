/*
 * Fetches a push-messaging registration token on the IntentService worker thread and reports the
 * outcome as a local broadcast to in-process receivers. On success it sends "RegistrationSuccess"
 * with the token as the "token" extra; if any exception is thrown it sends "RegistrationError".
 */
package cz.cybenex.reader.android.online;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

public class GCMRegistrationIntentService extends IntentService
{
    public static final String TAG = "GCMRegistrationService";

    public GCMRegistrationIntentService()
    {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        Intent registrationComplete;

        try {
            String token = InstanceID.getInstance(this).getToken(getString(R.string.gcm_sender_id),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE);

            Log.d(TAG, "GCM Registration Token: " + token);

            registrationComplete = new Intent("RegistrationSuccess");
            registrationComplete.putExtra("token", token);
        } catch (Exception ex) {
            Log.d(TAG, "Registration error");
            registrationComplete = new Intent("RegistrationError");
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }
}
