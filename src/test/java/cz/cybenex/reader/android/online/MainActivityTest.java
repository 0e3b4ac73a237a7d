package cz.cybenex.reader.android.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

public class MainActivityTest extends AppTest
{
    private static final String TS = "2026-12-01 10:00:00";

    private static long time(String ts) throws Exception
    {
        // Parses in the default time zone, the same way the stored modification times are set, so
        // millisecond comparisons hold.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(ts).getTime();
    }

    private void serveSample(String ts) throws Exception
    {
        // Each entry's folder plus file is also its path on the server, so sub/a.txt is fetched
        // from /sub/a.txt.
        serve("files.json", "[{\"file\":\"index.html\",\"folder\":\"/\",\"ts\":\"" + ts + "\"},"
                + "{\"file\":\"a.txt\",\"folder\":\"/sub/\",\"ts\":\"" + ts + "\"}]");
        serve("index.html", "<html>new\n</html>");
        serve("sub/a.txt", "new a");
    }

    private String shownPage()
    {
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(activity.mWebView).getLastLoadDataWithBaseURL();
        // The page is loaded as data with the storage directory as its base, trailing slash
        // included, so relative links resolve to the local copies.
        assertEquals("file://" + storage("").getPath() + "/", page.baseUrl);
        return page.data;
    }

    private int panel()
    {
        return activity.findViewById(R.id.loadingPanel).getVisibility();
    }

    @Test
    public void firstSyncDownloadsTheListedFilesAndShowsIndex() throws Exception
    {
        serveSample(TS);
        // Only create() runs first, so the panel can be checked before any sync has happened.
        controller = Robolectric.buildActivity(MainActivity.class).create();
        activity = controller.get();
        assertEquals(View.VISIBLE, panel());

        controller.start().resume().visible();
        Start.settle();

        assertEquals("new a", FileSystem.readToString(storage("sub/a.txt").getPath()));
        // Each downloaded file takes the listed ts as its modification time, which later syncs
        // compare against.
        assertEquals(time(TS), storage("sub/a.txt").lastModified());
        assertEquals("<html>new\n</html>", shownPage());
        assertEquals(View.GONE, panel());
    }

    @Test
    public void updateSyncSwapsInNewerFilesAndSkipsTheRest() throws Exception
    {
        serveSample("2026-12-02 10:00:00");
        // This replaces the files.json that serveSample wrote, adding b.txt and an entry whose
        // folder climbs out of storage.
        serve("files.json", "[{\"file\":\"b.txt\",\"folder\":\"/\",\"ts\":\"2026-12-02 10:00:00\"},"
                + "{\"file\":\"index.html\",\"folder\":\"/\",\"ts\":\"2026-12-02 10:00:00\"},"
                + "{\"file\":\"a.txt\",\"folder\":\"/sub/\",\"ts\":\"2026-12-02 10:00:00\"},"
                + "{\"file\":\"x.txt\",\"folder\":\"/../\",\"ts\":\"2026-12-02 10:00:00\"}]");
        // The local index is older than the listed time, so it must be replaced.
        write(storage("index.html"), "<html>old</html>").setLastModified(time(TS));
        // The local a.txt is newer than the listed time, so it must not even be requested.
        write(storage("sub/a.txt"), "kept a").setLastModified(time("2026-12-03 10:00:00"));
        write(storage("b.txt"), "old b").setLastModified(time(TS));
        // b.txt breaks off after its first bytes
        server.createContext("/b.txt", exchange -> {
            // Length 0 means a chunked body; throwing after the first bytes ends the exchange
            // without a final chunk, so the client sees a broken download. HttpServer gives the
            // longer context /b.txt precedence over /.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("new".getBytes());
            exchange.getResponseBody().flush();
            throw new IOException("connection lost");
        });

        start();

        assertEquals("<html>new\n</html>", shownPage());
        // The index was fetched into index.html.sync and moved into place, so no temporary file is
        // left behind.
        assertFalse(storage("index.html.sync").exists());
        assertEquals(time("2026-12-02 10:00:00"), storage("index.html").lastModified());
        assertEquals("kept a", FileSystem.readToString(storage("sub/a.txt").getPath()));
        // A download that fails partway leaves the old file in place.
        assertEquals("old b", FileSystem.readToString(storage("b.txt").getPath()));
        assertFalse(requests.contains("/sub/a.txt"));
        // The entry whose folder is /../ is never requested.
        assertTrue(requests.stream().noneMatch(path -> path.endsWith("x.txt")));
    }

    @Test
    public void firstRunWithoutTheListStillEndsLoading() throws Exception
    {
        // No files.json is served, so the list request gets a 404, yet loading must still end.
        start();
        assertEquals(View.GONE, panel());
    }

    @Test
    public void completeLocalCopyIsShownAtOnce() throws Exception
    {
        // A local list whose files all exist with matching times counts as a complete copy.
        write(storage("files.json"), "[{\"file\":\"index.html\",\"folder\":\"/\",\"ts\":\"" + TS + "\"}]");
        write(storage("index.html"), "<html>local</html>").setLastModified(time(TS));

        controller = Robolectric.buildActivity(MainActivity.class).create();
        activity = controller.get();
        // The panel is already hidden right after create(), before any network work.
        assertEquals(View.GONE, panel());
        // Idling the main looper briefly is enough for the local page to be shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("<html>local</html>", shownPage());
    }

    @Test
    public void ahojClearsFilesAndStorageBeforeTheSync() throws Exception
    {
        serveSample(TS);
        Context app = RuntimeEnvironment.getApplication();
        // With an "ahoj" file in the files directory, start-up removes that file and empties
        // storage before syncing.
        write(new File(app.getFilesDir(), "ahoj"), "");
        write(storage("stale.txt"), "stale");

        start();

        assertFalse(new File(app.getFilesDir(), "ahoj").exists());
        assertFalse(storage("stale.txt").exists());
        assertEquals("<html>new\n</html>", shownPage());
    }

    @Test
    public void lifecycleAndBackKeyReachThePage() throws Exception
    {
        start();
        controller.pause();
        // Pausing sends status 5 with data '1', resuming sends '0', and the back key sends status
        // 8 with empty data.
        assertEquals("javascript:nativeApp.callback(0,5,'1');", shadowOf(activity.mWebView).getLastLoadedUrl());
        controller.resume();
        assertEquals("javascript:nativeApp.callback(0,5,'0');", shadowOf(activity.mWebView).getLastLoadedUrl());
        activity.onBackPressed();
        assertEquals("javascript:nativeApp.callback(0,8,'');", shadowOf(activity.mWebView).getLastLoadedUrl());
    }

    @Test
    public void configurationChangeSendsTheLaidOutSize() throws Exception
    {
        start();
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(config);
        // The size is reported after layout, so the looper and background work must settle before
        // the URL is read.
        Start.settle();

        String url = shadowOf(activity.mWebView).getLastLoadedUrl();
        assertTrue(url, url.startsWith("javascript:nativeApp.callback(0,4,'"));
        // The data is JSON with the WebView's laid-out width and height.
        JSONObject size = new JSONObject(url.substring(url.indexOf('\'') + 1, url.lastIndexOf('\'')));
        assertEquals(activity.mWebView.getWidth(), size.getInt("width"));
        assertEquals(activity.mWebView.getHeight(), size.getInt("height"));
    }

    @Test
    public void connectivityChangeReachesThePage() throws Exception
    {
        start();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        // With no active network the page is told 'false', matching Utils.isOnline's null check.
        shadowOf(cm).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Start.settle();
        assertEquals("javascript:nativeApp.callback(0,2,'false');", shadowOf(activity.mWebView).getLastLoadedUrl());

        // A connected Wi-Fi network makes isOnline true.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Start.settle();
        assertEquals("javascript:nativeApp.callback(0,2,'true');", shadowOf(activity.mWebView).getLastLoadedUrl());
    }

    @Test
    public void pushRegistrationTokenIsStoredAndSent() throws Exception
    {
        start();
        // The service intent the activity started is run by hand, since Robolectric does not start
        // services by itself.
        Intent service = shadowOf(activity).getNextStartedService();
        Robolectric.buildService(GCMRegistrationIntentService.class, service).create().startCommand(0, 1);
        Start.settle();

        String token = activity.getPreferences(Context.MODE_PRIVATE).getString("gcm_token", null);
        assertTrue(token.length() > 0);
        // On success the token is saved under "gcm_token" in the activity's preferences and sent
        // with status 6.
        assertEquals("javascript:nativeApp.callback(0,6,'" + token + "');", shadowOf(activity.mWebView).getLastLoadedUrl());

        // An error broadcast only logs the message under MainActivity.TAG.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("RegistrationError"));
        Start.settle();
        assertTrue(ShadowLog.getLogsForTag(MainActivity.TAG).stream()
                .anyMatch(log -> log.msg.equals("GCM registration error!")));
    }
}
