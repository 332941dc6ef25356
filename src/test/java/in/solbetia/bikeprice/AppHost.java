/*
 * Gives the Robolectric tests one shared harness. It starts the stubs server once per JVM and
 * routes the app's plain-http traffic to it through the JVM proxy properties, so the app's own
 * URLs reach it unchanged. answering() points the proxy somewhere else for a while, and
 * startServer() must be called afterwards to point it back. boot() runs before each test, start()
 * builds an activity through its full setup, and idleUntil() pumps the main looper while Volley's
 * answers arrive on background threads.
 */
package in.solbetia.bikeprice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import in.solbetia.bikeprice.stubs.StubServer;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/**
 * The host's part only, as a device would do it: the stubs/ server in place of the app's server
 * (reached through the JVM proxy), the manifest's content providers created before the first
 * activity, and the main looper run until the answers have arrived.
 */
public class AppHost {
    static int port;

    public static synchronized void startServer() throws Exception {
        // port stays set between tests, so the server starts only once. Every later call still
        // rewrites the proxy properties, which undoes answering() or any port a test changed.
        if (port == 0) {
            port = StubServer.start(0);
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        // https can't pass a plain http proxy: send it to a closed loopback port so it fails at once
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "9");
    }

    /**
     * Points the proxy at a server that answers every request with this body (200), until
     * startServer() points it back; stop the returned server when done.
     */
    public static HttpServer answering(String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // A length of -1 tells HttpServer there is no body, which the empty-answer test relies
            // on; otherwise the exact byte count is sent.
            ex.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        server.start();
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return server;
    }

    /** Volley's network threads alive in this JVM (one request queue has four). */
    public static long volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof com.android.volley.NetworkDispatcher).count();
    }

    /** Starts the stubs/ server and creates the providers the manifest declares. */
    public static void boot() throws Exception {
        startServer();
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ProviderInfo[] providers = pm.getPackageInfo("in.solbetia.bikeprice", PackageManager.GET_PROVIDERS).providers;
        for (ProviderInfo provider : providers) {
            // Creates each provider class named in the manifest by its class name, as the device
            // would at startup before any activity.
            Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
        }
    }

    public static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    /** Runs the main looper until the condition holds (the answers come on other threads). */
    public static boolean idleUntil(BooleanSupplier condition) {
        // A 15-second wall-clock limit; returning false means the condition never held within it.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Runs the queued main-thread tasks first, so responses Volley has posted are
            // delivered before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                if (condition.getAsBoolean()) {
                    return true;
                }
                // A short pause lets the network threads post more work before the next round.
                Thread.sleep(20);
            } catch (RuntimeException | InterruptedException e) {
                // views not there yet
            }
        }
        return false;
    }
}
