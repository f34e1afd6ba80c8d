package nl.lanvatix.b.tinatimelapse;

import android.location.GpsStatus;
import android.location.LocationManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * The phone's location service in the tests: Robolectric's, which on SDK 35 refuses GPS status
 * listeners to every app, while the phone keeps them for apps that target SDK 22, as this one.
 */
@Implements(LocationManager.class)
public class TestLocationManager extends ShadowLocationManager {
    /**
     * Copy on write, so a test may walk the list while a listener is added or removed.
     */
    private final List<GpsStatus.Listener> listeners = new CopyOnWriteArrayList<GpsStatus.Listener>();

    @Implementation
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        return listeners.add(listener);
    }

    @Implementation
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public List<GpsStatus.Listener> getGpsStatusListeners() {
        // The live list, so a test sees removals made later.
        return listeners;
    }
}
