/*
 * Robolectric tests of the house-ads flow against a local HTTP server on port 8753 that serves
 * src/main/assets. Creating HorseUtil downloads the ad JSON and icons into unb-ads/cache, a
 * startSetting call moves them to unb-ads/master and asks for a screen, and that screen is then
 * built and clicked. startHost waits for the download, present plays Android's part in starting
 * the requested activity, and unity() reads the messages the game would get. Every test that opens
 * a server has it stopped in stopServer, so the fixed port is free for the next one.
 */
package jp.co.daldaro.android.unbads;

import static jp.co.daldaro.horseplugin.TestSupport.unity;
import static jp.co.daldaro.horseplugin.TestSupport.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

import jp.co.daldaro.horseplugin.HorseUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class UnbAdsTest {
    /**
     * Stays null in tests that start no server; stopServer checks for that.
     */
    HttpServer m_server;

    @After
    public void stopServer() {
        if (m_server != null) m_server.stop(0);
    }

    static File file(String path) {
        // Downloads land under the app's files directory in unb-ads, cache/ for fresh ones and
        // master/ for the ones in use.
        return new File(UnbAdsUtil._context.getFilesDir(), "unb-ads/" + path);
    }

    void serve() throws Exception {
        m_server = LocalServer.start(new LocalServer(new File("src/main/assets")), 8753);
    }

    // HorseUtil's onCreate starts the download; this waits until it has ended.
    static HorseUtil startHost() throws Exception {
        HorseUtil host = Robolectric.buildActivity(HorseUtil.class).setup().get();
        // until polls the main looper every 20 ms for up to 10 s, so the download's completion
        // work gets to run.
        until(() -> !UnbAds.obj().isReceiving());
        return host;
    }

    // Starts the screen that startSetting asks for, as Android would; null when it asks for none.
    static Activity present(HorseUtil host, int settingID) throws Exception {
        HorseUtil.startSetting(host, settingID);
        // Idling runs the work that startSetting posted before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(host).getNextStartedActivity();
        if (intent == null) return null;
        // The intent names the multi or the single screen; building it by its class name covers
        // both.
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void downloadFillsTheCacheAndTheNextSettingMovesItToMaster() throws Exception {
        serve();
        HorseUtil host = startHost();
        assertTrue(file("cache/master.json").exists());
        assertTrue(file("cache/app1.png").exists() && file("cache/app2.png").exists() && file("cache/app3.png").exists());

        // Presenting a setting is what moves the downloaded files from cache to master, as the
        // asserts below show.
        assertTrue(present(host, 3) instanceof UnbAdsMultiActivity);
        assertFalse(file("cache/master.json").exists());
        assertTrue(file("master/master.json").exists() && file("master/app3.png").exists());
    }

    @Test
    public void downloadsWithNoLengthAreKept() throws Exception {
        m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8753), 0);
        m_server.createContext("/", exchange -> {
            // A length of 0 makes the server send a chunked body with no Content-Length, the case
            // this test covers.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(Files.readAllBytes(new File("src/main/assets" + exchange.getRequestURI().getPath()).toPath()));
            exchange.close();
        });
        m_server.start();
        startHost();
        assertTrue(file("cache/master.json").exists() && file("cache/app3.png").exists());
    }

    @Test
    public void downloadsThatAreNotNewerOrFailAreNotKept() throws Exception {
        UnbAds.start(RuntimeEnvironment.getApplication());
        file("master").mkdirs();
        // A master JSON that already holds the served file makes the download not newer, so
        // nothing is kept in cache.
        Files.copy(new File("src/main/assets/unb-ads/json/horse.json").toPath(), file("master/master.json").toPath());
        serve();
        startHost();
        assertFalse(file("cache/master.json").exists());
        assertFalse(file("cache/app1.png").exists());

        // A URL that the server answers with 404 must leave the cache empty as well.
        UnbAds.obj().startDownload("http://127.0.0.1:8753/unb-ads/json/missing.json");
        until(() -> !UnbAds.obj().isReceiving());
        assertFalse(file("cache/master.json").exists());
    }

    @Test
    public void multiScreenShowsTheAppsAndTellsUnity() throws Exception {
        serve();
        HorseUtil host = startHost();
        Activity screen = present(host, 3);
        assertEquals(3, HorseUtil.getSettingID());
        assertEquals(Arrays.asList("GameObject.InterShow()"), unity());

        ViewGroup layout = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        // Four children are two icons plus the All and Next buttons; child 1 is the second icon, 2
        // is All and 3 is Next.
        assertEquals(4, layout.getChildCount());
        assertNotNull(((ImageView) layout.getChildAt(1)).getDrawable());
        layout.getChildAt(1).performClick();
        assertEquals("market://details?id=jp.co.daldaro.app2", shadowOf(screen).getNextStartedActivity().getDataString());
        layout.getChildAt(2).performClick();
        // All goes to the delegate, which opens the URL in the host's unb_app_url string.
        assertEquals(host.getString(jp.co.daldaro.horse.R.string.unb_app_url), shadowOf(screen).getNextStartedActivity().getDataString());
        layout.getChildAt(3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertEquals(Arrays.asList("GameObject.InterShow()", "GameObject.NextScene(3)"), unity());
    }

    @Test
    public void bundledAdsLeaveOutInstalledApps() throws Exception {
        // No server runs here, so the ads come from the bundled copy, which still reaches master
        // as the asserts below show.
        HorseUtil host = startHost();
        install("jp.co.daldaro.app1");
        install("jp.co.daldaro.app2");
        // With app1 and app2 installed, setting 5 gets the single screen; its 3 children are one
        // icon plus the two buttons.
        Activity screen = present(host, 5);
        assertTrue(screen instanceof UnbAdsSingleActivity);
        assertTrue(file("master/master.json").exists() && file("master/app3.png").exists());
        assertEquals(3, ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildCount());

        install("jp.co.daldaro.app3");
        // With all three apps installed no screen starts and the delegate gets Next at once, which
        // reaches Unity as NextScene(6).
        assertNull(present(host, 6));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("GameObject.InterShow()", "GameObject.NextScene(6)"), unity());
    }

    static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Registering the package in the shadow package manager makes the ads code count the app
        // as installed.
        shadowOf(UnbAdsUtil._context.getPackageManager()).installPackage(info);
    }
}
