/*
 * Change listener that registers itself for one or more DatabaseObject classes, through its
 * constructors or the chainable addClass. It is called on each save or delete of an object of
 * those classes.
 */
package nl.lanvatix.b.library.database;

public abstract class OnChangedListener {
    /**
     * Listens for changes in model data.
     */
    public OnChangedListener(Class<? extends DatabaseObject> c) {
        // Registering here calls onChanged before the subclass's own fields are initialized.
        DatabaseObject.addOnChangedListener(c, this, true);
    }

    public OnChangedListener(Class<? extends DatabaseObject> c, boolean callMeWhenAdded) {
        DatabaseObject.addOnChangedListener(c, this, callMeWhenAdded);
    }

    public OnChangedListener() {}



    public OnChangedListener addClass(Class<? extends DatabaseObject> c) {
        DatabaseObject.addOnChangedListener(c, this, true);

        return this;
    }

    public OnChangedListener addClass(Class<? extends DatabaseObject> c, boolean callMeWhenAdded) {
        DatabaseObject.addOnChangedListener(c, this, callMeWhenAdded);

        return this;
    }

    public abstract void onChanged();
}
