/*
 * Checks Event's two factories: the default one keeps the payload, has DEFAULT priority and a null
 * code, and the very-low one has VERY_LOW.
 */
package event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.android.datatransport.Priority;

import org.junit.Test;

public class EventTest {
    @Test
    public void factoriesCarryPayloadAndPriority() {
        Event<String> event = Event.ofDefaultPriority("payload");
        assertEquals("payload", event.payload());
        assertEquals(Priority.DEFAULT, event.priority());
        assertNull(event.code());
        assertEquals(Priority.VERY_LOW, Event.ofVeryLowPriority(1).priority());
    }
}
