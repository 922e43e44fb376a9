/*
 * Exercises how long markers live in the marker manager. A regular marker survives a fixed number
 * of regular aging passes unless it is promoted, and a transient marker goes on the next regular
 * pass. A transient pass removes regular markers, while a demoted marker outlasts several more
 * transient passes. The tests also check that adding under an existing id replaces the marker and
 * that clear empties the manager.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MarkerManagerTest {

    /**
     * Every test marker shares one position and differs only in its title.
     */
    static MapMarker item(String title) {
        return new MapMarker(title, 41.5, -88.1, 0);
    }

    @Test
    public void regularMarkersLiveFivePassesTransientOnesOne() {
        MarkerManager manager = new MarkerManager();
        MapMarker stop = item("stop");
        manager.addMarker(1L, stop);
        manager.addTransientMarker(2L, item("route"));
        assertEquals(2, manager.markerCount());

        manager.ageRegularMarkers(); // the transient one goes at once
        assertEquals(1, manager.markerCount());
        assertSame(stop, manager.getMarkerAt(0));
        // After four regular passes in all, the regular marker is still present.
        for (int i = 0; i < 3; i++) manager.ageRegularMarkers();
        assertSame(stop, manager.getMarker(1L));
        // Promotion restarts the count, so the marker survives the next four passes and is removed
        // on the fifth.
        assertTrue(manager.promoteMarker(1L)); // kept alive for five more passes
        for (int i = 0; i < 4; i++) manager.ageRegularMarkers();
        assertSame(stop, manager.getMarker(1L));
        manager.ageRegularMarkers();
        assertNull(manager.getMarker(1L));
        assertFalse(manager.promoteMarker(1L));
        // With nothing left, a lookup by index returns null rather than throwing.
        assertNull(manager.getMarkerAt(0));
    }

    @Test
    public void transientAgingDropsRegularMarkersAndDemotedOnesLast() {
        MarkerManager manager = new MarkerManager();
        manager.addMarker(1L, item("a"));
        manager.addMarker(2L, item("b"));
        // A demoted marker survives four transient passes and goes on the fifth, while the
        // undemoted regular marker goes on the first.
        assertTrue(manager.demoteMarker(2L));
        manager.ageTransientMarkers(); // a regular count is zeroed: "a" goes
        assertNull(manager.getMarker(1L));
        // Passes two to four leave the demoted marker in place.
        for (int i = 0; i < 3; i++) manager.ageTransientMarkers();
        assertEquals(1, manager.markerCount());
        // The fifth transient pass removes the demoted marker.
        manager.ageTransientMarkers();
        assertEquals(0, manager.markerCount());

        manager.addMarker(3L, item("c"));
        manager.addMarker(3L, item("d")); // same id replaces
        assertEquals(1, manager.markerCount());
        assertEquals("d", manager.getMarker(3L).title);
        manager.clear();
        assertEquals(0, manager.markerCount());
    }
}
