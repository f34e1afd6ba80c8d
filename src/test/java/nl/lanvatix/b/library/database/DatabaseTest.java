/*
 * Tests Database's copy and download set-up, its checks on descriptions, and its load-complete
 * listener. The download tests start an HttpServer on a free loopback port that serves the
 * words.db asset and point a description at it through the static address. Queries go through
 * AppTest's query, which idles the main looper until the answer arrives. The offline test hides
 * the active network through Robolectric's connectivity shadow and restores it before expecting
 * the download.
 */
package nl.lanvatix.b.library.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import nl.lanvatix.b.tinatimelapse.AppTest;

import org.junit.Test;

public class DatabaseTest extends AppTest {
    /**
     * Set by serve and read by getUrl of the download description; each serve overwrites it.
     */
    private static String address;
    private static String name;

    private static String word(Database database) {
        // The answer keeps rows under "0", "1", ...; this reads the first column of the first row.
        return query(database, "SELECT `word` FROM `words`").getStringArray("0")[0];
    }

    @Test
    public void copiesTheAssetIntoPlace() {
        Database.setContext(context());
        // A copy description needs a version and an asset; the word read back proves the asset was
        // copied into place.
        Database database = Database.getInstance(new DatabaseDescription() {
            protected String getName() {
                return "copied";
            }

            protected int getType() {
                return INIT_TYPE_COPY;
            }

            protected int getVersion() {
                return 3;
            }

            protected String getAsset() {
                return "words.db";
            }
        });
        assertEquals("served", word(database));
    }

    /**
     * The database's server: it serves words.db as changed long after now, and counts downloads.
     */
    private static HttpServer serve(AtomicInteger downloads) throws Exception {
        byte[] served;
        try (InputStream asset = context().getAssets().open("words.db")) {
            served = asset.readAllBytes();
        }
        // Port 0 lets the system pick a free port, read back when the address is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/words.db", exchange -> {
            downloads.incrementAndGet();
            exchange.getResponseHeaders().set("Last-Modified", "Wed, 01 Dec 2100 00:00:00 GMT");
            // The exact length is sent first, then the body is written in full and closed, which
            // ends the exchange.
            exchange.sendResponseHeaders(200, served.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(served);
            }
        });
        server.start();
        address = "http://127.0.0.1:" + server.getAddress().getPort() + "/words.db";
        return server;
    }

    private static Database downloaded(String name) {
        // The description reads its getters while it is made, before a captured name is set.
        DatabaseTest.name = name;
        // A download description without getUrl fails while it is made, as the last test shows.
        return Database.getInstance(new DatabaseDescription() {
            protected String getName() {
                return DatabaseTest.name;
            }

            protected int getType() {
                return INIT_TYPE_DOWNLOAD;
            }

            protected String getUrl() {
                return address;
            }
        });
    }

    @Test
    public void downloadsANewerDatabaseOnceWithinTheCheckTimeout() throws Exception {
        Database.setContext(context());
        AtomicInteger downloads = new AtomicInteger();
        HttpServer server = serve(downloads);
        try {
            Database database = downloaded("downloaded");
            assertEquals("served", word(database));
            assertEquals("served", word(database));
            // Both queries fall within the check timeout, so only the first one downloads.
            assertEquals(1, downloads.get());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void offlineBeforeTheFirstDownloadEachQueryAnswersWithTheError() throws Exception {
        Database.setContext(context());
        ConnectivityManager connectivity = context().getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network makes the phone look offline; the real info is kept in network to
        // restore later.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        HttpServer server = serve(new AtomicInteger());
        try {
            Database database = downloaded("offline");
            Bundle answer = query(database, "SELECT `word` FROM `words`");
            // The query still answers, with an error text and no rows, rather than waiting for a
            // download.
            assertNotNull(answer.getString(Database.ERROR));
            assertEquals(0, answer.getInt(Database.ROW_COUNT));

            // Back online, the check after a query fetches it, at the latest after the next one.
            shadowOf(connectivity).setActiveNetworkInfo(network);
            query(database, "SELECT 1");
            assertEquals("served", word(database));
        } finally {
            // Stops at once whatever the outcome, so the port does not stay in use.
            server.stop(0);
        }
    }

    @Test
    public void anObjectTrackedTwiceCompletesTheLoadOnce() {
        DatabaseObject object = new DatabaseObject(1) {
        };
        AtomicInteger completed = new AtomicInteger();
        // The same object is listed twice; completing it must call onLoadComplete only once.
        new OnLoadCompleteListener(new DatabaseObject[] { object, object }) {
            public void onLoadComplete() {
                completed.incrementAndGet();
            }
        };
        object.loadComplete();
        assertEquals(1, completed.get());
    }

    @Test
    public void aDescriptionNeedsWhatItsTypeNeeds() {
        // Each type needs its own getter: create a version, copy a version and an asset, download
        // a URL; leaving one out throws NullPointerException while the description is made.
        assertThrows(NullPointerException.class, () -> new DatabaseDescription() {
            protected String getName() {
                return "no version";
            }

            protected int getType() {
                return INIT_TYPE_CREATE;
            }
        });
        assertThrows(NullPointerException.class, () -> new DatabaseDescription() {
            protected String getName() {
                return "no asset";
            }

            protected int getType() {
                return INIT_TYPE_COPY;
            }

            protected int getVersion() {
                return 1;
            }
        });
        assertThrows(NullPointerException.class, () -> new DatabaseDescription() {
            protected String getName() {
                return "no url";
            }

            protected int getType() {
                return INIT_TYPE_DOWNLOAD;
            }
        });
    }
}
