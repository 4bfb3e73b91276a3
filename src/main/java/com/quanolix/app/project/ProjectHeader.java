/*
 * Reads a project file's header: a marker string, version, revision, title and flags that depend
 * on the version. The same stream then goes to readContent, which Project overrides to read the
 * body, and the SessionStore is obtained last. tryOpen builds a header-only instance, whose
 * readContent reads nothing, and returns null on any failure.
 */
package com.quanolix.app.project;

import android.content.Context;

import java.io.BufferedInputStream;
import java.util.ArrayList;

import app.core.LanguageManager;
import app.relay.ProtocolReader;
import app.relay.SessionStore;

public class ProjectHeader {
	/**
	 * Newest file version readFile accepts.
	 */
	public final int maxVersion = 100;

	protected final String fileName;
	protected int version;
	protected int revision;
	protected String title;
	protected int timestamp;
	protected boolean requiresSync;
	protected boolean encrypted;
	protected boolean synced;
	protected boolean sendUnitId;
	protected boolean showHints;
	protected boolean compact;
	protected boolean fullScreen;
	protected String tags;
	protected boolean enabled = true;
	protected SessionStore content;
	/**
	 * Read from version 16; older files leave it 0.
	 */
	protected int pageCount;

	protected ProjectHeader(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * Any failure, such as a missing file or a version that is too new, gives null instead of an
	 * exception.
	 */
	public static ProjectHeader tryOpen(Context context, String fileName) {
		ProjectHeader header = new ProjectHeader(fileName);
		try {
			header.readFile(context);
			return header;
		} catch (Exception e) {
			return null;
		}
	}

	public SessionStore getContent() {
		return content;
	}

	public String getFileName() {
		return fileName;
	}

	/**
	 * A number that stays the same for the project file across revisions, for cache and
	 * preference keys.
	 */
	public int getProjectId() {
		return fileName.hashCode();
	}
	
	public int getPageCount() {
		return this.pageCount;
	}

	/**
	 * Commas and semicolons both separate tags, entries are trimmed and empty ones dropped, so "a,
	 * b;;c" gives a, b and c; null tags give an empty list.
	 */
	public ArrayList<String> getTags() {
		ArrayList<String> result = new ArrayList<String>();
		if (this.tags != null) {
			String[] list = this.tags.replace(",", ";").split(";");
			for (String tag : list) {
				String clean = tag.trim();
				if (!clean.isEmpty()) {
					result.add(clean);
				}
			}
		}
		return result;
	}

	public String getTitle() {
		return title;
	}

	public int getRevision() {
		return revision;
	}
	
	/**
	 * Reads the properties of the project from a project file
	 * 
	 * @param context
	 *            Context used to open the project file
	 * @throws Exception
	 *             Should the project fail to load correctly
	 */
	protected final void readFile(Context context) throws Exception {
		// Read the header information
		ProtocolReader is = null;
		try {
			is = new ProtocolReader(new BufferedInputStream(context.openFileInput(fileName), 256 * 1024));
			// A file that doesn't start with the expected marker string is rejected.
			if (!is.readString().equals("CreativeAudit"))
				throw new Exception(LanguageManager.translate("Project.CantOpen"));
			version = is.readInt();
			// Every later read depends on version, so files newer than maxVersion are refused
			// before reading on.
			if (version > maxVersion)
				throw new Exception(LanguageManager.translate("Project.TooNew"));
			revision = is.readInt();
			title = is.readString();
			is.readString(); // Not used
			is.readString(); // Not used
			is.readString(); // Not used
			is.readString(); // Not used
			if (version >= 9) {
				is.readString(); // Not used
			}
			// The first number is skipped, and the second becomes the timestamp.
			is.readNumber();
			this.timestamp = is.readNumber();
			if (version >= 16) {
				pageCount = is.readInt();
			}
			if (version >= 15) {
				is.readInt(); // Not used
			}
			requiresSync = version >= 2 ? is.readBoolean() : false;
			encrypted = version >= 40 ? is.readBoolean() : false;
			synced = version >= 2 ? is.readBoolean() : false;
			// synced is read but forced false for files before version 31.
			if (version < 31) {
				synced = false;
			}
			if (version >= 29) {
				is.readBoolean(); // Not used
			}
			if (version >= 41) {
				sendUnitId = is.readBoolean();
			}
			if (version >= 41) {
				showHints = is.readBoolean();
			}
			if (version >= 41) {
				compact = is.readBoolean();
			}
			if (version >= 41) {
				fullScreen = is.readBoolean();
			}
			if (version >= 42) {
				enabled = is.readBoolean();
			}
			if (version >= 20) {
				tags = is.readString();
			}
			// readContent continues from the current stream position, so the header reads above
			// must consume exactly the header's fields. content is assigned only after the body
			// was read without error.
			readContent(context, is);
			this.content = SessionStore.getInstance(context, this);
		} finally {
			// Close errors are swallowed so they don't replace an exception thrown while reading.
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
		}
	}

	// Dummy implementation, overridden by subclass
	protected void readContent(Context context, ProtocolReader is) throws Exception {
	}

	/**
	 * True only for the same file name and the same revision.
	 */
	public boolean matches(String fileName, int revision) {
		return this.fileName.equals(fileName) && this.revision == revision;
	}

	public boolean isEnabled() {
		return enabled;
	}
}
