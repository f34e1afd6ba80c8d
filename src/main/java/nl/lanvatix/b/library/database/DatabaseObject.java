/*
 * Base for objects backed by database rows. It tracks each object's id and load state and keeps
 * static, per-class registries of change listeners and of one activated instance. Subclasses call
 * loadComplete once their data has arrived, which releases the queued load listeners. They call
 * saved or deleted after writing, which calls the change listeners registered for the object's
 * exact runtime class. An id of 0 marks an object with no row.
 */
package nl.lanvatix.b.library.database;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class DatabaseObject {
    public static interface OnObjectLoadCompleteListener {
        void onLoadComplete(DatabaseObject object);
    }
    /**
     * Becomes null after loadComplete; adding a listener checks loadComplete first, so nothing is
     * ever added to the null list.
     */
    private ArrayList<OnObjectLoadCompleteListener> onObjectLoadCompleteListeners = new ArrayList<OnObjectLoadCompleteListener>();
    private boolean loadComplete = false;

    /**
     * A listener added after loading runs at once on the caller's thread; one added before loading
     * runs once, inside loadComplete.
     */
    public void addOnObjectLoadCompleteListener(OnObjectLoadCompleteListener onObjectLoadCompleteListener) {
        if(loadComplete) {
            onObjectLoadCompleteListener.onLoadComplete(this);
        } else {
            onObjectLoadCompleteListeners.add(onObjectLoadCompleteListener);
        }
    }

    // Listeners on changes
    private static Map<Class<? extends DatabaseObject>, ArrayList<OnChangedListener>> onChangedListeners =
            new HashMap<Class<? extends DatabaseObject>, ArrayList<OnChangedListener>>();

    /**
     * Adds a listener which listens when objects/instances of the specified class have changed.
     *
     * @param c The class to listen to.
     */
    public static void addOnChangedListener(Class<? extends DatabaseObject> c, OnChangedListener onChangedListener, boolean callMeWhenAdded) {
        // Each class gets its list on first use; adding the same listener twice keeps it twice, so
        // it is called twice per change.
        ArrayList<OnChangedListener> array = onChangedListeners.get(c);

        if(array == null) {
            array = new ArrayList<OnChangedListener>();
        }

        array.add(onChangedListener);

        onChangedListeners.put(c, array);

        if(callMeWhenAdded) {
            onChangedListener.onChanged();
        }
    }

    /**
     * Removes every copy of the listener from every class's list; lists left empty stay in the
     * map.
     */
    public static void dereference(OnChangedListener onChangedListener) {
        Iterator<ArrayList<OnChangedListener>> i = onChangedListeners.values().iterator();
        while(i.hasNext()) {
            ArrayList<OnChangedListener> array = i.next();

            while(array.remove(onChangedListener))
                ;
        }
    }


    // Activation
    protected static Map<Class<? extends DatabaseObject>, DatabaseObject> activated =
            new HashMap<Class<? extends DatabaseObject>, DatabaseObject>();

    /**
     * Keyed by runtime class, so each subclass has its own activated instance, and activating
     * another object of that class replaces it.
     */
    public DatabaseObject activate() {
        activated.put(getClass(), this);
        return this;
    }

    public void deactivate() {
        // The key stays with a null value, which a lookup treats the same as never activated.
        activated.put(getClass(), null);
    }



    // Id stuff
    private volatile int id;

    protected DatabaseObject(int id) {
        this.id = id;
    }

    protected void setId(int newId) {
        id = newId;
    }

    public int getId() {
        return id;
    }

    public String getIdString() {
        return Integer.toString(id);
    }



    public View getListView(LayoutInflater inflater, ViewGroup parent) {
        return null;
    }

    public View.OnLongClickListener getOnLongClickListener() {
        return null;
    }



    protected void loadComplete() {
        loadComplete = true;

        if (onObjectLoadCompleteListeners != null) {
            Iterator<OnObjectLoadCompleteListener> iter = onObjectLoadCompleteListeners.iterator();
            while (iter.hasNext()) {
                iter.next().onLoadComplete(this);
            }

            onObjectLoadCompleteListeners = null;
        }
    }

    protected void saved() {
        notifyOnChangedListeners();
    }

    protected void deleted() {
        // The id is cleared before listeners run, so they already see the object as unsaved.
        setId(0);

        notifyOnChangedListeners();
    }

    /**
     * Only listeners registered for getClass() itself are called, not those of a superclass. When
     * none are registered, get returns null, the copy throws a NullPointerException, and the outer
     * catch turns this into a no-op.
     */
    private void notifyOnChangedListeners() {
        try {
            // A copy, since a listener may dereference itself while it is called.
            Iterator<OnChangedListener> iter = new ArrayList<OnChangedListener>(onChangedListeners.get(getClass())).iterator();
            while (iter.hasNext()) {
                // One failing listener does not keep the others from being told.
                try {
                    iter.next().onChanged();
                } catch(NullPointerException e) {}
            }
        } catch(NullPointerException e) {}
    }
}
