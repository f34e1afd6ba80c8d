/*
 * DatabaseObject subclass that caches one Model per id in a SparseArray and loads rows through the
 * shared Database. It marks each cached Model loaded when its row comes back. Id 0 stands for an
 * unsaved Model; save inserts it and then caches it under the id the insert returned.
 */
package nl.lanvatix.b.library.database;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;

public class Model extends DatabaseObject {
    private static Database database;

    public static Model getActivated() {
        // When no Model is activated, a new unsaved one is created and activated, so later calls
        // return that one.
        return activated.get(Model.class) == null ? (Model) Model.get(0).activate() : (Model) activated.get(Model.class);
    }

    private static SparseArray<Model> map = new SparseArray<Model>();

    public static Model get(int id) {
        if(database == null) {
            database = Database.getInstance(null);
        }

        // Id 0 is never cached: each call returns a fresh Model that already counts as loaded.
        if(id == 0) {
            Model item = new Model(0);
            item.loadComplete();
            return item;
        } else {
            // The first request for an id caches a placeholder and sends one query. Later calls
            // return the same object even before its row arrives, so callers wait for it through
            // addOnObjectLoadCompleteListener.
            if(map.get(id) == null) {
                map.put(id, new Model(id));

                database.query(null, new String[] { Integer.toString(id) }, Model.handler);
            }

            return map.get(id);
        }
    }

    public static Model[] get(int[] ids) {
        if(ids == null) {
            return new Model[]{};
        }

        Model[] items = new Model[ids.length];

        for(int i = 0; i < ids.length; i++) {
            items[i] = get(ids[i]);
        }

        return items;
    }

    /**
     * Built when the class loads, this Handler binds to that thread's looper, and replies are
     * handled there. Column 0 of each row is read as the id. The lookup finds the placeholder
     * cached by get, so no second query is sent.
     */
    private static Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();

            int rowCount = data.getInt(Database.ROW_COUNT);

            for(int i = 0; i < rowCount; i++) {
                String[] row = data.getStringArray(Integer.toString(i));

                Model item = Model.get(Integer.parseInt(row[0]));

                item.loadComplete();
            }
        }
    };

    protected Model(int id) {
        super(id);
    }

    public void save() {
        if(this.getId() == 0) {
            database.query("INSERT INTO `` () VALUES ()", new String[] {}, new Handler() {
                public void handleMessage(Message msg) {
                    setId(msg.getData().getInt(Database.INSERTED_ID));
                    map.put(getId(), Model.this);
                    saved();
                }
            });
        } else {
            // saved runs as soon as the UPDATE is queued, so listeners are told before the
            // database thread has run it.
            database.query("UPDATE `` SET  WHERE `id` = ?", new String[] { getIdString() });

            saved();
        }
    }

    public void delete() {
        // The id string is read before deleted resets the id to 0, which keeps the DELETE aimed at
        // this row.
        map.put(getId(), null);

        database.query("DELETE FROM `` WHERE `id` = ?", new String[] { getIdString() });

        deleted();
    }
}
