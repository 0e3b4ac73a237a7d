package cz.cybenex.reader.android.online;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start: the host's part, which Android plays on a device. It starts MainActivity under
 * Robolectric, runs the services that the app starts, waits for the app's background work and
 * prints what the WebView is given and which activities the app starts. Then it passes each line of
 * the file of page calls named by -Dcalls to the "android" interface, as the page would.
 *
 * mvn -B test -Dtest=Start -Dcalls=calls.txt
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.PrintingWebView.class)
public class Start
{
    @Implements(WebView.class)
    public static class PrintingWebView extends ShadowWebView
    {
        @Implementation
        protected void loadUrl(String url)
        {
            System.out.println("WebView url: " + url);
            super.loadUrl(url);
        }

        @Implementation
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding,
                                           String historyUrl)
        {
            System.out.println("WebView page: " + baseUrl + " | " + (data == null ? null : data.split("\n")[0]));
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        }
    }

    @Test
    public void start() throws Exception
    {
        ShadowLog.stream = System.out;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        host(activity);
        System.out.println("Loading panel visible: "
                + (activity.findViewById(R.id.loadingPanel).getVisibility() == View.VISIBLE));

        if (System.getProperty("calls") != null) {
            for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
                System.out.println("Page calls: " + line);
                ((AndroidInterface) shadowOf(activity.mWebView).getJavascriptInterface("android")).call(line);
                host(activity);
            }
        }
    }

    /**
     * Runs the services that the app started, waits for its work and prints the activities it started.
     */
    static void host(MainActivity activity) throws InterruptedException
    {
        Intent intent;
        do {
            while ((intent = shadowOf(activity).getNextStartedService()) != null) {
                Robolectric.buildService(GCMRegistrationIntentService.class, intent).create().startCommand(0, 1);
            }
            settle();
        } while (shadowOf(activity).peekNextStartedService() != null);

        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            System.out.println("Activity started: " + describe(intent));
        }
        if (activity.isFinishing()) {
            System.out.println("Activity finished");
        }
    }

    /**
     * Waits until the AsyncTask pool and every looper stay idle, running the main looper's tasks.
     */
    static void settle() throws InterruptedException
    {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int quiet = 0; quiet < 3; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).runToEndOfTasks();
            boolean idle = pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                idle &= shadowOf(looper).isIdle();
            }
            quiet = idle ? quiet + 1 : 0;
        }
    }

    private static String describe(Intent intent)
    {
        StringBuilder sb = new StringBuilder("action=" + intent.getAction() + " type=" + intent.getType()
                + " data=" + intent.getData());
        if (intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet()) {
                Object value = intent.getExtras().get(key);
                sb.append(" ").append(key).append("=")
                        .append(value instanceof Intent ? "[" + describe((Intent) value) + "]" : value);
            }
        }
        return sb.toString();
    }
}
