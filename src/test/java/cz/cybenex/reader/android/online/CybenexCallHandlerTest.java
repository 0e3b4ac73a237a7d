/*
 * Drives each page call through the "android" interface as a command of the form
 * cybenex:id;name;args and checks the javascript: callback URL the WebView gets back. That URL
 * carries the same id, a status (0 on success, 1 on failure) and the escaped data. Each test
 * starts the app with an empty served files.json, so the start-up sync has nothing to fetch. Some
 * tests replace collaborators (the zoom shadow, the billing helper) to see how a call uses them.
 */
package cz.cybenex.reader.android.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;

import java.io.File;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

@Config(shadows = CybenexCallHandlerTest.ZoomingWebView.class)
public class CybenexCallHandlerTest extends AppTest
{
    /** A WebView that can zoom out three steps. */
    @Implements(WebView.class)
    public static class ZoomingWebView extends ShadowWebView
    {
        /**
         * zoomOut succeeds while the counter is above zero. Three calls return true (3→2, 2→1,
         * 1→0); the fourth returns false but still decrements, so a caller that zooms until
         * refused leaves -1.
         */
        int zoomSteps = 3;

        @Implementation
        protected boolean zoomOut()
        {
            return zoomSteps-- > 0;
        }
    }

    private static String reply(int id, int status, String data)
    {
        // Expected callback URL: the data sits inside single quotes, so it must already be escaped
        // as Utils.escapeData does.
        return "javascript:nativeApp.callback(" + id + "," + status + ",'" + data + "');";
    }

    private static String data(String reply)
    {
        // Takes the text between the first and last quote and halves doubled backslashes, so
        // escaped JSON parses again; other escapes such as \' are left as they are.
        return reply.substring(reply.indexOf('\'') + 1, reply.lastIndexOf('\'')).replace("\\\\", "\\");
    }

    @Before
    public void startApp() throws Exception
    {
        // An empty list gives the start-up sync no files, so calls are answered without downloads
        // getting in the way.
        serve("files.json", "[]");
        start();
    }

    @Test
    public void environmentInfo() throws Exception
    {
        // The registration service is run first so a token is stored in the activity's
        // preferences; otherwise deviceid would have nothing to match.
        Intent service = shadowOf(activity).getNextStartedService();
        Robolectric.buildService(GCMRegistrationIntentService.class, service).create().startCommand(0, 1);
        Start.settle();

        String reply = call("cybenex:1;getEnvironmentInfo");
        assertTrue(reply, reply.startsWith("javascript:nativeApp.callback(1,0,'"));
        JSONObject info = new JSONObject(data(reply));
        assertEquals(2, info.getInt("OS"));
        assertEquals(Integer.parseInt(activity.getString(R.string.reader_id)), info.getInt("readerID"));
        assertEquals(Utils.getPass(activity.getString(R.string.magic)), info.getString("pass"));
        assertEquals(110, info.getInt("version"));
        assertTrue(info.getBoolean("network"));
        assertEquals("en", info.getString("language"));
        assertEquals(activity.getPreferences(Context.MODE_PRIVATE).getString("gcm_token", null), info.getString("deviceid"));
        assertEquals(activity.mWebView.getWidth(), info.getInt("width"));
        // support must name every @CybenexCall method of CybenexCallHandler and nothing more: each
        // name is found, and the counts are equal.
        JSONArray support = info.getJSONArray("support");
        int calls = 0;
        for (Method m : CybenexCallHandler.class.getDeclaredMethods()) {
            if (m.isAnnotationPresent(CybenexCall.class)) {
                calls++;
                assertTrue(m.getName(), support.toString().contains("\"" + m.getName() + "\""));
            }
        }
        assertEquals(calls, support.length());
    }

    @Test
    public void storedItemIsReadBackAlsoAfterRestart() throws Exception
    {
        // Storing the same key twice keeps only the second value, and an unknown key answers with
        // empty data rather than an error.
        assertEquals(reply(1, 0, ""), call("cybenex:1;storeItem;k;v1"));
        assertEquals(reply(2, 0, ""), call("cybenex:2;storeItem;k;v2"));
        assertEquals(reply(3, 0, "v2"), call("cybenex:3;getItem;k"));
        assertEquals(reply(4, 0, ""), call("cybenex:4;getItem;unknown"));

        // start() clears the Database singleton, so the value read after the restart comes from
        // the SQLite file, not from memory.
        controller.pause().stop().destroy();
        start();
        assertEquals(reply(5, 0, "v2"), call("cybenex:5;getItem;k"));
    }

    @Test
    public void replyDataArrivesUnchanged() throws Exception
    {
        call("cybenex:1;storeItem;k;it's 100% \"a\\b\"\r\nnext");
        // The stored text comes back with the quote as \', % as %25, the backslash doubled and
        // CR/LF as \r and \n. That is exactly escapeData's output, which the URL and JavaScript
        // layers turn back into the original text.
        assertEquals(reply(2, 0, "it\\'s 100%25 \"a\\\\b\"\\r\\nnext"), call("cybenex:2;getItem;k"));
    }

    @Test
    public void passIsTheMd5OfMagic()
    {
        // The known MD5 of "hello" as 32 lowercase hex digits.
        assertEquals("5d41402abc4b2a76b9719d911017c592", Utils.getPass("hello"));
    }

    @Test
    public void downloadFileSavesTheUrlWithItsTimestamp() throws Exception
    {
        serve("remote.txt", "remote text");
        assertEquals(reply(1, 0, ""),
                call("cybenex:1;downloadFile;dir/saved.txt;http://localhost:8080/remote.txt;2020-01-02 03:04:05"));
        assertEquals("remote text", FileSystem.readToString(storage("dir/saved.txt").getPath()));
        // Parsed in the default time zone with the same pattern as the call's argument, so the
        // comparison is exact to the millisecond.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2020-01-02 03:04:05").getTime(),
                storage("dir/saved.txt").lastModified());

        assertEquals(reply(2, 1, ""),
                call("cybenex:2;downloadFile;dir/none.txt;http://localhost:8080/none.txt;2020-01-02 03:04:05"));
        assertFalse(storage("dir/none.txt").exists());
    }

    @Test
    public void readFileGivesTheTextAtTheUrl() throws Exception
    {
        serve("remote.txt", "remote text");
        assertEquals(reply(1, 0, "remote text"), call("cybenex:1;readFile;http://localhost:8080/remote.txt"));
        // A missing remote file answers status 1 with empty data.
        assertEquals(reply(2, 1, ""), call("cybenex:2;readFile;http://localhost:8080/none.txt"));
    }

    @Test
    public void openFileGivesTheFileOrError() throws Exception
    {
        write(storage("a/b.txt"), "local text");
        // openFile paths are relative to the storage directory that storage() resolves.
        assertEquals(reply(1, 0, "local text"), call("cybenex:1;openFile;a/b.txt"));
        assertEquals(reply(2, 1, ""), call("cybenex:2;openFile;a/missing.txt"));
    }

    @Test
    public void bothListingsAreRecursive() throws Exception
    {
        write(storage("mags/a.txt"), "a").setLastModified(
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2020-01-02 03:04:05").getTime());
        write(storage("mags/sub/b.txt"), "b");
        for (String name : new String[]{"getListOfFolder", "getCompleteListOfFolder"}) {
            // Each entry has "file", relative to the listed folder with "/" separators, and "ts"
            // in the same pattern as downloadFile's timestamp.
            JSONArray list = new JSONArray(data(call("cybenex:1;" + name + ";mags")));
            List<String> files = new ArrayList<>();
            for (int i = 0; i < list.length(); i++) {
                files.add(list.getJSONObject(i).getString("file"));
                if (list.getJSONObject(i).getString("file").equals("a.txt")) {
                    assertEquals("2020-01-02 03:04:05", list.getJSONObject(i).getString("ts"));
                }
            }
            // Order is not asserted, so names are sorted before comparing; both calls must reach
            // sub/b.txt.
            assertEquals(name, List.of("a.txt", "sub/b.txt"), files.stream().sorted().collect(Collectors.toList()));
        }
    }

    @Test
    public void deleteFileAndDeleteFolder() throws Exception
    {
        write(storage("a/one.txt"), "1");
        write(storage("a/two.txt"), "2");
        write(storage("b/c/three.txt"), "3");
        assertEquals(reply(1, 0, ""), call("cybenex:1;deleteFile;a/one.txt"));
        assertFalse(storage("a/one.txt").exists());
        assertTrue(storage("a/two.txt").exists());
        // deleteFolder removes the folder together with its subfolders and their files.
        assertEquals(reply(2, 0, ""), call("cybenex:2;deleteFolder;b"));
        assertFalse(storage("b").exists());
    }

    @Test
    public void pathsOutsideStorageAreRefused() throws Exception
    {
        // The file sits beside the storage directory, so every ../x path below points at it.
        File outside = write(new File(storage("").getParentFile(), "x/keep.txt"), "keep");
        serve("remote.txt", "remote text");
        String[] calls = {"downloadFile;../x/new.txt;http://localhost:8080/remote.txt;2020-01-02 03:04:05",
                "openFile;../x/keep.txt", "getListOfFolder;../x", "getCompleteListOfFolder;../x",
                "deleteFile;../x/keep.txt", "deleteFolder;../x"};
        for (String c : calls) {
            // All six calls are refused with status 1.
            assertEquals(c, reply(1, 1, ""), call("cybenex:1;" + c));
        }
        assertTrue(outside.exists());
        assertFalse(new File(outside.getParentFile(), "new.txt").exists());
        // No request reaches the server, so downloadFile checks the target path before fetching.
        assertFalse(requests.contains("/remote.txt"));
    }

    @Test
    public void shareOpensAChooserWithTheDecodedTexts() throws Exception
    {
        // The text and title are percent-decoded, so %3B can carry a ';' that would otherwise
        // split the command; the first argument is not checked here.
        assertEquals(reply(1, 0, ""), call("cybenex:1;share;pic;Read%20this%3B%20now;A%20title"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("A title", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Read this; now", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setZoomZoomsOutAsFarAsItGoes() throws Exception
    {
        assertEquals(reply(1, 0, ""), call("cybenex:1;setZoom"));
        // setZoom keeps zooming out until the view refuses, which leaves the counter at -1 (see
        // ZoomingWebView).
        assertEquals(-1, ((ZoomingWebView) Shadow.extract(activity.mWebView)).zoomSteps);
    }

    @Test
    public void googleAnalyticsSendsEachHitThroughTheTracker() throws Exception
    {
        // The first number picks the hit: 0 a screen view, 1 an event (category, action, label), 2
        // a timing (category, value, variable, label).
        assertEquals(reply(1, 0, ""), call("cybenex:1;googleAnalytics;0;Cover"));
        call("cybenex:2;googleAnalytics;1;reading;open;issue 1");
        call("cybenex:3;googleAnalytics;2;reading;1500;load;issue 1");
        String tracking = activity.getString(R.string.ga_tracking_id);
        // The screen set by the first hit is repeated on the later hits, so the tracker keeps it
        // between calls.
        assertEquals(List.of(tracking + " hit {type=screenview, screen=Cover}",
                tracking + " hit {type=event, category=reading, action=open, label=issue 1, screen=Cover}",
                tracking + " hit {type=timing, category=reading, value=1500, variable=load, label=issue 1, screen=Cover}"),
                ShadowLog.getLogsForTag("Tracker").stream().map(log -> log.msg).collect(Collectors.toList()));
    }

    @Test
    public void openBrowserViewsTheUrl() throws Exception
    {
        assertEquals(reply(1, 0, ""), call("cybenex:1;openBrowser;http://example.com/a"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://example.com/a", view.getDataString());
    }

    @Test
    public void productListKeepsTheAskedOrderOfListedIds() throws Exception
    {
        // Ids the store does not know are dropped, and the rest keep the order in which they were
        // asked.
        assertEquals(reply(1, 0, "[{\"productId\":\"yearly_subscription\",\"price\":\"19,99 €\"},"
                        + "{\"productId\":\"magazine_2026_01\",\"price\":\"1,99 €\"}]"),
                call("cybenex:1;getListOfProductId;yearly_subscription,unknown,magazine_2026_01"));
    }

    @Test
    public void purchaseReportsTheStoresResult() throws Exception
    {
        // With the helper the activity made itself, the purchase fails and answers status 1.
        assertEquals(reply(1, 1, ""), call("cybenex:1;buyProductId;magazine_2026_01"));

        // This replacement reports success at once, so the purchase answers status 0 even though
        // it hands no Purchase object.
        activity.mIabHelper = new IabHelper(activity, "test") {
            @Override
            public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                           OnIabPurchaseFinishedListener listener) {
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "bought " + sku), null);
            }
        };
        assertEquals(reply(2, 0, ""), call("cybenex:2;buyProductId;magazine_2026_01"));
    }

    @Test
    public void restorePurchasesListsTheOwnedProducts() throws Exception
    {
        // With nothing owned, the reply is an empty JSON array.
        assertEquals(reply(1, 0, "[]"), call("cybenex:1;restorePurchases"));
    }

    @Test
    public void leaveApplicationFinishesWithoutReply() throws Exception
    {
        String before = shadowOf(activity.mWebView).getLastLoadedUrl();
        // The last loaded URL is unchanged, so leaveApplication finishes the activity without
        // loading a callback.
        assertEquals(before, call("cybenex:1;leaveApplication"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unknownCallIsAnError() throws Exception
    {
        // An unknown name still answers with its own id and status 1, and the data is "4".
        assertEquals(reply(7, 1, "4"), call("cybenex:7;noSuchCall;x"));
    }
}
