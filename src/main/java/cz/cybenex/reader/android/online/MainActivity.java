/*
 * Hosts a single WebView that shows locally stored web content and links it to native features. On
 * create it configures the WebView, exposes the call bridge as "android", and sets up in-app
 * billing and push registration. It then syncs content: it downloads files.json, shows the local
 * index.html at once if every listed file is present, and otherwise waits for the changed files.
 * Lifecycle changes, back presses, connectivity changes, layout resizes and push tokens are
 * reported to the page by loading the string form of a response object into the WebView. Files
 * that already exist are updated by downloading them under a .sync suffix and swapping them in
 * before the page loads.
 */
package cz.cybenex.reader.android.online;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity
{
    public static final String TAG = "MainActivity";

    public WebView mWebView;

    /**
     * Ensures the layout listener is added only once; after that, the listener fires on every
     * layout pass, not just on configuration changes.
     */
    private boolean resizeGlobalLayoutListenerAdded = false;

    protected IabHelper mIabHelper;

    protected CybenexCallHandler handler;

    /**
     * Registered in onResume and unregistered in onPause, so connectivity changes reach the page
     * only while the activity is in the foreground; the payload is Utils.isOnline's result as a
     * string.
     */
    private BroadcastReceiver mNetworkChangeListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mWebView != null) {
                CybenexCallResponse response = new CybenexCallResponse(0);
                response.setData(String.valueOf(Utils.isOnline(context)));
                response.setStatus(CybenexCallResponse.NETWORK);

                Log.d(TAG, "Connectivity change");
                Log.d(TAG, "Loading url " + response.toString());

                mWebView.loadUrl(response.toString());
            }
        }
    };

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.d(TAG, "onCreate()");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Log.d(TAG, "savedInstanceState " + ((savedInstanceState == null) ? "null" : " NOT NULL "));

        mWebView = this.findViewById(R.id.webView);
        mWebView.setWebChromeClient(new WebChromeClient());

        // disable scaling
        mWebView.setInitialScale(100);
        mWebView.getSettings().setTextZoom(100);

        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setDisplayZoomControls(false);

        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings().setAppCacheEnabled(false);

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);

        mWebView.getSettings().setAllowContentAccess(true);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setDatabaseEnabled(true);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setUseWideViewPort(true);

        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        mWebView.setScrollbarFadingEnabled(true);
        mWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);

        // A plain WebViewClient keeps navigation inside this WebView instead of handing links to a
        // browser.
        mWebView.setWebViewClient(new WebViewClient());

        // Each result is posted to the UI thread before loading, because WebView methods must run
        // there whichever thread reports the result.
        handler = new CybenexCallHandler(this, new CybenexCallHandler.onCallHandled() {
            @Override
            public void onCallHandled(final CybenexCallResponse result) {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "onCallHandled(), result id " + result.getId());
                        Log.d(TAG, "Loading " + result.toString());
                        mWebView.loadUrl(result.toString());
                    }
                });
            }
        });
        // Exposed to page script as the global object android, so the page calls
        // android.call(args).
        mWebView.addJavascriptInterface(new AndroidInterface(handler), "android");

        String iabkey = getResources().getString(R.string.iabkey);

        // Billing is set up only when the iabkey resource is non-empty; otherwise mIabHelper stays
        // null, which onActivityResult and onDestroy check for.
        if (!iabkey.equals("")) {
            mIabHelper = new IabHelper(this, iabkey);
            mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    if (!result.isSuccess()) {
                        Log.d(TAG, "In App billing setup failed: " + result);
                    } else {
                        Log.d(TAG, "In app Billing setup done.");
                    }
                }
            });
        }

        registerGCM();

        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // The panel stays visible until onFilesReady hides it, and onFilesJsonReady uses its
        // visibility to tell whether the page has already been shown.
        showLoadingPanel();

        // When the marker file ahoj exists in the internal files directory, the internal and
        // external storage directories are emptied on a background thread, which also deletes the
        // marker itself. Only after that does the sync start, so the new download does not overlap
        // the deletion.
        if (new File(getFilesDir().getPath() + "/ahoj").exists()) {
            Log.d(TAG, "Starting upgrade process...");

            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... data) {
                    try {
                        FileUtils.cleanDirectory(MainActivity.this.getFilesDir());
                        FileUtils.cleanDirectory(new File(FileSystem.getStoragePath(MainActivity.this)));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void nothing) {
                    doSync();
                }
            }.execute();
        } else {
            doSync();
        }
    }

    @Override
    protected void onPause()
    {
        Log.d(TAG, "onPause()");

        if (mWebView != null) {
            CybenexCallResponse response = new CybenexCallResponse(0);
            response.setStatus(CybenexCallResponse.APPSTATUS);
            response.setData(String.valueOf(CybenexCallResponse.APPSTATUS_MOVEDTOBACKGROUND));
            mWebView.loadUrl(response.toString());
        }

        // Pairs with the registrations in onResume; unregistering a receiver that is not
        // registered throws, so the two must stay matched.
        unregisterReceiver(mNetworkChangeListener);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);

        super.onPause();
    }

    @Override
    protected void onResume()
    {
        Log.d(TAG, "onResume()");

        if (mWebView != null) {
            CybenexCallResponse response = new CybenexCallResponse(0);
            response.setStatus(CybenexCallResponse.APPSTATUS);
            response.setData(String.valueOf(CybenexCallResponse.APPSTATUS_MOVEDTOFOREGROUND));
            mWebView.loadUrl(response.toString());
        }

        registerReceiver(mNetworkChangeListener,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // One receiver instance is registered for both local actions and tells them apart by
        // action in onReceive.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("RegistrationSuccess"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("RegistrationError"));

        super.onResume();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (mIabHelper != null) {
            mIabHelper.dispose();
            mIabHelper = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // On the first configuration change a layout listener is added. From then on it sends the
        // WebView size as JSON, for example {"width":1080,"height":1920}, to the page on every
        // layout pass.
        if (!resizeGlobalLayoutListenerAdded)
        {
            resizeGlobalLayoutListenerAdded = true;

            mWebView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    CybenexCallResponse response = new CybenexCallResponse(0);
                    response.setStatus(CybenexCallResponse.RESIZE);

                    JSONObject json = new JSONObject();

                    try {
                        json.put("width", mWebView.getWidth());
                        json.put("height", mWebView.getHeight());
                        response.setData(json.toString());
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }

                    if (mWebView != null) {
                        Log.d(TAG, "Orientation change");
                        Log.d(TAG, "Loading url " + response.toString());
                        mWebView.loadUrl(response.toString());
                    }
                }
            });

        }

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed()");

        if (mWebView != null) {
            // super is not called, so back never closes the activity by itself; the page receives
            // GOBACK and decides what happens.
            CybenexCallResponse response = new CybenexCallResponse(0);
            response.setStatus(CybenexCallResponse.GOBACK);
            mWebView.loadUrl(response.toString());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // The billing helper consumes purchase results it recognises; anything else, or any result
        // when billing is off, goes to the default handling.
        if (mIabHelper == null || !mIabHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    private void registerGCM() {
        // The registration service is started only when Play Services report SUCCESS; a
        // recoverable error shows a system notification, and other errors are only logged.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());

        if (resultCode != ConnectionResult.SUCCESS) {
            //check type of error
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode))
            {
                Log.d(TAG, "Google Play Service is not installed or enabled on this device!");

                //show notification
                GooglePlayServicesUtil.showErrorNotification(resultCode, getApplicationContext());
            } else {
                Log.d(TAG, "This device does not support Google Play Service.");
            }
        } else {
            startService(new Intent(this, GCMRegistrationIntentService.class));
        }
    }

    /**
     * Returns true only if files.json exists, parses as a JSON array, and the folder/file path of
     * every entry exists under the storage directory. An empty array therefore passes, while any
     * missing file or thrown exception fails.
     */
    private boolean checkSanity() {
        Log.d(TAG, "Starting sanity check");

        String base = FileSystem.getStoragePath(this);

        if (!(new File(base +"/files.json").exists())) {
            Log.d(TAG, "Sanity check failed - /files.json does not exist.");
        } else {
            String content = FileSystem.readToString(base + "/files.json");

            try {
                JSONArray reader = new JSONArray(content);
                for (int i = 0; i < reader.length(); i++)
                {
                    JSONObject obj = reader.getJSONObject(i);
                    String file = obj.getString("file");
                    String folder = obj.getString("folder");

                    if (!(new File(base + "/" + folder + "/" + file).exists())) {
                        Log.d(TAG, "Sanity check failed - /" + folder + "/" + file + " does not exist.");
                        return false;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.d(TAG, "Sanity check failed - exception was thrown.");
                return false;
            }

            Log.d(TAG, "Sanity check succeeded.");

            return true;
        }

        return false;
    }

    /**
     * For each files.json entry that has a .sync copy, deletes the current file and renames the
     * copy into its place, so files that were fetched under the .sync name replace the old ones
     * before the page loads. Entries that resolve outside the storage directory are skipped, and
     * an exception stops processing of the remaining entries.
     */
    private void syncCleanup() {
        Log.d(TAG, "Starting sync cleanup");

        String base = FileSystem.getStoragePath(this);

        if (!(new File(base +"/files.json").exists())) {
            Log.d(TAG, "Sync cleanup failed - /files.json does not exist.");
        }

        String content = FileSystem.readToString(base + "/files.json");

        try {
            JSONArray reader = new JSONArray(content);
            for (int i = 0; i < reader.length(); i++)
            {
                JSONObject obj = reader.getJSONObject(i);
                String file = obj.getString("file");
                String folder = obj.getString("folder");

                File realFile = new File(base + "/" + folder + "/" + file);
                File syncFile = new File(base + "/" + folder + "/" + file + ".sync");

                if (!isInsideBase(base, realFile) || !isInsideBase(base, syncFile)) {
                    Log.d(TAG, "Sync cleanup - skipping entry outside storage: /" + folder + "/" + file);
                    continue;
                }

                if(syncFile.exists()) {
                    Log.d(TAG, "Sync cleanup - found sync file: /" + folder + "/" + file + " - renaming.");
                    realFile.delete();
                    syncFile.renameTo(realFile);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d(TAG, "Sync cleanup failed - exception was thrown.");
        }

        Log.d(TAG, "Sync cleanup succeeded.");
    }

    /**
     * Starts the files.json download and checks the local copy without waiting for it. If every
     * listed file is present, the page is shown at once from the existing files; otherwise the
     * loading panel stays up. onFilesJsonReady runs when the download ends, whether it succeeded
     * or not.
     */
    private void doSync()
    {
        Download download = new Download(new Download.DownloadFinished() {
            @Override
            public void onFinished(boolean success) {
                onFilesJsonReady();
            }
        });

        download.add(getResources().getString(R.string.base_url) + "/files.json",
                      FileSystem.getStoragePath(this) + "/files.json");
        download.execute();

        if (checkSanity())
        {
            Log.d(TAG, "Environment is sane, will populate webview.");
            onFilesReady();
        }
        else
        {
            Log.d(TAG, "Environment NOT sane, webview waiting for sync to complete.");
        }
    }

    /**
     * Compares each entry's ts with the local file's modification time and queues a download when
     * the file is missing or older. A missing file is fetched straight to its final path; an
     * existing one goes to path.sync, so the old copy stays usable until syncCleanup swaps it in.
     * Downloads stamp files with ts, so the next comparison sees them as current. If nothing
     * changed, the page is shown only when the loading panel is still visible.
     */
    private void onFilesJsonReady()
    {
        Log.d(TAG, "onFilesJsonReady()");

        String base = FileSystem.getStoragePath(this);
        String content = FileSystem.readToString(base + "/files.json");
        boolean haveChanges = false;

        Download download = new Download(new Download.DownloadFinished() {
            @Override
            public void onFinished(boolean success) {
                onFilesReady();
            }
        });

        try {
            JSONArray reader = new JSONArray(content);
            for (int i = 0; i < reader.length(); i++) {
                JSONObject obj = reader.getJSONObject(i);
                String file = obj.getString("file");
                String folder = obj.getString("folder");
                String ts = obj.getString("ts");

                File targetFile = new File(base + "/" + folder + "/" + file);

                if (!isInsideBase(base, targetFile) || !isInsideBase(base, new File(targetFile.getPath() + ".sync"))) {
                    Log.d(TAG, "Skipping " + folder + file + " - path outside storage.");
                    continue;
                }

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // A file last modified one second before its ts is fetched again; one modified at
                // or after ts is kept.
                if (!targetFile.exists() || targetFile.lastModified() < sdf.parse(ts).getTime()) {
                    if (targetFile.exists()) {
                        // The URL is base_url followed directly by folder and file with no
                        // separator added, while the local path joins them with slashes, so folder
                        // values must carry their own separators for the URL.
                        download.add(getResources().getString(R.string.base_url) + folder + file,
                            FileSystem.getStoragePath(this) + "/" + folder + "/" + file + ".sync", ts);
                    } else {
                        download.add(getResources().getString(R.string.base_url) + folder + file,
                            FileSystem.getStoragePath(this) + "/" + folder + "/" + file, ts);
                    }

                    Log.d(TAG, "Added " + folder + file + " to download queue.");
                    haveChanges = true;
                } else {
                    Log.d(TAG, "File " + folder + file + " exists and is up to date, skipping.");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (haveChanges)
            download.execute();
        else if (findViewById(R.id.loadingPanel).getVisibility() == View.VISIBLE)
            onFilesReady();
    }

    private void onFilesReady() {
        Log.d(TAG, "onFilesReady()");

        mWebView.loadUrl("about:blank");

        syncCleanup();
        hideLoadingPanel();
        new Handler().postDelayed(new Runnable() {
            public void run() {
                mWebView.loadDataWithBaseURL("file://" + FileSystem.getStoragePath(MainActivity.this) + "/",
                        FileSystem.readToString(FileSystem.getStoragePath(MainActivity.this) + "/index.html"),
                        "text/html", "UTF-8", null);
            }
        }, 100);
    }

    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved first. The appended
     * separator keeps a sibling such as base2/x from counting as inside base, and base itself is
     * not inside. Any I/O error counts as outside.
     */
    private static boolean isInsideBase(String base, File target) {
        try {
            String basePath = new File(base).getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            return targetPath.startsWith(basePath + File.separator);
        } catch (IOException ex) {
            return false;
        }
    }

    private void showLoadingPanel() {
        findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
    }

    private void hideLoadingPanel() {
        findViewById(R.id.loadingPanel).setVisibility(View.GONE);
    }

    private BroadcastReceiver mRegistrationBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The token is stored in the activity's private preferences under gcm_token and, when
            // the WebView exists, sent to the page as DEVICEIDREGISTERED.
            if (intent.getAction().equals("RegistrationSuccess")) {

                String token = intent.getStringExtra("token");

                Log.d(TAG, "GCM Received token: " + token);

                getPreferences(Context.MODE_PRIVATE).edit().putString("gcm_token", token).commit();

                if (mWebView != null) {
                    CybenexCallResponse response = new CybenexCallResponse(0);
                    response.setData(token);
                    response.setStatus(CybenexCallResponse.DEVICEIDREGISTERED);
                    mWebView.loadUrl(response.toString());
                }
            } else if (intent.getAction().equals("RegistrationError")) {
                Log.d(TAG, "GCM registration error!");
            } else {
                Log.d(TAG, "GCM Error occurred");
            }
        }
    };
}
