/*
 * Checks under Robolectric that the application start brings up the relay client and the language
 * strings. It also checks that a language.ini in the files directory, read when the singleton is
 * made again, overrides single keys while the others keep their built-in text. tearDown deletes
 * the file and drops the singleton so the next test starts from the built-in strings.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import app.relay.RelayClient;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LanguageManagerTest {
	private final Application app = RuntimeEnvironment.getApplication();

	// The instance is static and outlives the Application of one test.
	private static void forget() {
		ReflectionHelpers.setStaticField(LanguageManager.class, "instance", null);
	}

	@After
	public void tearDown() throws Exception {
		new File(app.getFilesDir(), "language.ini").delete();
		forget();
	}

	@Test
	public void startTranslatesAndLanguageFileOverrides() throws Exception {
		// Application.onCreate has run: relay client and language are up.
		assertNotNull(RelayClient.peekInstance());
		assertEquals("OK", LanguageManager.translate("System.OK"));

		Files.write(new File(app.getFilesDir(), "language.ini").toPath(), "[System]\r\nOK=Fine\r\n".getBytes("UTF-8"));
		// Dropping the instance makes the next call load the file just written.
		forget();
		assertEquals("Fine", LanguageManager.translate("System.OK"));
		// Cancel is not in the file, so it keeps its built-in text.
		assertEquals("Cancel", LanguageManager.translate("System.Cancel"));
		assertEquals("Delete the 3 selected sessions?", LanguageManager.format("SessionList.ConfirmDeleteSelectionPlural", 3));
		// Content without any keys is refused.
		assertFalse(LanguageManager.getInstance().saveLanguageFile("no keys".getBytes("UTF-8")));
	}
}
