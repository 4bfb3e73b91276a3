/*
 * Lists the app's saved project files and keeps a light summary of each. reloadInto scans the
 * app's private file list and keeps only names ending in .ppc whose header parses, then sorts them
 * by title ignoring case. Each ProjectEntry loads its full project only when getState is first
 * called. It caches the count of active sessions and later compares the project's change count to
 * tell whether that cached count is out of date.
 */
package app.project;

import android.content.Context;

import app.relay.ProtocolReader;
import app.relay.SessionStore;

import com.quanolix.app.project.ProjectHeader;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ProjectFiles {
	public static final class ProjectEntry implements Comparable<ProjectEntry> {
		public ProjectEntry(final String fileName, final int version, final String title) {
			this.fileName = fileName;
			this.version = version;
			this.title = title;
		}
		
		public final String fileName;
		public final int version;
		public final String title;
		
		/**
		 * -1 means no count is cached; getState fills it and invalidate resets it to -1.
		 */
		private int cachedState = -1;
		private int cachedChangeCount;

		private SessionStore project;

		/**
		 * Returns true once per detected change, because it also clears the cached count; the next
		 * getState then recounts and records the new change count. Before getState has loaded the
		 * project, this always returns false.
		 */
		public boolean isStale() {

			if (project != null) {

				if (project.getChangeCount() != cachedChangeCount) {

					invalidate();

					return true;
				}
			}

			return false;
		}

		public int compareTo(final ProjectEntry other) {
			return title.compareToIgnoreCase(other.title);
		}

		public int getState(final Context context) {
			if (cachedState < 0) {
				if (project == null) {
					ProjectHeader header = ProjectHeader.tryOpen(context, fileName);

					if (header != null) {
						project = header.getContent();
					}
				}
				// If the header could not be opened, nothing is cached. Every later call retries
				// the open and returns 0 until it succeeds.
				if (project == null) {
					return 0;
				}

				cachedChangeCount = project.getChangeCount();
				cachedState = project.countByStatus(SessionStore.SessionStatus.ACTIVE);
			}
			
			return cachedState;
		}
		
		/**
		 * Keeps the loaded project, so the next getState recounts from it without reopening the
		 * file.
		 */
		public void invalidate() {

			cachedState = -1;
		}
	}

	public static List<ProjectEntry> loadAll(final Context context) {
		final List<ProjectEntry> list = new ArrayList<>();
		reloadInto(context, list);
		
		return list;
	}
	
	public static void reloadInto(final Context context, final List<ProjectEntry> list) {
		// Clearing first lets a caller reuse one list across refreshes without collecting
		// duplicates.
		list.clear();
		
		for (String fileName: context.fileList()) {
			final ProjectEntry entry = readProject(context, fileName);
			
			if (entry != null)
				list.add(entry);
		}
		
		Collections.sort(list);
	}

	private static ProjectEntry readProject(Context context, String fileName) {
		
		if (!fileName.endsWith(".ppc")) {
			
			return null;
		}
		
		FileInputStream stream = null;
		
		try {
			stream = context.openFileInput(fileName);
			final ProtocolReader reader = new ProtocolReader(stream);
			
			// A marker mismatch, a read error or a short file all end in the catch below. A bad
			// file is then skipped instead of failing the whole scan.
			if (!reader.readString().equals("CreativeAudit")) {
				
				throw new Exception("Not a project");
			}
			
			reader.readInt(); // unused header value
			final int version = reader.readInt();
			final String title = reader.readString();
			
			return new ProjectEntry(fileName, version, title);
		}
		catch (final Exception ignored) {

			return null;
		}
		finally {

			// Close errors are ignored so they cannot replace the return value already chosen.
			if (stream != null) {
				try {
					stream.close();
				}
				catch (final Exception ignored) {
				}
			}
		}
	}
}
