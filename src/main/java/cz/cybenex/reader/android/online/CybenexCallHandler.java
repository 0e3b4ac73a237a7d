/*
 * Turns command strings from the web page into native operations and reports each outcome through
 * the listener as a CybenexCallResponse tagged with the page's callback id. handle splits the
 * string and dispatches to one method per operation; those methods share the activity, its
 * application context, the web view and the listener captured in the constructor. Key-value calls
 * answer before returning, while file listing, deletion, downloads and billing answer later from
 * AsyncTask, Download or IabHelper callbacks. File operations resolve paths under
 * FileSystem.getStoragePath and refuse any that canonicalize outside it via isInStorage. A
 * response whose status is never set keeps its default ERROR status.
 */
package cz.cybenex.reader.android.online;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.android.vending.billing.util.SkuDetails;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class which handles all calls from the web page.
 *
 */
@SuppressWarnings("unused")
public class CybenexCallHandler {

    private static final String TAG = "CybenexCallHandler";

    /**
     * Receives every finished response; for asynchronous operations it is invoked from a
     * completion callback, not before handle returns.
     */
    public interface onCallHandled {
        void onCallHandled(CybenexCallResponse r);
    }

    /**
     * Application context, used for the storage root, the database and the cache directory; the
     * activity field serves resources, intents, preferences and the billing helper.
     */
    protected Context context;
    protected MainActivity activity;
    protected WebView webView;
    protected onCallHandled listener;

    /**
     * Reads activity.mWebView once here, so the web view must already exist when the handler is
     * built, and a later replacement is not seen.
     */
    public CybenexCallHandler(MainActivity activity, onCallHandled listener) {
        this.webView = activity.mWebView;
        this.context = activity.getApplicationContext();
        this.activity = activity;
        this.listener = listener;
    }

    @SuppressLint("SimpleDateFormat")
    public void handle(String s) {

        Log.d(TAG, "Handler received call " + s);

        // parse command string

        String[] stringList = s.replace("cybenex:", "").split(";");
        // The command has the form "cybenex:<id>;<operation>;<args...>", e.g.
        // "cybenex:7;getItem;lang" becomes ["7","getItem","lang"]. Arguments cannot contain ';',
        // and split drops trailing empty pieces, so "cybenex:7;storeItem;k;" yields only three
        // elements and storeItem's stringList[3] throws. A non-numeric id throws
        // NumberFormatException before any response exists.
        final int callbackId = Integer.valueOf(stringList[0]);
        switch (stringList[1]) {
            case "getEnvironmentInfo":
                getEnvironmentInfo(callbackId);
                break;
            case "getItem":
                getItem(callbackId, stringList[2]);
                break;
            case "storeItem":
                storeItem(callbackId, stringList[2], stringList[3]);
                break;
            case "downloadFile":
                downloadFile(callbackId, stringList[2], stringList[3], stringList[4]);
                break;
            case "readFile":
                readFile(callbackId, stringList[2]);
                break;
            case "openFile":
                openFile(callbackId, stringList[2]);
                break;
            // Both listing command names route to the recursive listing, so they produce identical
            // output.
            case "getListOfFolder":
                getCompleteListOfFolder(callbackId, stringList[2]);
                break;
            case "getCompleteListOfFolder":
                getCompleteListOfFolder(callbackId, stringList[2]);
                break;
            case "deleteFile":
                deleteFile(callbackId, stringList[2]);
                break;
            case "deleteFolder":
                deleteFolder(callbackId, stringList[2]);
                break;
            case "share":
                share(callbackId, stringList[2], stringList[3], stringList[4]);
                break;
            case "setZoom":
                setZoom(callbackId);
                break;
            case "googleAnalytics":
                // The third element is the action number and the rest become the varargs, e.g.
                // "cybenex:3;googleAnalytics;1;cat;act;lbl" gives action 1 and more = [cat, act,
                // lbl].
                googleAnalytics(callbackId, Integer.valueOf(stringList[2]), Arrays.copyOfRange(stringList, 3, stringList.length));
                break;
            case "openBrowser":
                openBrowser(callbackId, stringList[2]);
                break;
            case "getListOfProductId":
                // Product ids arrive as one comma-separated argument, e.g. "a,b" becomes
                // ["a","b"].
                getListOfProductId(callbackId, stringList[2].split(","));
                break;
            case "buyProductId":
                buyProductId(callbackId, stringList[2]);
                break;
            case "restorePurchases":
                restorePurchases(callbackId);
                break;
            case "leaveApplication":
                leaveApplication(callbackId);
                break;
            default:
                // Status stays at the default ERROR and the data carries the error code as text
                // ("4").
                CybenexCallResponse r = new CybenexCallResponse(callbackId);
                r.setErrorCode(CybenexCallResponse.ERROR_UNKNOWN_OPERATION);
                listener.onCallHandled(r);

        }

    }

    @SuppressLint("SimpleDateFormat")
    @CybenexCall
    protected void getEnvironmentInfo(int callbackId) {

        Log.d(TAG, "getEnvironmentInfo(" + callbackId + ")");

        CybenexCallResponse response = new CybenexCallResponse(callbackId);

        JSONObject response_data = new JSONObject();

        try {

            response_data.put("OS", 2);
            // reader_id must be a numeric string resource; otherwise Integer.valueOf throws
            // NumberFormatException, which the JSONException handler below does not catch.
            response_data.put("readerID", Integer.valueOf(activity.getResources().getString(R.string.reader_id)));
            response_data.put("pass", Utils.getPass(activity.getResources().getString(R.string.magic)));
            response_data.put("network", Utils.isOnline(context));
            response_data.put("language", Utils.getLanguage());
            response_data.put("model", Build.MODEL);
            response_data.put("version", BuildConfig.VERSION_CODE);

            // list of supported commands
            JSONArray support_data = new JSONArray();
            // The list is built by reflection over methods of this class annotated @CybenexCall, so
            // it follows the annotations, not the dispatch switch. getDeclaredMethods gives no
            // fixed order.
            for (Method m : CybenexCallHandler.class.getDeclaredMethods()) {
                if (m.isAnnotationPresent(CybenexCall.class)) {
                    support_data.put(m.getName());
                }
            }
            response_data.put("support", support_data);

            // A view that has not been laid out yet reports 0 for both width and height.
            response_data.put("width", webView.getWidth());
            response_data.put("height", webView.getHeight());
            // Read from the activity's private preferences; it is an empty string until something
            // stores "gcm_token".
            response_data.put("deviceid", activity.getPreferences(Context.MODE_PRIVATE).getString("gcm_token", ""));

            response.setStatus(CybenexCallResponse.DONE);
            response.setData(response_data.toString());

        } catch (JSONException e) {
            e.printStackTrace();
            // Data stays unset, so the page receives the error status with no payload.
            response.setStatus(CybenexCallResponse.ERROR);
        }

        if (listener != null) {
            listener.onCallHandled(response);
        }

    }

    @CybenexCall
    protected void getItem(int id, String key) {
        Log.d(TAG, "getItem(" + id + ", " + key + ")");

        CybenexCallResponse r = new CybenexCallResponse(id);
        String value = Database.getInstance(context).getItemValue(key);
        r.setData(value);
        r.setStatus(CybenexCallResponse.DONE);
        if (listener != null)
            listener.onCallHandled(r);
    }

    @CybenexCall
    protected void storeItem(int id, String key, String value) {
        Log.d(TAG, "storeItem(" + id + ", " + key + ", " + value + ")");

        CybenexCallResponse r = new CybenexCallResponse(id);
        Database.getInstance(context).setItemValue(key, value);
        r.setStatus(CybenexCallResponse.DONE);
        if (listener != null)
            listener.onCallHandled(r);
    }

    @CybenexCall
    protected void downloadFile(final int id, String targetPath, String sourcePath,
            final String ts) {

        Log.d(TAG, "downloadFile(" + id + ", " + targetPath + ", " + sourcePath + ", , " + ts + ")");

        final CybenexCallResponse response = new CybenexCallResponse(id);

        // targetPath is joined to the storage root with "/", e.g. "books/a.pdf" gives
        // "<storage>/books/a.pdf", while "../x" canonicalizes outside the root and is rejected
        // below.
        final String filePath = FileSystem.getStoragePath(context) + "/" + targetPath;

        if (!isInStorage(filePath)) {
            response.setStatus(CybenexCallResponse.ERROR);
            listener.onCallHandled(response);
            return;
        }

        Download download = new Download(new Download.DownloadFinished() {
            public void onFinished(boolean success) {
                if (!success) {
                    // On failure the response keeps its default ERROR status.
                    listener.onCallHandled(response);
                    return;
                }

                response.setStatus(CybenexCallResponse.DONE);

                // set modified timestamp of downloaded file
                // ts must match "yyyy-MM-dd HH:mm:ss" and is read in the device's default time
                // zone.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try {
                    // A parse or filesystem failure is only printed, so the response still reports
                    // DONE even when the timestamp was not applied.
                    new File(filePath).setLastModified(sdf.parse(ts).getTime());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                listener.onCallHandled(response);
            }
        });
        download.add(sourcePath, filePath);
        // The thread-pool executor lets several downloads run in parallel instead of queuing
        // behind each other.
        download.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    @CybenexCall
    protected void readFile(final int id, String sourcePath) {

        Log.d(TAG, "readFile(" + id + ", " + sourcePath + ")");

        final CybenexCallResponse response = new CybenexCallResponse(id);

        File f;
        try {
            // createTempFile picks a unique name, so concurrent reads never share a temporary
            // file.
            f = File.createTempFile("cybenex", "tmp", context.getCacheDir());
        } catch (IOException e) {
            e.printStackTrace();
            response.setStatus(CybenexCallResponse.ERROR);
            listener.onCallHandled(response);
            return;
        }

        final String tmpPath = f.getPath();
        Download download = new Download(new Download.DownloadFinished() {
            public void onFinished(boolean success) {
                // On failure no data is set and the default ERROR status is reported.
                if (success) {
                    response.setStatus(CybenexCallResponse.DONE);
                    response.setData(FileSystem.readToString(tmpPath));
                }

                // delete temporary file
                new File(tmpPath).delete();

                // The temp file is removed in both outcomes before responding, so repeated reads
                // leave nothing in the cache.
                listener.onCallHandled(response);
            }
        });
        download.add(sourcePath, tmpPath);
        download.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    @CybenexCall
    protected void openFile(int id, String path) {

        Log.d(TAG, "openFile(" + id + ", " + path + ")");

        CybenexCallResponse response = new CybenexCallResponse(id);

        // Unlike downloadFile, the file is read synchronously on the calling thread.
        String absPath = FileSystem.getStoragePath(context) + "/" + path;
        if (!isInStorage(absPath)) {
            response.setStatus(CybenexCallResponse.ERROR);
            listener.onCallHandled(response);
            return;
        }
        String fileData = FileSystem.readToString(absPath);
        // A null result from readToString leaves the default ERROR status.
        if (fileData != null) {
            response.setStatus(CybenexCallResponse.DONE);
            response.setData(fileData);
        }
        listener.onCallHandled(response);

    }

    @SuppressLint("SimpleDateFormat")
    @CybenexCall
    protected void getListOfFolder(int id, String path) {
        CybenexCallResponse r = new CybenexCallResponse(id);

        // The path is appended without a separator, so it must begin with "/": "books" yields
        // "<storage>books" instead of a subfolder.
        String folder = FileSystem.getStoragePath(context) + path;

        if (!isInStorage(folder)) {
            r.setStatus(CybenexCallResponse.ERROR);
            listener.onCallHandled(r);
            return;
        }

        File d = new File(folder);

        JSONArray res = new JSONArray();
        try {
            for (File f : d.listFiles()) {

                JSONObject o = new JSONObject();
                // Each entry carries either a "folder" or a "file" key with the bare name, plus
                // "ts".
                if (f.isDirectory())
                    o.put("folder", f.getName());
                else
                    o.put("file", f.getName());

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // Formatted in the device's default time zone with the same pattern downloadFile
                // parses, so a listed ts can be passed back to set a timestamp.
                o.put("ts", sdf.format(f.lastModified()));

                res.put(o);
            }
            r.setStatus(CybenexCallResponse.DONE);
            r.setData(res.toString());
        } catch (JSONException e) {
            // A JSON failure leaves the default ERROR status, but the listener is still called.
            e.printStackTrace();
        }

        listener.onCallHandled(r);
    }

    /**
     * Lists complete (recursive list) of files in directory on file system.
     *
     * @param id     Callback data ID.
     * @param folder Folder to be listed.
     */
    @SuppressLint("SimpleDateFormat")
    @CybenexCall
    protected void getCompleteListOfFolder(final int id, final String folder) {

        Log.d(TAG, "getCompleteListOfFolder(" + id + ", " + folder + ")");

        final CybenexCallResponse r = new CybenexCallResponse(id);
        final JSONArray res = new JSONArray();

        // The walk runs on a background thread; onPostExecute hands the response to the listener
        // on the main thread. execute() uses AsyncTask's serial executor, so listings and folder
        // deletions queue behind each other.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {

                if (!isInStorage(FileSystem.getStoragePath(context) + File.separator + folder)) {
                    r.setStatus(CybenexCallResponse.ERROR);
                    return null;
                }

                List<File> files = new ArrayList<>();
                // The trailing "/" makes the root a directory path; the meaning of the boolean
                // flag is defined in FileSystem.
                FileSystem.getFilesList(files, FileSystem.getStoragePath(context) + File.separator + folder + "/", true);
                try {
                    for (File f : files) {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        JSONObject o = new JSONObject();
                        // Stripping the root and folder prefix leaves a path relative to the
                        // folder, e.g. storage "/s", folder "books" and file "/s/books/a/b.pdf"
                        // give "a/b.pdf".
                        o.put("file", f.getAbsolutePath().replace(
                                FileSystem.getStoragePath(context) + "/" + folder + "/", ""));
                        o.put("ts", sdf.format(f.lastModified()));
                        res.put(o);
                    }
                    r.setStatus(CybenexCallResponse.DONE);
                    r.setData(res.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                listener.onCallHandled(r);
            }
        }.execute();

    }

    /**
     * Deletes file on file system.
     *
     * @param id   Callback data ID.
     * @param path Path to be deleted.
     */
    @CybenexCall
    public void deleteFile(int id, String path) {

        CybenexCallResponse r = new CybenexCallResponse(id);

        File f = new File(FileSystem.getStoragePath(context) + File.separator + path);
        if (!isInStorage(f.getPath())) {
            r.setStatus(CybenexCallResponse.ERROR);
            listener.onCallHandled(r);
            return;
        }
        // The result of delete is ignored, so DONE is reported even when nothing was removed, for
        // example for a non-empty directory.
        f.delete();

        r.setStatus(CybenexCallResponse.DONE);
        listener.onCallHandled(r);

    }

    /**
     * Deletes all files and folders recursively.
     *
     * @param id   Callback data ID.
     * @param path Folder path.
     */
    @CybenexCall
    public void deleteFolder(final int id, final String path) {

        final CybenexCallResponse r = new CybenexCallResponse(id);

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // An empty path resolves to the storage root itself, which isInStorage accepts, so
                // the whole root is handed to deleteRecursive.
                String fullPath = FileSystem.getStoragePath(context) + File.separator + path;
                if (!isInStorage(fullPath)) {
                    r.setStatus(CybenexCallResponse.ERROR);
                    return null;
                }
                FileSystem.deleteRecursive(fullPath);
                r.setStatus(CybenexCallResponse.DONE);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                listener.onCallHandled(r);
            }
        }.execute();
    }

    /**
     * Share content on social networks using intent
     *
     * @param id
     * @param picUrl
     * @param text
     * @param title
     */
    @CybenexCall
    public void share(int id, String picUrl, String text, String title) {

        CybenexCallResponse r = new CybenexCallResponse(id);
        // Status is set up front, so the page gets DONE even if decoding fails and no chooser is
        // shown.
        r.setStatus(CybenexCallResponse.DONE);

        try {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            // Arguments come percent-encoded so they can contain ';', e.g. "Hello%20world%3B"
            // decodes to "Hello world;"; URLDecoder also turns '+' into a space.
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, URLDecoder.decode(title, "UTF-8"));
            sharingIntent.putExtra(Intent.EXTRA_TEXT, URLDecoder.decode(text, "UTF-8"));
            // The response is sent as soon as the chooser is started, not after the user picks a
            // target.
            activity.startActivity(Intent.createChooser(sharingIntent, "Share!"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        listener.onCallHandled(r);
    }

    /**
     * Sets default zoom factor.
     *
     * @param id
     */
    @CybenexCall
    public void setZoom(int id) {

        final CybenexCallResponse r = new CybenexCallResponse(id);
        r.setStatus(CybenexCallResponse.DONE);

        // Posted so zooming runs on the web view's UI thread; zoomOut returns false once minimum
        // zoom is reached, which ends the loop.
        webView.post(new Runnable() {
            @Override
            public void run() {
                while (webView.zoomOut()) ;
            }
        });

        // Reports DONE before the posted zoom has run.
        listener.onCallHandled(r);

    }

    /**
     * Google Analytics caller.
     *
     * @param id
     * @param action 0/1/2
     * @param more   Variable number of additional arguments. These arguments are used for
     *               screen (0), event (1), timing (2) actions.
     */
    @CybenexCall
    public void googleAnalytics(int id, int action, String... more) {

        CybenexCallResponse r = new CybenexCallResponse(id);
        r.setStatus(CybenexCallResponse.DONE);

        // Requires the application object to be an AnalyticsApplication; otherwise the cast
        // throws.
        Tracker tracker = ((AnalyticsApplication) activity.getApplication()).getDefaultTracker();

        // Action 0 needs one extra argument, 1 needs three and 2 needs four with a numeric value;
        // any other action sends nothing but still reports DONE.
        switch (action) {
            case 0:
                Log.d(TAG, "GA sending screen name = " + more[0]);

                tracker.setScreenName(more[0]);
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
                break;

            case 1:
                Log.d(TAG, "GA sending event category=" + more[0] + ", action=" + more[1] + ", label=" + more[2]);
                tracker.send(new HitBuilders.EventBuilder()
                                .setCategory(more[0])
                                .setAction(more[1])
                                .setLabel(more[2])
                                .build()
                );
                break;

            case 2:
                Log.d(TAG, "GA sending timed event (not implemented yet).");
                tracker.send(new HitBuilders.TimingBuilder()
                                .setCategory(more[0])
                                .setValue(Long.valueOf(more[1]))
                                .setVariable(more[2])
                                .setLabel(more[3])
                                .build()
                );
                break;
        }

        listener.onCallHandled(r);
    }

    /**
     * Opens the URL in native browser.
     *
     * @param id
     * @param url URL to be opened in browser.
     */
    @CybenexCall
    public void openBrowser(int id, String url) {

        CybenexCallResponse r = new CybenexCallResponse(id);
        r.setStatus(CybenexCallResponse.DONE);

        Log.d(TAG, "openBrowser(" + id + ", '" + url + "')");
        // DONE is reported once startActivity returns, regardless of whether the page loads.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

        listener.onCallHandled(r);

    }

    /**
     * Get list of available products.
     *
     * @param id        Callback data ID.
     * @param productId Product ID.
     */
    @CybenexCall
    public void getListOfProductId(int id, final String... productId) {

        final CybenexCallResponse r = new CybenexCallResponse(id);

        List<String> skus = new ArrayList<>();
        for (String sku : productId) {
            skus.add(sku);
        }

        // Preset so a failed query, a null inventory or a JSON error all report ERROR.
        r.setStatus(CybenexCallResponse.ERROR);

        // Passing true asks the helper to fetch product details for the listed SKUs, not only
        // owned purchases.
        activity.mIabHelper.queryInventoryAsync(true, skus, new IabHelper.QueryInventoryFinishedListener() {

            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inv) {

                if (!result.isFailure() && inv != null) {

                    try {

                        JSONArray response = new JSONArray();

                        // Ids without details are omitted, so ["a","b"] with only "a" known yields
                        // [{"productId":"a","price":...}], where price is the store's formatted
                        // price string.
                        for (String productId : productId) {
                            SkuDetails skuDetails = inv.getSkuDetails(productId);
                            if (skuDetails != null) {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("productId", productId);
                                jsonObject.put("price", skuDetails.getPrice());
                                response.put(jsonObject);
                            }
                        }

                        r.setData(response.toString());
                        r.setStatus(CybenexCallResponse.DONE);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                listener.onCallHandled(r);
            }
        });
    }

    @CybenexCall
    public void buyProductId(int id, final String sku) {

        Log.d(TAG, "buyProductId, sku: " + sku);

        final CybenexCallResponse r = new CybenexCallResponse(id);

        // 10001 is the request code; the purchase listener only fires once the activity passes the
        // matching activity result to mIabHelper.
        activity.mIabHelper.launchPurchaseFlow(activity,
                sku, 10001, new IabHelper.OnIabPurchaseFinishedListener() {

                    @Override
                    public void onIabPurchaseFinished(IabResult result, Purchase info) {

                        Log.d(TAG, "onIabPurchaseFinishedListener(), result: " + result.getMessage());

                        // Only the status goes back to the page; purchase details are not
                        // included.
                        r.setStatus(CybenexCallResponse.ERROR);
                        if (result.isSuccess()) {
                            Log.d(TAG, "onIabPurchaseFinishedListener(), isSuccess()");
                            r.setStatus(CybenexCallResponse.DONE);
                        }

                        listener.onCallHandled(r);
                    }
                });
    }

    @CybenexCall
    public void restorePurchases(final int id) {

        final CybenexCallResponse r = new CybenexCallResponse(id);

        r.setStatus(CybenexCallResponse.ERROR);

        activity.mIabHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {

            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inv) {

                if (result.isSuccess() && inv != null) {

                    try {

                        JSONArray jp = new JSONArray();

                        List<String> ownedSkus = inv.getAllOwnedSkus();
                        for (String sku : ownedSkus) {
                            JSONObject o = new JSONObject();
                            o.put("productId", sku);
                            // Android's JSONObject.put with a null value removes the key, so each
                            // entry ends up holding only "productId".
                            o.put("date", null);

                            jp.put(o);
                        }

                        r.setStatus(CybenexCallResponse.DONE);
                        r.setData(jp.toString());

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                listener.onCallHandled(r);
            }
        });
    }

    /**
     * Forces to finish the application.
     *
     * @param id Callback data ID.
     */
    @CybenexCall
    public void leaveApplication(int id) {
        // Finishes the activity without sending a response, so the page's callback for this id is
        // never invoked.
        activity.finish();
    }

    /**
     * Compares canonical paths so "..", "." and symbolic links cannot escape the root; with root
     * "/s", "/s/../x" becomes "/x" and is rejected. Testing against root plus separator also
     * rejects a sibling such as "/s2/a", which a bare prefix check would accept. Any IOException
     * counts as outside.
     */
    private boolean isInStorage(String fullPath) {
        try {
            String base = new File(FileSystem.getStoragePath(context)).getCanonicalPath();
            String target = new File(fullPath).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

}
