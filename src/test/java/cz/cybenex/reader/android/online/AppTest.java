package cz.cybenex.reader.android.online;

import static org.robolectric.Shadows.shadowOf;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts MainActivity as Android does, against a content server on loopback at the port of
 * R.string.base_url that serves the files of {@link #content}.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest
{
    @Rule
    public TemporaryFolder content = new TemporaryFolder();

    protected final List<String> requests = new CopyOnWriteArrayList<>();
    protected HttpServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startServer() throws Exception
    {
        int port = URI.create(RuntimeEnvironment.getApplication().getString(R.string.base_url)).getPort();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            File file = new File(content.getRoot(), exchange.getRequestURI().getPath());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() throws Exception
    {
        Start.settle();
        server.stop(0);
    }

    protected void serve(String path, String text) throws Exception
    {
        write(new File(content.getRoot(), path), text);
    }

    protected static File write(File file, String text) throws Exception
    {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    protected File storage(String path)
    {
        return new File(FileSystem.getStoragePath(RuntimeEnvironment.getApplication()), path);
    }

    /**
     * Starts the app as a new process does: the Database instance of an earlier start is gone.
     */
    protected MainActivity start() throws Exception
    {
        Field instance = Database.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Start.settle();
        return activity;
    }

    /**
     * Passes a call to the "android" interface as the page does and gives the reply that the WebView
     * was given after the app's work is done.
     */
    protected String call(String command) throws Exception
    {
        ((AndroidInterface) shadowOf(activity.mWebView).getJavascriptInterface("android")).call(command);
        Start.settle();
        return shadowOf(activity.mWebView).getLastLoadedUrl();
    }
}
