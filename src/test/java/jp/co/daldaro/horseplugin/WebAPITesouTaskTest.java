/*
 * Robolectric tests of WebAPITesouTask, the background HTTP call, and of horseApp's purchase
 * report built on it, against the local server on port 8753. Each result reaches m_callback and is
 * kept as "resultCode result"; run() clears that list, executes one task and waits for its single
 * result. The codes the tests expect are the HTTP status with the body, null as the body when the
 * server sends none, -1 when the connection fails and -2 when the call is cancelled.
 */
package jp.co.daldaro.horseplugin;

import static jp.co.daldaro.horseplugin.TestSupport.until;
import static org.junit.Assert.*;

import android.app.ProgressDialog;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class WebAPITesouTaskTest {
    static final String SERVER = "http://127.0.0.1:8753/";
    LocalServer m_handler;
    HttpServer m_server;
    /**
     * Tests read results by index, so each waits for the count it expects before reading.
     */
    final List<String> m_results = new ArrayList<>();
    final WebAPITesouTask.Callback m_callback = new WebAPITesouTask.Callback() {
        @Override
        public void onFinished(WebAPITesouTask task, String result, int resultCode) {
            m_results.add(resultCode + " " + result);
        }
    };

    @Before
    public void startServer() throws Exception {
        m_handler = new LocalServer(new File("src/main/assets"));
        m_server = LocalServer.start(m_handler, 8753);
    }

    @After
    public void stopServer() {
        m_server.stop(0);
    }

    /**
     * The body given to execute is what PUT and POST send to the server.
     */
    String run(WebAPITesouTask task, String body) throws Exception {
        m_results.clear();
        task.execute(body);
        until(() -> m_results.size() == 1);
        return m_results.get(0);
    }

    @Test
    public void purchaseReportGetsTheServersAnswer() throws Exception {
        HorseUtil host = Robolectric.buildActivity(HorseUtil.class).setup().get();
        horseApp app = new horseApp(host);
        app.sendPurchasesInfo(HorsePurchaseTest.purchase("subs"), m_callback);
        until(() -> m_results.size() == 1);
        assertEquals("200 {\"result\":\"ok\"}", m_results.get(0));
        assertEquals(1, m_handler.m_purchases.size());

        app.sendPurchasesInfo(HorsePurchaseTest.purchase("subs"), m_callback);
        // Cancelling right after sending gives -2 and a null body instead of the server's answer.
        app.cancel();
        until(() -> m_results.size() == 2);
        assertEquals("-2 null", m_results.get(1));
    }

    @Test
    public void methodsStatusesAndBodies() throws Exception {
        assertTrue(run(new WebAPITesouTask(WebAPITesouTask.SEND_TYPE_GET, SERVER + "unb-ads/json/horse.json", m_callback), "")
                .startsWith("200 {  \"version\": 1,"));
        assertEquals("200 {\"result\":\"ok\"}", run(new WebAPITesouTask(WebAPITesouTask.SEND_TYPE_PUT,
                SERVER + "purchases/android/horse/purchases/", m_callback), "{\"orderId\":\"GPA.2\"}"));
        // The server keeps the PUT body exactly as sent.
        assertEquals("{\"orderId\":\"GPA.2\"}", m_handler.m_purchases.get(0));
        assertEquals("200 {\"result\":\"ok\"}", run(new WebAPITesouTask(WebAPITesouTask.SEND_TYPE_POST,
                SERVER + "purchases/android/horse/purchases/", m_callback), "{\"price\":\"100%\"}"));
        assertEquals("404 not found: /missing", run(new WebAPITesouTask(WebAPITesouTask.SEND_TYPE_GET, SERVER + "missing", m_callback), ""));
        // A length of -1 sends no body, so the task reports null as the result alongside the 404.
        m_server.createContext("/empty", exchange -> { exchange.sendResponseHeaders(404, -1); exchange.close(); });
        assertEquals("404 null", run(new WebAPITesouTask(WebAPITesouTask.SEND_TYPE_GET, SERVER + "empty", m_callback), ""));

        int closedPort;
        // Binding port 0 picks a free port and closing it leaves nothing listening there, so the
        // connection fails and the task reports -1.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertEquals("-1 null", run(new WebAPITesouTask(WebAPITesouTask.SEND_TYPE_GET, "http://127.0.0.1:" + closedPort + "/", m_callback), ""));
    }

    @Test
    public void anActivityGetsAProgressDialog() throws Exception {
        HorseUtil host = Robolectric.buildActivity(HorseUtil.class).setup().get();
        WebAPITesouTask task = new WebAPITesouTask(host, WebAPITesouTask.SEND_TYPE_GET, SERVER + "missing", m_callback);
        task.execute("");
        // Given an activity, the task shows a progress dialog once executed and hides it by the
        // time the callback fires.
        ProgressDialog dialog = task.m_ProgressDialog;
        assertTrue(dialog.isShowing());
        until(() -> m_results.size() == 1);
        assertFalse(dialog.isShowing());
    }
}
