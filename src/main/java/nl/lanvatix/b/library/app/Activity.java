/*
 * Activity base that returns itself as its context and, on creation, passes the application
 * context to Database, which keeps the first one.
 */
package nl.lanvatix.b.library.app;

import android.content.Context;
import android.os.Bundle;

import nl.lanvatix.b.library.database.Database;

public class Activity extends android.app.Activity {
    public Context getContext() {
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Database.setContext(getApplicationContext());
    }
}
