package nl.lanvatix.b.library.database;

import java.util.HashMap;
import java.util.Map;

/**
 * Calls onLoadComplete once every given object has reported its load as complete.
 */
public abstract class OnLoadCompleteListener {
	private Map<DatabaseObject, Boolean> loadTracker = new HashMap<DatabaseObject, Boolean>();
	private boolean initialized = false;
	
	public OnLoadCompleteListener(DatabaseObject object) {
		track(object);
		
		// Set only after every object is tracked, so a load that completes during tracking cannot
		// fire the callback before the whole set is known.
		initialized = true;
		checkForLoadComplete();
	}
	public OnLoadCompleteListener(DatabaseObject[] objects) {
        for (DatabaseObject object : objects)
        	track(object);

        initialized = true;
        checkForLoadComplete();
	}
	
	private void track(DatabaseObject object) {
        // Track load status
		loadTracker.put(object, false);

        object.addOnObjectLoadCompleteListener(new DatabaseObject.OnObjectLoadCompleteListener() {
			@Override
			public void onLoadComplete(DatabaseObject object) {
				// An object tracked twice reports twice; once the load is complete there is
				// nothing left to track.
				if(loadTracker == null)
					return;

                // Update load status
                loadTracker.put(object, true);

                if(initialized)
                	checkForLoadComplete();
			}
        });
	}
	private void checkForLoadComplete() {
		boolean complete = true;
        for (boolean loaded : loadTracker.values()) {
        	if (!loaded) {
        		complete = false;
        		break;
        	}
        }
        
        if (complete) {
        	// Dropping the map ends the tracking, so onLoadComplete runs at most once; an empty
        	// array completes at once.
        	loadTracker = null;
            onLoadComplete();
        }
	}
	public abstract void onLoadComplete();
}
