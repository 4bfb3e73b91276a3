/*
 * Provides UI strings from an INI-style language table, with a custom file in the app's files
 * directory overriding the bundled default resource key by key. The lazily built singleton loads
 * both tables once, each flattened by parseStrings into section.key entries. lookup, and through
 * it translate, format, translateMenu and translateView, falls back from custom to default strings
 * and finally to the key itself. saveLanguageFile validates and stores a new custom file and swaps
 * it in without reloading the defaults.
 */
package app.core;

import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quanolix.app.R;
import com.quanolix.app.activities.Application;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

public final class LanguageManager {
	//==================================== DATA ====================================
	private static LanguageManager instance = null;
	private HashMap<String, String> defaultStrings;
	private HashMap<String, String> customStrings;
	//==================================== METHODS ====================================
	private LanguageManager() {
		// A failure reading the bundled table is only printed, leaving defaultStrings null; lookup
		// then logs an error on each call but still answers from custom strings or the key.
		byte[] data = null;
		try {
			Application app = Application.getInstance();
			data = app.readRawResource(R.raw.language);
			defaultStrings = parseStrings(data);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		if (hasCustomLanguage()) {
			FileInputStream input = null;
			try {
				input = new FileInputStream(languageFile());
				int size = input.available();
				byte[] buffer = new byte[size];
				int offset;
				int count;
				// Reads exactly the size reported by available(); if the stream ends first, an
				// EOFException sends control to the catch and customStrings stays null.
				for (offset = 0; offset < size; offset += count) {
					count = input.read(buffer, offset, size - offset);
					if (count < 1) {
						throw new EOFException();
					}
				}
				input.close();
				customStrings = parseStrings(buffer);
			} catch (Exception ex) {
				Log.e("Language", "Failed to load client language file.", ex);
				if (input != null) {
					try {
						input.close();
					} catch (Exception ex1) {
					}
				}
			}
		}
	}
	public static String translate(String key) {
		return getInstance().lookup(key);
	}
	private static File languageFile() {
		File dir = Application.getInstance().getFilesDir();
		return new File(dir, "language.ini");
	}
	public static String format(String key, Object... args) {
		LanguageManager language = LanguageManager.getInstance();
		return language.formatString(key, args);
	}
	public static LanguageManager getInstance() {
		if (instance == null) {
			instance = new LanguageManager();
		}
		return instance;
	}
	private static HashMap<String, String> parseStrings(byte[] data) {
		HashMap<String, String> stringMap;
		stringMap = new HashMap<String, String>();
		IniParser parser = new IniParser(data);
		for (String section : parser.getSectionNames()) {
			HashMap<String, String> stringdata = parser.getSection(section);
			for (String key : stringdata.keySet()) {
				String value = stringdata.get(key);
				//Normalize 'Synchronize' as 'Synchronise'
				key = key.replace("Synchronize", "Synchronise");
				//Generate the final key
				key = String.format("%s.%s", section, key);
				//Add to string map
				stringMap.put(key, value);
			}
		}
		return stringMap;
	}
	public static String escapePercents(String source) {
		String ret;
		//Replace fullwidth percent symbol with regular one
		ret = source.replace("％", "%");
		//Escape every percent that is not already escaped or part of a %s, %d, %1$s or %1$d specifier
		ret = ret.replaceAll("(%%|%\\d+\\$[sd]|%[sd])|(%)", "$1$2$2");
		return ret;
	}
	public static boolean hasCustomLanguage() {
		File file = languageFile();
		return file.exists();
	}
	public void translateMenu(Menu menu) {
		MenuItem item;
		int size = menu.size();
		for (int i = 0; i < size; i++) {
			item = menu.getItem(i);
			// Each menu title is itself used as the lookup key, so an item keeps its key text when
			// no translation exists.
			item.setTitle(lookup(item.getTitle().toString()));
			item.setTitleCondensed(lookup(item.getTitleCondensed().toString()));
		}
	}
	public void translateView(View view) {
		if (view == null) {
			return;
		}
		// A view's current text is treated as the key and replaced in place; ViewGroups are walked
		// recursively, so a whole layout can be translated from its root.
		if (view instanceof TextView) {
			TextView textView = (TextView) view;
			textView.setText(lookup(textView.getText().toString()));
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			int size = group.getChildCount();
			for (int i = 0; i < size; i++) {
				View kid = group.getChildAt(i);
				translateView(kid);
			}
		}
	}
	//==================================== METHODS ====================================
	public String lookup(String key) {
		if (defaultStrings == null) {
			Log.e("Language", "Language instance created without reading default language file!");
		}
		String value = null;
		if (customStrings != null) {
			value = customStrings.get(key);
		}
		if (value == null) {
			if (defaultStrings != null) {
				value = defaultStrings.get(key);
			}
		}
		if (value == null) {
			//This is a missing key, and needs to be fixed
			Log.w("Language", String.format("Missing translation for key '%s'.", key));
		} else {
			// On a hit the key variable is reused to return the translation; on a miss the key
			// itself is returned as the text.
			key = value;
		}
		return key;
	}
	public String formatString(String key, Object... args) {
		String template = lookup(key);
		String format = escapePercents(template);
		return String.format(format, args);
	}
	public boolean saveLanguageFile(byte[] data) {
		HashMap<String, String> newCustomStrings = parseStrings(data);
		// Data that parses to no strings is rejected before the existing file is touched.
		if (newCustomStrings.isEmpty()) {
			return false;
		}
		File languageFile = languageFile();
		if (languageFile.exists()) {
			languageFile.delete();
		}
		FileOutputStream stream = null;
		try {
			//Create output stream and write data
			stream = new FileOutputStream(languageFile);
			stream.write(data);
			stream.close();
			//Replace the in-memory custom strings
			customStrings = newCustomStrings;
			return true;
		} catch (Exception ex) {
			Log.e("Language", "Failed to save language.ini file to storage", ex);
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException ex1) {
				}
				languageFile.delete();
			}
			return false;
		}
	}
}
