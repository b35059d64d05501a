package selsavan.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import selsavan.reader.config.UrlConfig;
import selsavan.reader.net2.HttpClient2;
import selsavan.stub.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class MbookReaderApplicationTest {

    private ContentServer server;
    private MbookReaderApplication app;
    private SharedPreferences prefs;

    @BeforeClass
    public static void startServer() throws Exception {
        ContentServer.start();
    }

    @Before
    public void setUp() throws Exception {
        // The returned server is kept so that a test can edit its venueClients list.
        server = ContentServer.start();
        app = (MbookReaderApplication) RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("selsavan_off", Context.MODE_PRIVATE);
    }

    /**
     * Polls up to 100 times at 50 ms, about five seconds, because the status is written after
     * onCreate returns. Returns null if the key never appears.
     */
    private String awaitNetstatus() throws InterruptedException {
        for (int i = 0; i < 100 && !prefs.contains("netstatus"); i++) {
            Thread.sleep(50);
        }
        return prefs.getString("netstatus", null);
    }

    @Test
    public void startRestoresSavedServerAndSetsVenueStatus() throws Exception {
        // Strips the scheme so that the stored value has the host:port form that UrlConfig.DOMAIN
        // is compared against.
        String stub = UrlConfig.HOST_BASE.substring("http://".length());
        // The old status is removed so that awaitNetstatus waits for the value from this start and
        // not a leftover one.
        prefs.edit().putString("serverip", stub).remove("netstatus").commit();
        app.onCreate();
        assertEquals(stub, UrlConfig.DOMAIN);
        assertEquals("http://" + stub + "/cp/client/interfaceuser!userClient.htm", UrlConfig.DOMAIN_URL_USER);
        assertNotNull(MbookReaderApplication.macAddress);
        assertEquals("1", awaitNetstatus());
        assertTrue(UrlConfig.URL_VERIFY.startsWith(UrlConfig.HOST_BASE));
    }

    @Test
    public void startOffTheVenueWifiSetsPublicNetworkStatus() throws Exception {
        server.venueClients.clear();
        try {
            prefs.edit().remove("netstatus").commit();
            app.onCreate();
            assertEquals("2", awaitNetstatus());
        } finally {
            server.venueClients.add("127.0.0.1");
        }
    }

    @Test
    public void httpClientFailuresThrowWithAMessage() {
        // Three failing cases: no URL, a path the stub does not serve, and a loopback port the
        // stub does not listen on.
        String[] urls = {null, UrlConfig.HOST_BASE + "/cp/client/nowhere", "http://127.0.0.1:1/cp/client/x"};
        for (String url : urls) {
            try {
                HttpClient2.post(url, "{\"head\":{\"method\":\"NO_SUCH_METHOD\"},\"body\":{}}");
                fail("no failure for " + url);
            } catch (IOException e) {
                assertNotNull(e.getMessage());
            }
        }
    }
}
