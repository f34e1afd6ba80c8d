/*
 * Runs SQL for named SQLite databases, each on its own background looper thread, and returns
 * results to the caller's Handler as Bundles. getInstance keeps one Database per description name,
 * and its constructor starts a ThreadedDatabase. That thread first builds a DatabaseHolder, which
 * creates, copies, upgrades or downloads the file as the description says, and then serves queued
 * queries one at a time. query packs the SQL and bind strings into an EXECUTE message. The thread
 * opens a fresh connection per query, fills a reply with rows, ids, an inserted id or an error,
 * and re-runs the holder's update once the queue empties. setContext must be called before the
 * first getInstance.
 */
package nl.lanvatix.b.library.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class Database {
    public static final String LOG_TAG = "db.nana";

    /**
     * Application context shared by all instances; it is handed to each ThreadedDatabase when that
     * thread is constructed.
     */
    private static Context context;

    /**
     * Instances keyed by DatabaseDescription.name, so a later description with the same name gets
     * the first instance, whatever its type, version or source.
     */
    private static Map<String, Database> databases = new HashMap<String, Database>();

    /**
     * Keys of the request Bundle sent to the database thread.
     */
    public static final String PARAMETERS = "parameters";
    public static final String QUERY = "query";

    /**
     * Keys of the reply Bundle; result rows are stored separately, each under its index as a
     * string such as "0" or "1".
     */
    public static final String ROW_COUNT = "rowCount";
    public static final String IDS = "ids";
    public static final String INSERTED_ID = "insertedId";
    public static final String ERROR = "error";

    /**
     * Only the first non-null context passed in is kept and later calls are ignored, so
     * Activity.onCreate can call this on every creation.
     */
    public static void setContext(Context c) {
        if(context == null) {
            context = c;
        }
    }

    /**
     * The first call for a name starts a thread and queues the database setup; later calls return
     * the cached instance and log the reuse.
     */
    public static Database getInstance(DatabaseDescription databaseDescription) {
        if (databases.get(databaseDescription.name) == null) {
            databases.put(databaseDescription.name, new Database(context, databaseDescription));
        } else {
            Log.v(LOG_TAG, "Reusing earlier created instance of " + databaseDescription.name + " database.");
        }
        return databases.get(databaseDescription.name);
    }

    private ThreadedDatabase threadedDatabase;

    private Database(Context context, DatabaseDescription databaseDescription) {
        Log.i(LOG_TAG, "New instance of the \"" + databaseDescription.name + "\" database created, starting thread.");

        threadedDatabase = new ThreadedDatabase(context, databaseDescription);
        threadedDatabase.start();
    }

    /**
     * Counts only queries still waiting in the queue, because the one being executed has already
     * been taken off, so this can be false while a query runs; it is also false before the thread
     * has created its handler.
     */
    public boolean queriesPending() {
        return threadedDatabase.handler != null && threadedDatabase.handler.hasMessages(EXECUTE);
    }

    /**
     * The SQL and the bind strings reach SQLite unchanged; a null returnHandler means no reply
     * goes anywhere.
     */
    public void query(String query, String[] parameters, android.os.Handler returnHandler) {
        Bundle data = new Bundle();
        data.putString(QUERY, query);
        data.putStringArray(PARAMETERS, parameters);

        Message msg = new Message();
        msg.what = EXECUTE;
        msg.setData(data);
        // Wrapping the Handler in a Messenger lets the database thread post the reply onto the
        // thread that owns returnHandler.
        msg.replyTo = returnHandler == null ? null : new Messenger(returnHandler);

        // The handler is created inside the thread's run, so a query sent right after getInstance
        // can find it still null. This loop polls every 10 milliseconds until the handler appears,
        // and an interrupt only restarts the wait. wait needs the monitor, hence the synchronized
        // block, and since nothing calls notify, only the timeout ends each wait.
        while (threadedDatabase.handler == null) {
            try {
                synchronized (this) {
                    Log.v(LOG_TAG, "Waiting for the threaded database handler.");
                    this.wait(10L);
                }
            } catch (InterruptedException e) {
                // Keep waiting
            }
        }

        // The database thread handles messages in order, so queries sent from one thread run in
        // the order they were sent.
        threadedDatabase.handler.sendMessage(msg);
    }

    /**
     * This form and the next take no handler, so the caller never sees a reply, an inserted id or
     * an error.
     */
    public void query(String query) {
        query(query, null, null);
    }

    public void query(String query, String[] parameters) {
        query(query, parameters, null);
    }

    public void query(String query, android.os.Handler returnHandler) {
        query(query, null, returnHandler);
    }

    /**
     * Message codes: the handler posts INITIALIZE to itself once, and query posts one EXECUTE per
     * statement.
     */
    private static final int INITIALIZE = 1;
    private static final int EXECUTE = 2;

    /**
     * Looper thread for one database; every open, copy, download and query of that database shown
     * here runs on this thread.
     */
    private class ThreadedDatabase extends Thread {
        private Context context;
        private DatabaseDescription databaseDescription;

        /**
         * Assigned inside run once the handler exists; query spins until this is non-null.
         */
        public Handler handler;

        public ThreadedDatabase(Context context, DatabaseDescription databaseDescription) {
            this.context = context;
            this.databaseDescription = databaseDescription;
        }

        /**
         * prepare must come before the Handler is built, because a Handler made without a looper
         * argument binds to the current thread's looper; loop then blocks and serves messages for
         * the rest of the thread's life.
         */
        public void run() {
            Looper.prepare();

            handler = new Handler();

            Looper.loop();
        }

        private class Handler extends android.os.Handler {
            /**
             * Set by the INITIALIZE message, which is queued before query can see the handler, so
             * it exists before any EXECUTE is handled.
             */
            private DatabaseHolder databaseHolder;

            /**
             * Posting INITIALIZE here, on the database thread, makes the database setup the first
             * message the looper handles.
             */
            public Handler() {
                sendEmptyMessage(INITIALIZE);
            }

            public void handleMessage(Message msg)  {
                switch(msg.what) {
                    case INITIALIZE:
                        databaseHolder = new DatabaseHolder(databaseDescription);
                    break;
                    case EXECUTE:
                        execute(msg);

                        // The holder's update runs only when this was the last queued query, so a
                        // burst of queries is followed by a single update; three queries sent back
                        // to back, for example, trigger one update after the third.
                        if(!this.hasMessages(EXECUTE)) {
                            databaseHolder.update();
                        }
                    break;
                }
            }

            /**
             * Opens a new connection, runs one statement, posts a reply Bundle and closes the
             * connection, so nothing stays open between queries.
             */
            public void execute(Message msg) {
                Bundle data = msg.getData();
                String query = data.getString(QUERY);
                String[] parameters = data.getStringArray(PARAMETERS);

                Message reply = new Message();
                Bundle replyData = new Bundle();

                SQLiteDatabase db = null;

                // Do the query
                Log.i(LOG_TAG, "Query for " + databaseDescription.name + ": " + query
                        + (parameters != null ? (". Parameters: " + Arrays.asList(parameters).toString()) : "")
                        + ".");

                try {
                    db = databaseHolder.getWritableDatabase();

                    // A statement is treated as a query only if its trimmed text begins with
                    // SELECT in any letter case; any other statement, including one starting with
                    // WITH or a comment, goes to execSQL and returns no rows.
                    if (query.trim().regionMatches(true, 0, "SELECT", 0, 6)) {
                        Cursor cursor = db.rawQuery(query, parameters);
                        int rowCount = cursor.getCount();

                        // ids has one slot per row and stays all zeros when the result has no id
                        // column, since getColumnIndex then returns -1 and no j matches it.
                        int[] ids = new int[rowCount];
                        int columnCount;

                        int idColumn = cursor.getColumnIndex("id");

                        replyData.putInt(ROW_COUNT, rowCount);

                        // Every column is read with getString, so numbers arrive as text, and row
                        // i goes under the key String(i); two rows with ids 5 and 9 give keys "0"
                        // and "1", ROW_COUNT 2 and IDS [5, 9].
                        if(cursor.moveToFirst()) {
                            for(int i = 0; i < rowCount; i++) {
                                columnCount = cursor.getColumnCount();
                                String[] row = new String[columnCount];

                                for (int j = 0; j < columnCount; j++) {
                                    if(j == idColumn) {
                                        ids[i] = cursor.getInt(j);
                                    }
                                    row[j] = cursor.getString(j);
                                }

                                cursor.moveToNext();

                                replyData.putStringArray(Integer.toString(i), row);
                                Log.d(LOG_TAG, "Result: row[" + i + "]: " + Arrays.toString(row) + ".");
                            }
                        } else {
                            Log.d(LOG_TAG, "No results for query.");
                        }

                        cursor.close();

                        replyData.putIntArray(IDS, ids);
                        Log.d(LOG_TAG, "Ids: " + Arrays.toString(ids) + ".");
                    } else {
                        // Bind arguments are passed only when parameters were given; ROW_COUNT is
                        // not set on this path, so a reader's getInt gets 0.
                        if (parameters == null) {
                            db.execSQL(query);
                        } else {
                            db.execSQL(query, parameters);
                        }

                        // last_insert_rowid is per connection, so it is read on the same
                        // connection that just ran the INSERT.
                        if (query.trim().regionMatches(true, 0, "INSERT", 0, 6)) {
                            Cursor cursor = db.rawQuery("SELECT last_insert_rowid()", null);
                            if(cursor.moveToFirst()) {
                                int id = cursor.getInt(0);
                                replyData.putInt(INSERTED_ID, id);
                                Log.v(LOG_TAG, "last_insert_rowid(): " + id);
                            }
                            cursor.close();
                        }
                    }

                    reply.setData(replyData);

                    // With no returnHandler, replyTo is null, so this send throws a
                    // NullPointerException that the empty catch below absorbs; a RemoteException
                    // is ignored the same way.
                    msg.replyTo.send(reply);
                } catch (SQLiteException exc) {
                    Log.e(LOG_TAG, "SQLiteException caught, printing stacktrace.");
                    exc.printStackTrace();

                    // The caller still gets a reply: no rows, and the error.
                    replyData.putInt(ROW_COUNT, 0);
                    replyData.putString(ERROR, exc.getMessage());
                    reply.setData(replyData);
                    try {
                        msg.replyTo.send(reply);
                    } catch (NullPointerException e) {
                    } catch (RemoteException e) {
                    }
                } catch (NullPointerException e) {
                } catch (RemoteException e) {
                }

                // Every catch above falls through to this point, so the connection is closed on
                // the error paths too.
                if(db != null && db.isOpen()) {
                    db.close();
                }
            }
        }

        /**
         * Brings the database file into the state the description asks for; it runs once on
         * INITIALIZE and again after each burst of queries.
         */
        private class DatabaseHolder {
            private DatabaseDescription databaseDescription;

            public DatabaseHolder(DatabaseDescription databaseDescription) {
                this.databaseDescription = databaseDescription;

                update();
            }

            public void update() {
                Log.v(LOG_TAG, "Making sure \"" + databaseDescription.name + "\" database is created and up to date.");

                // getDatabasePath only builds a path, so the parent directory is created here; the
                // open or copy below needs it in order to create the file.
                File databaseFile = context.getDatabasePath(databaseDescription.name);
                databaseFile.getParentFile().mkdirs();

                SQLiteDatabase db;

                try {
                    switch (databaseDescription.type) {
                        case DatabaseDescription.INIT_TYPE_CREATE:
                            // An existing file is upgraded but never downgraded. A stored version
                            // 1 against description version 3 calls onUpdate(db, 1, 3) and stamps
                            // 3, while a stored 4 against 3 is left alone.
                            if (databaseFile.exists()) {
                                db = SQLiteDatabase.openDatabase(
                                        databaseFile.getPath(),
                                        null,
                                        SQLiteDatabase.OPEN_READWRITE
                                );

                                int oldVersion = db.getVersion();
                                int newVersion = databaseDescription.version;

                                if (oldVersion < newVersion) {
                                    Log.i(LOG_TAG, "Calling onUpdate for database \"" + databaseDescription.name + "\""
                                            + ", oldVersion: " + oldVersion
                                            + ", newVersion: " + newVersion + ".");
                                    databaseDescription.onUpdate(db, oldVersion, newVersion);
                                    db.setVersion(databaseDescription.version);
                                } else {
                                    Log.v(LOG_TAG, "Database \"" + databaseDescription.name + "\" is created and up to date.");
                                }

                                db.close();
                            } else {
                                // A missing file is created, filled by onCreate and stamped with
                                // the description version, so the next update sees it as current.
                                db = SQLiteDatabase.openDatabase(
                                        databaseFile.getPath(),
                                        null,
                                        SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY
                                );

                                Log.i(LOG_TAG, "Calling onCreate for database \"" + databaseDescription.name + "\".");
                                databaseDescription.onCreate(db);
                                db.setVersion(databaseDescription.version);

                                db.close();
                            }
                        break;
                        case DatabaseDescription.INIT_TYPE_COPY:
                            // Stays 0 when the file is missing or cannot be opened as a database,
                            // and either case forces a fresh copy below.
                            int oldVersion = 0;

                            if (databaseFile.exists()) {
                                try {
                                    db = SQLiteDatabase.openDatabase(
                                            databaseFile.getPath(),
                                            null,
                                            SQLiteDatabase.OPEN_READWRITE
                                    );

                                    oldVersion = db.getVersion();

                                    db.close();
                                } catch (SQLiteException e) {
                                    // An unreadable database is treated as version 0
                                }
                            }

                            // The asset overwrites the file whenever the stored version is lower
                            // than the description's, so raising the version replaces the local
                            // file, along with any changes made to it, by the asset.
                            if (!databaseFile.exists() || (oldVersion < databaseDescription.version)) {
                                Log.i(LOG_TAG, "Copying " + databaseDescription.name
                                        + " from assets (" + databaseDescription.asset + ")"
                                        + " to application data (" + databaseFile.getAbsolutePath() + ")");
                                InputStream source = context.getAssets().open(databaseDescription.asset);
                                OutputStream target = new FileOutputStream(databaseFile);

                                try {
                                    byte[] buf = new byte[1024];
                                    int bytesRead;
                                    while ((bytesRead = source.read(buf)) > 0) {
                                        target.write(buf, 0, bytesRead);
                                    }
                                } finally {
                                    target.close();
                                    source.close();
                                }

                                db = SQLiteDatabase.openDatabase(
                                        databaseFile.getPath(),
                                        null,
                                        SQLiteDatabase.OPEN_READWRITE
                                );

                                // The copied file's own version is replaced with the
                                // description's, and that is the number the next update compares
                                // against.
                                db.setVersion(databaseDescription.version);

                                db.close();
                            } else {
                                Log.d(LOG_TAG, "Database \"" + databaseDescription.name + "\" is created and up to date.");
                            }
                        break;
                        case DatabaseDescription.INIT_TYPE_DOWNLOAD:
                            // File.lastModified gives 0 for a missing file, so a database never
                            // downloaded always passes the time check. With the default timeout, a
                            // file touched at time T skips every check until T + 3600000 ms.
                            long lastUpdate = databaseFile.lastModified();
                            long currentUnixTime = System.currentTimeMillis();

                            if (lastUpdate >= (currentUnixTime - databaseDescription.updateCheckTimeout)) {
                                Log.d(LOG_TAG, "Not checking for \"" + databaseDescription.name + "\" update" +
                                        " since we already checked in the last " +
                                        databaseDescription.updateCheckTimeout + " milliseconds.");
                            } else {
                                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

                                // Without an active network the timestamp is not touched, so the
                                // check is tried again on the next update.
                                boolean isConnected = activeNetwork != null && activeNetwork.isAvailable();

                                if(isConnected) {
                                    URL url = new URL(databaseDescription.url);

                                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                                    connection.connect();

                                    // getLastModified is 0 when the server sends no Last-Modified
                                    // header, and then no download ever happens.
                                    long lastModOnline = connection.getLastModified();
                                    long lastModLocal = databaseFile.lastModified();

                                    Log.d(LOG_TAG, "Online SQLite database \"" + databaseDescription.name + "\" last modified: " + lastModOnline);
                                    Log.d(LOG_TAG, "Local SQLite database \"" + databaseDescription.name + "\" last modified: " + lastModLocal);

                                    if (lastModLocal < lastModOnline) {
                                        Log.i(LOG_TAG, "Replacing local SQLite database \"" + databaseDescription.name + "\" with newer version from the internet.");

                                        // The download writes straight over the database file; no
                                        // query can run meanwhile, because update and execute
                                        // share this thread.
                                        InputStream in = connection.getInputStream();

                                        FileOutputStream outStream = new FileOutputStream(databaseFile);

                                        byte[] buf = new byte[1024];
                                        int len;
                                        while ((len = in.read(buf)) > 0) {
                                            outStream.write(buf, 0, len);
                                        }

                                        outStream.close();
                                    } else {
                                        Log.i(LOG_TAG, "No need to update local SQLite database \"" + databaseDescription.name + "\".");
                                    }

                                    connection.disconnect();

                                    // The file is touched after every completed check, whether or
                                    // not it downloaded. The timeout above is measured from this
                                    // stamp, and the next server date has to be newer than it.
                                    databaseFile.setLastModified(System.currentTimeMillis());
                                } else {
                                    Log.d(LOG_TAG, "Not checking for \"" + databaseDescription.name + "\" update" +
                                            " since their is no internet connection.");
                                }
                            }
                        break;
                    }
                } catch(IOException exc) {
                    Log.e(LOG_TAG, "IOException in DatabaseHolder: " + exc.getMessage());
                }
            }

            /**
             * Opens a new read-write connection without CREATE_IF_NECESSARY, so it throws
             * SQLiteException when update has not produced the file, and execute turns that into
             * an error reply.
             */
            public SQLiteDatabase getWritableDatabase() {
                return SQLiteDatabase.openDatabase(
                        context.getDatabasePath(databaseDescription.name).getPath(),
                        null,
                        SQLiteDatabase.OPEN_READWRITE
                );
            }
        }
    }
}
