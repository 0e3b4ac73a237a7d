package cz.cybenex.reader.android.online;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsApplication extends Application
{
    private Tracker mTracker;

    /**
     * Gets the default Tracker of this application, made the first time it is asked for.
     */
    public synchronized Tracker getDefaultTracker()
    {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_tracking_id));
        }

        return mTracker;
    }
}
