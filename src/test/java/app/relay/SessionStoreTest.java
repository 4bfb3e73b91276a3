/*
 * Exercises SessionStore against a project file written into the app's files folder under
 * Robolectric. A stored session is loaded back, its status is changed to SENT, and status counts
 * and queries reflect the change.
 */
package app.relay;

import static app.relay.SessionStore.SessionStatus.ACTIVE;
import static app.relay.SessionStore.SessionStatus.SENT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.quanolix.app.project.ProjectHeader;

import java.io.File;
import java.util.Calendar;

import maker.ProjectMaker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionStoreTest {
	@Test
	public void storeLoadAndQueryByStatus() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		ProjectMaker.project("Store", 1).tags("Site").write(new File(context.getFilesDir(), "store.ppc"));
		ProjectHeader header = ProjectHeader.tryOpen(context, "store.ppc");
		SessionStore store = header.getContent();

		Session session = new Session(header, "U1");
		session.putValue("Site", PointValue.fromString("A1"));
		session.modified = Calendar.getInstance();
		assertTrue(store.store(session, 0));
		// The value was stored under "Site" and is read back as "site", so point names are matched
		// without regard to case.
		assertEquals(PointValue.fromString("A1"), store.load(header, session.sessionId, false, false).getValue("site"));

		store.markSessionWithStatus(session.sessionId, SENT);
		assertEquals(0, store.countByStatus(ACTIVE));
		assertEquals(SENT, store.load(header, session.sessionId, false, false).getState());
		// The filter "a1" finds the row holding "A1", so the text match ignores case; the try
		// block closes the cursor.
		try (Cursor c = store.queryByStatus(SENT, "a1", null, true)) {
			assertTrue(c.moveToFirst());
			assertEquals("A1", new CursorRow(c, new String[] { "Site" }, false, false).fields[0]);
		}
	}
}
