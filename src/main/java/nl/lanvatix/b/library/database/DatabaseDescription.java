/*
 * Abstract description of one database: its name, how the file comes to exist (built by onCreate,
 * copied from an asset or downloaded from a URL), its version and how often a download is checked.
 * The constructor copies the getters into public fields, which Database reads. It rejects any
 * setting the chosen type cannot work without.
 */
package nl.lanvatix.b.library.database;

import android.database.sqlite.SQLiteDatabase;

public abstract class DatabaseDescription {
    public static final int INIT_TYPE_CREATE = 0;
    public static final int INIT_TYPE_COPY = 1;
    public static final int INIT_TYPE_DOWNLOAD = 2;

    public String name;
    protected abstract String getName();

    public int type;
    protected abstract int getType();

    public int version;
    /**
     * 0 is the default and means no version was given, so a CREATE or COPY database needs a
     * non-zero version.
     */
    protected int getVersion() {
        return 0;
    }

    public String asset;
    protected String getAsset() {
        return null;
    }

    public String url;
    protected String getUrl() {
        return null;
    }

    /**
     * Reads the description from the getters and checks the values required by the type.
     */
    public DatabaseDescription() {
        // These getters run inside the superclass constructor, before any subclass field
        // initializer or constructor body, so they must return values that do not depend on
        // subclass fields.
        name = getName();
        type = getType();
        version = getVersion();

        // A type outside the three constants passes without checks; a missing value is reported as
        // a NullPointerException whose message names the getter.
        switch(type) {
            case INIT_TYPE_CREATE:
                version = getVersion();

                if(version == 0) {
                    throw new NullPointerException(
                            "Define getVersion() " +
                            "in your DatabaseDescription when describing an INIT_TYPE_CREATE or INIT_TYPE_COPY database!");
                }
            break;
            case INIT_TYPE_COPY:
                asset = getAsset();

                if(asset == null) {
                    throw new NullPointerException(
                            "Define getAsset() " +
                            "in your DatabaseDescription when describing an INIT_TYPE_COPY database!");
                }

                version = getVersion();

                if(version == 0) {
                    throw new NullPointerException(
                            "Define getVersion() in your DatabaseDescription when describing an INIT_TYPE_CREATE or INIT_TYPE_COPY database!"
                    );
                }
            break;
            case INIT_TYPE_DOWNLOAD:
                url = getUrl();

                if(url == null) {
                    throw new NullPointerException(
                            "Define getUrl() " +
                            "in your DatabaseDescription when describing an INIT_TYPE_DOWNLOAD database!"
                    );
                }
            break;
        }
    }

    /**
     * The minimum time in milliseconds between database update checks.
     *
     * Default value: 3600000, meaning the app will only check if a database was updated
     * once per hour.
     */
    public long updateCheckTimeout = 3600000;

    /**
     * Called on the database thread with a newly created, open file; the version is stamped
     * afterwards, so this method need not set it.
     */
    public void onCreate(SQLiteDatabase db) {

    }

    public void onUpdate(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
