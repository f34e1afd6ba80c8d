package nl.lanvatix.b.library.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import nl.lanvatix.b.tinatimelapse.AppTest;

import org.junit.Test;

public class DatabaseTest extends AppTest {
    private static String address;

    private static String word(Database database) {
        return query(database, "SELECT `word` FROM `words`").getStringArray("0")[0];
    }

    @Test
    public void copiesTheAssetIntoPlace() {
        Database.setContext(context());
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

    @Test
    public void downloadsANewerDatabaseOnceWithinTheCheckTimeout() throws Exception {
        Database.setContext(context());
        byte[] served;
        try (InputStream asset = context().getAssets().open("words.db")) {
            served = asset.readAllBytes();
        }
        AtomicInteger downloads = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/words.db", exchange -> {
            downloads.incrementAndGet();
            exchange.getResponseHeaders().set("Last-Modified", "Wed, 01 Dec 2100 00:00:00 GMT");
            exchange.sendResponseHeaders(200, served.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(served);
            }
        });
        server.start();
        address = "http://127.0.0.1:" + server.getAddress().getPort() + "/words.db";
        try {
            Database database = Database.getInstance(new DatabaseDescription() {
                protected String getName() {
                    return "downloaded";
                }

                protected int getType() {
                    return INIT_TYPE_DOWNLOAD;
                }

                protected String getUrl() {
                    return address;
                }
            });
            assertEquals("served", word(database));
            assertEquals("served", word(database));
            assertEquals(1, downloads.get());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aDescriptionNeedsWhatItsTypeNeeds() {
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
