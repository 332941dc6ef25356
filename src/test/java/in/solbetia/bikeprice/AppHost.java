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
        if (port == 0) {
            port = StubServer.start(0);
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        // https can't pass a plain http proxy: send it to a closed loopback port so it fails at once
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "9");
    }

    /** Starts the stubs/ server and creates the providers the manifest declares. */
    public static void boot() throws Exception {
        startServer();
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ProviderInfo[] providers = pm.getPackageInfo("in.solbetia.bikeprice", PackageManager.GET_PROVIDERS).providers;
        for (ProviderInfo provider : providers) {
            Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
        }
    }

    public static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    /** Runs the main looper until the condition holds (the answers come on other threads). */
    public static boolean idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                if (condition.getAsBoolean()) {
                    return true;
                }
                Thread.sleep(20);
            } catch (RuntimeException | InterruptedException e) {
                // views not there yet
            }
        }
        return false;
    }
}
