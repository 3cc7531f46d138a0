/*
 * Tests JSACompositeEventListener's dispatch order, its single-use registration, and registrations
 * made from inside a listener during an event.
 */
package nz.co.meldavia.android.event;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class JSACompositeEventListenerTest {

    // Events reach listeners in registration order; a single-use one gets only the first; changes during an event apply to later ones.
    @Test
    public void singleUseListenerDroppedAfterFirstEvent() {
        final List<String> log = new ArrayList<>();
        final JSACompositeEventListener<String> composite = new JSACompositeEventListener<>();
        final JSAOnEventListener<String> late = e -> log.add("late" + e);
        JSAOnEventListener<String> once = e -> {
            log.add("once" + e);
            composite.registerListener(late);
        };
        JSAOnEventListener<String> always = e -> log.add("always" + e);
        // registerListener answers true when it adds a listener and false when the listener is
        // already present, even with a different single-use flag.
        assertTrue(composite.registerListener(once, true));
        assertTrue(composite.registerListener(always));
        assertFalse(composite.registerListener(always, true));
        // During event 1, once logs and registers late. late is missing from "1" and present for
        // "2", so a change made during dispatch applies only to later events.
        composite.onEvent("1");
        assertFalse(composite.isListenerRegistered(once));
        composite.onEvent("2");
        assertEquals(Arrays.asList("once1", "always1", "always2", "late2"), log);
        // Unregistering the already-dropped single-use listener answers false, and registering it
        // again succeeds.
        assertFalse(composite.unregisterListener(once));
        assertTrue(composite.registerListener(once, true));
    }
}
