/*
 * Shows the sessions of one project in a sortable, column-based list, filtered by the status held
 * in the application state and, optionally, by a search text. onCreate opens the project named in
 * the intent's URI, builds the column header with its saved widths and sort order, and binds a
 * cursor adapter; refreshList then requeries the store whenever the filters, search, sort or sync
 * results change. The selected rows in selectedIds decide which menu resource is inflated and
 * which sessions the menu actions act on. When the project is updated or removed, the list is
 * disabled until a reload prompt either reopens the new revision or closes the activity.
 */
package com.quanolix.app.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.quanolix.app.R;
import com.quanolix.app.views.CheckedImageView;
import com.quanolix.app.views.ColumnRowView;
import com.quanolix.app.views.HeaderColumns;
import com.quanolix.app.project.FormField;
import com.quanolix.app.project.Project;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import app.relay.CursorRow;
import app.relay.SessionStore;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.LanguageManager;

/**
 * List of project sessions.
 */
@SuppressLint({"DefaultLocale", "SimpleDateFormat"})
public class SessionListActivity extends SessionSendActivity implements HeaderColumns.Listener, TextWatcher,
		AbsListView.OnScrollListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
		Handler.Callback {

	// Opaque blue behind selected rows; the error and sent tints use alpha 0x40 of 0xFF, about a
	// quarter, so the row text stays readable over them.
	private static final int HIGHLIGHT_COLOR = Color.argb(0xFF, 0x33, 0xB5, 0xE5);
	private static final int ERROR_COLOR = Color.argb(0x40, 0xFF, 0, 0);
	private static final int SENT_COLOR = Color.argb(0x40, 0, 0xFF, 0);

	// handleMessage never checks msg.what, so this code only matters to the removeMessages and
	// sendEmptyMessageDelayed calls that keep at most one request pending.
	private static final int MSG_NEW_SESSION = 1;

	// Opened in onCreate and replaced by the new revision in ProjectReloadListener.onConfirm;
	// almost every method reads it, so it is set whenever onCreate returns normally.
	private Project project;
	// loadSortOrder sets it to one of columnKeys or "_DATE"; onColumnClick stores whatever name
	// the header reports, null included.
	private String sortColumn;
	private boolean sortAscending = true;

	/**
	 * UUIDs keyed by their corresponding row IDs that are currently
	 * selected in the list.
	 */
	private HashMap<Long, UUID> selectedIds = new HashMap<>();

	// Drawn above the list rather than inside it; onScroll moves it so it follows headerSpacer and
	// then sticks at the top.
	private HeaderColumns columnHeader;
	private ColumnRowView.ColumnSpec columnSpec;
	// Empty list header as tall as columnHeader, so the first rows start below the overlaid column
	// titles.
	private View headerSpacer;
	// First list header, holding the three status filters, the search toggle and the search field.
	private View filterHeader;
	private ListView sessionList;
	private TextView emptyView;
	private Button createButton;
	// Indexed by status code 0 to 2 and tagged with the matching SessionStatus; moveToNext and
	// moveToPrevious rely on this order.
	private CheckedTextView[] statusFilters;
	private CheckedImageView searchToggle;
	private EditText searchEdit;

	// Stays null when onCreate fails to open the project, which onDestroy checks before saving
	// anything.
	private SessionCursorAdapter adapter;
	// True from onUpdateProject until a confirmed reload; while set, the create button stays
	// disabled, onActivityResult does nothing and buildPrompt shows the reload prompt.
	private boolean projectUpdated;
	// Column keys in display order; the same index addresses columnSpec, the title array and the
	// values bound in each row.
	private String[] columnKeys;
	// Both preference keys embed the project revision, e.g. "column widths: 7", so a new revision
	// starts from defaults instead of the old layout.
	private String columnWidthsPref;
	private String sortOrderPref;

	// Built with this activity as its callback on the thread creating the activity, so delayed
	// messages run handleMessage on the UI thread.
	private final Handler handler = new Handler(this);

	/**
	 * Time of the last delayed new-session request.
	 */
	private long lastRequestTime;

	// createMenu must run before show, because show uses the popup that createMenu builds.
	private interface OptionsMenu {
		void show();

		Menu createMenu();
	}

	// Anchors a PopupMenu at menuButton and routes its clicks to onOptionsItemSelected, so the
	// popup, context and long-click menus share one dispatcher.
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private final class PopupOptionsMenu implements OptionsMenu, PopupMenu.OnMenuItemClickListener {
		private PopupMenu popupMenu;

		@Override
		public void show() {
			popupMenu.show();
		}

		@Override
		public Menu createMenu() {
			// Each call builds a new popup; callers create a fresh PopupOptionsMenu every time a
			// menu is shown.
			popupMenu = new PopupMenu(SessionListActivity.this, menuButton);
			final Menu menu = popupMenu.getMenu();
			// Group dividers need API 28 and forced icons API 29; on older versions the menu is
			// shown without them.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				menu.setGroupDividerEnabled(true);
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				popupMenu.setForceShowIcon(true);
			}
			popupMenu.setOnMenuItemClickListener(this);
			return menu;
		}

		@Override
		public boolean onMenuItemClick(MenuItem menuItem) {
			return onOptionsItemSelected(menuItem);
		}
	}

	// Missing ids are skipped because onPrepareOptionsMenu toggles ids that the inflated menu
	// resource may not contain.
	private static void setItemVisible(Menu menu, int id, boolean visible) {
		final MenuItem item = menu.findItem(id);
		if (null != item) {
			item.setVisible(visible);
		}
	}

	// Notifies the adapter only when something was selected, so an empty selection causes no
	// rebind.
	private void clearSelection() {
		if (!selectedIds.isEmpty()) {
			selectedIds.clear();
			adapter.notifyDataSetChanged();
		}
	}

	// The trimmed search text is used only while search is shown; otherwise null is passed. Status
	// comes from the application state and sort order from the fields set by loadSortOrder and
	// onColumnClick.
	private Cursor buildCursor() {
		final String search = searchToggle.isChecked() ? searchEdit.getText().toString().trim() : null;
		return project.getContent().queryByStatus(Application.getInstance().getState(),
				search, sortColumn, sortAscending);
	}

	// Callers pass null from the sync item and after a finished session, and the selected UUIDs
	// from the send item; the value is handed on unchanged.
	private void sendSelected(Iterable<UUID> sessionIds) {
		sendUnsentSessions(project, sessionIds);
	}

	// The selection is cleared after every sync, but the list is requeried only while resumed,
	// since onResume refreshes it anyway.
	@Override
	protected void onSyncFinished() {
		super.onSyncFinished();
		clearSelection();
		if (resumed) {
			refreshList();
		}
	}

	private void closeActivity() {
		finish();
	}

	// The watcher is attached only while search is open, so each keystroke requeries the list with
	// the new text.
	@Override
	public void afterTextChanged(Editable s) {
		if (searchToggle.isChecked()) {
			refreshList();
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// do nothing
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// do nothing
	}

	// Moves to the next status filter by clicking it, e.g. with Sent (index 1) checked it clicks
	// Deleted; returns false when the last filter or none is checked.
	@Override
	public boolean moveToNext() {
		for (int i = 0; i < statusFilters.length - 1; ++i) {
			if (statusFilters[i].isChecked()) {
				onClick(statusFilters[i + 1]);
				return true;
			}
		}
		return false;
	}

	// Moves to the previous filter, e.g. Deleted to Sent; when the first filter is checked it
	// calls super.onBackPressed directly, bypassing this class's search-closing onBackPressed, and
	// still returns true.
	@Override
	public boolean moveToPrevious() {
		for (int i = 1; i < statusFilters.length; ++i) {
			if (statusFilters[i].isChecked()) {
				onClick(statusFilters[i - 1]);
				return true;
			}
		}
		super.onBackPressed();
		return true;
	}

	// A new column sorts ascending and a repeated click flips direction: _DATE ascending, click
	// _DATE gives descending, click _TIME gives _TIME ascending. A null name always resets to
	// ascending.
	@Override
	public void onColumnClick(String name) {
		if (null == name || !name.equals(sortColumn)) {
			sortColumn = name;
			sortAscending = true;
		} else {
			sortAscending = !sortAscending;
		}
		refreshList();
		columnHeader.setSortedColumn(sortColumn);
	}

	// Runs 500 ms after a qualifying result in onActivityResult and opens a new session with
	// request code 1, the code the create button uses, so its result passes through the same
	// branch again.
	@Override
	public boolean handleMessage(Message msg) {
		final Intent intent = new Intent(this, SessionActivity.class);
		intent.setAction(getPackageName() + ".NEW_SESSION");
		intent.setData(Uri.fromParts("project", project.getFileName(), null));
		startActivityForResult(intent, 1);
		return true;
	}

	// Rows share columnSpec with the header, so a width change only needs the visible rows
	// redrawn.
	@Override
	public void onColumnsChanged() {
		sessionList.invalidateViews();
	}

	// The labels are reset to bare translated text here because refreshList keeps only the text
	// before the first space and appends the count.
	@Override
	protected void refreshToolbarButtons() {
		super.refreshToolbarButtons();
		statusFilters[0].setText(LanguageManager.translate(LanguageManager.translate("SessionList.SessionsActive")));
		statusFilters[1].setText(LanguageManager.translate(LanguageManager.translate("SessionList.SessionsSent")));
		statusFilters[2].setText(LanguageManager.translate(LanguageManager.translate("SessionList.SessionsDeleted")));
		createButton.setText(LanguageManager.translate("Toolbar.NewSession"));
		refreshList();
	}

	// Returns early when the store is deleted, leaving the list and labels as they were.
	@SuppressLint("SetTextI18n")
	private void refreshList() {
		final SessionStore store = project.getContent();
		if (store.isDeleted()) {
			return;
		}

		final SessionStore.SessionStatus state = Application.getInstance().getState();
		// Each filter is checked only for the current state, and its label is rebuilt from the
		// part before the first space plus the count, e.g. "Active (3)" becomes "Active" and then
		// "Active (5)".
		for (CheckedTextView filter : statusFilters) {
			final SessionStore.SessionStatus status = (SessionStore.SessionStatus) filter.getTag();
			final boolean checked = state.equals(status);
			filter.setChecked(checked);
			String filterText = filter.getText().toString();
			int space = filterText.indexOf(' ');
			if (space >= 0) {
				filterText = filterText.substring(0, space);
			}
			filterText += " (" + store.countByStatus(status) + ")";
			filter.setText(filterText);
		}
		// New sessions can be created only in the active view and only while no project update is
		// pending.
		createButton.setEnabled(!projectUpdated && SessionStore.SessionStatus.ACTIVE == state);
		// CursorAdapter.changeCursor closes the previous cursor, so each refresh releases the old
		// query.
		adapter.changeCursor(buildCursor());
		if (adapter.isEmpty()) {
			emptyView.setVisibility(View.VISIBLE);
			String text = LanguageManager.translate(searchToggle.isChecked()
					? "SessionList.SearchNoMatches" : "SessionList.NoSessions");
			emptyView.setText(text);

			// If the list is empty, the header, if longer, overlays emptyView,
			// hiding the text.  Move the text down to compensate.
			int fixedWidth = View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY);
			// An exact width of 10 with unbounded height yields each header's natural height
			// without a layout pass.
			int fixedUnsize = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			filterHeader.measure(fixedWidth, fixedUnsize);
			columnHeader.measure(fixedWidth, fixedUnsize);
			// The top padding stacks both header heights on the side padding, e.g. padding 16,
			// filter header 48 and column header 40 give a top padding of 104.
			final int padding = emptyView.getPaddingLeft();
			emptyView.setPadding(padding,
					padding + filterHeader.getMeasuredHeight() + columnHeader.getMeasuredHeight(),
					padding, padding);
		} else {
			// INVISIBLE rather than GONE keeps the view's place in the layout.
			emptyView.setVisibility(View.INVISIBLE);
		}
	}

	// Stored as the direction sign followed by the key, e.g. "-_TIME"; loadSortOrder splits it the
	// same way.
	private void saveSortOrder() {
		final SharedPreferences prefs = Application.getInstance().getPreferences();
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putString(sortOrderPref, (sortAscending ? "+" : "-") + sortColumn);
		editor.apply();
	}

	// Widths are keyed by column key rather than index, e.g. {"_DATE":120}, so they reattach to
	// the right column even if the order changes.
	private void saveColumnWidths() {
		// Serialise the user's column widths; widths of zero are left out.
		try {
			final JSONObject widths = new JSONObject();
			for (int i = 0; i < columnSpec.count; ++i) {
				final int width = columnSpec.getWidth(i);
				if (0 != width) {
					widths.put(columnKeys[i], width);
				}
			}
			final SharedPreferences prefs = Application.getInstance().getPreferences();
			final SharedPreferences.Editor editor = prefs.edit();
			editor.putString(columnWidthsPref, widths.toString());
			editor.apply();
		} catch (Exception ex) {
			Log.e("SessionListActivity", "Failed to serialise session list column user widths.", ex);
		}
	}

	// Every row is a ColumnRowView sharing the one columnSpec, so resizing a header column resizes
	// all rows.
	private final class SessionCursorAdapter extends CursorAdapter {

		public SessionCursorAdapter(Cursor c) {
			super(SessionListActivity.this, c);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// The UUID tag is what the click handlers read; they ignore views whose tag is null.
			final CursorRow row = new CursorRow(cursor, columnKeys, true, true);
			view.setTag(row.uuid);
			// Checks run in priority order and each row is recycled, so every branch must set or
			// reset the background. A selected row always shows the highlight. Otherwise flags bit
			// 2 wins over bit 1: flags 3 is tinted as sent, flags 1 as error, flags 0 gets no
			// background.
			if (selectedIds.containsKey(row.rowId)) {
				view.setBackgroundColor(HIGHLIGHT_COLOR);
			} else if (0 != (row.flags & 2)) {
				view.setBackgroundColor(SENT_COLOR);
			} else if (0 == (row.flags & 1)) {
				view.setBackgroundDrawable(null);
			} else {
				view.setBackgroundColor(ERROR_COLOR);
			}
			final ColumnRowView columnRow = (ColumnRowView) view;
			columnRow.setValues(row.fields);
			// Text turns red only in the active view when the project's condition fails for this
			// row; in every other case it is black.
			final int textColor = Application.getInstance().getState() == SessionStore.SessionStatus.ACTIVE
					&& !project.evaluateCondition(columnKeys, row) ? Color.RED : Color.BLACK;
			columnRow.setTextColor(textColor);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			final ColumnRowView view = new ColumnRowView(context);
			view.setColumnSpec(columnSpec);
			return view;
		}
	}

	/**
	 * Builds the list column keys from the project's field names, keeping
	 * project items and the _DATE and _TIME columns.
	 * <p/>
	 * Falls back to _TIME and _DATE when no column is found, and adds
	 * _DATE when only one is found.
	 */
	private String[] buildColumns() {
		ArrayList<String> columnKeys = new ArrayList<>();
		for (String key : project.getTags()) {
			FormField field = project.getItem(key);
			// A tag is kept only if the project has an item for it or it is a built-in date or
			// time column, e.g. tags [a, _DATE, x] where only a has an item give [a, _DATE].
			if (field != null || "_DATE".equals(key) || "_TIME".equals(key)) {
				columnKeys.add(key);
			}
		}
		// With nothing kept the list becomes [_TIME, _DATE]; with one key, e.g. [a], it becomes
		// [a, _DATE].
		if (0 == columnKeys.size()) {
			columnKeys.add("_TIME");
			columnKeys.add("_DATE");
		} else if (1 == columnKeys.size()) {
			columnKeys.add("_DATE");
		}

		return columnKeys.toArray(new String[0]);
	}

	// The order matters: columnKeys must exist before columnSpec and the titles, and both
	// preference keys must be set before loadSortOrder and loadColumnWidths read them.
	private void buildHeader() {
		columnKeys = buildColumns();
		columnSpec = new ColumnRowView.ColumnSpec(columnKeys.length);
		columnHeader.setColumns(columnSpec, columnKeys, buildColumnTitles(), this);
		columnWidthsPref = String.format("column widths: %d", project.getRevision());
		sortOrderPref = String.format("column sort: %d", project.getRevision());
		loadSortOrder();
		loadColumnWidths();
	}

	// Compact projects show field labels where a field exists; other projects show the raw keys.
	private String[] buildColumnTitles() {
		String[] titles = new String[columnKeys.length];
		for (int i = 0; i < titles.length; ++i) {
			final String key = columnKeys[i];
			switch (key) {
				case "_TIME":
					titles[i] = LanguageManager.translate("SessionList.ColumnTime");
					break;
				case "_DATE":
					titles[i] = LanguageManager.translate("SessionList.ColumnDate");
					break;
				default:
					if (project.isCompact()) {
						FormField field = project.getItem(key);
						if (field != null) {
							titles[i] = field.label;
						} else {
							titles[i] = key;
						}
					} else {
						titles[i] = key;
					}
					break;
			}
		}
		return titles;
	}

	// The default "+_DATE" sorts ascending by date; the first character gives the direction and
	// the rest the key. A key no longer among the columns falls back to _DATE but keeps the stored
	// direction.
	private void loadSortOrder() {
		final SharedPreferences prefs = Application.getInstance().getPreferences();
		final String order = prefs.getString(sortOrderPref, "+_DATE");
		sortAscending = order.startsWith("+");
		String sortColumn = order.substring(1);
		boolean found = false;
		for (String columnKey : columnKeys) {
			if (columnKey.equals(sortColumn)) {
				found = true;
				break;
			}
		}
		this.sortColumn = found ? sortColumn : "_DATE";
		columnHeader.setSortedColumn(this.sortColumn);
	}

	// Only columns with a stored width are set; the rest keep the new spec's defaults. A
	// JSONException stops the loop and keeps widths already applied.
	private void loadColumnWidths() {
		try {
			final SharedPreferences prefs = Application.getInstance().getPreferences();
			final String widths = prefs.getString(columnWidthsPref, "{}");
			final JSONObject prevColumnWidths = new JSONObject(widths);
			for (int i = 0; i < columnKeys.length; ++i) {
				if (prevColumnWidths.has(columnKeys[i])) {
					final int width = prevColumnWidths.getInt(columnKeys[i]);
					columnSpec.setWidth(i, width);
				}
			}
		} catch (JSONException ex) {
			Log.e("SessionListActivity", "Failed to deserialise session list column user widths.", ex);
		}
	}

	// Ignored while an update is pending. RESULT_OK is -1, so a result code of 1 never reaches the
	// second branch: 1 sends sessions in the active view, while OK from a new-session request on a
	// hidden project queues another new session.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (projectUpdated) {
			return;
		}
		if (1 == resultCode) {
			// If we are showing the active list, send the sessions
			if (Application.getInstance().getState() == SessionStore.SessionStatus.ACTIVE) {
				sendSelected(null);
			}
		} else if (1 == requestCode && RESULT_OK == resultCode && project.isHidden()) {
			// The elapsed real time clock is monotonic, unlike currentTimeMillis(),
			// so the difference between two readings is reliable. Requests within
			// three seconds of the last one are ignored.
			final long now = SystemClock.elapsedRealtime();
			// For example, accepted results at 10000 ms and 11500 ms: the second is ignored; one
			// at 13000 ms is accepted.
			if (now - lastRequestTime >= 3000) {
				this.lastRequestTime = now;
				// Dropping any queued message first keeps at most one pending new-session request.
				handler.removeMessages(MSG_NEW_SESSION);
				handler.sendEmptyMessageDelayed(MSG_NEW_SESSION, 500);
			}
		}
	}

	// The first back press closes the search field; only the next one reaches the parent.
	@Override
	public void onBackPressed() {
		if (searchToggle.isChecked()) {
			onClick(searchToggle);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View view) {
		// Request code 1 marks new-session results for onActivityResult.
		if (view == createButton) {
			final Intent intent = new Intent(this, SessionActivity.class);
			intent.setAction(getPackageName() + ".NEW_SESSION");
			intent.setData(Uri.fromParts("project", project.getFileName(), null));
			startActivityForResult(intent, 1);
		} else if (view == this.menuButton) {
			// A fresh popup is inflated and prepared on every press, so it always matches the
			// current selection and connection state.
			PopupOptionsMenu menu = new PopupOptionsMenu();
			Menu menuView = menu.createMenu();
			onCreateOptionsMenu(menuView);
			onPrepareOptionsMenu(menuView);
			menu.show();
		} else if (view == searchToggle) {
			searchToggle.setChecked(!searchToggle.isChecked());
			searchEdit.setVisibility(searchToggle.isChecked() ? View.VISIBLE : View.GONE);
			// The watcher is removed before setText("") so clearing the field does not trigger a
			// second refresh; it is added back only when search opens.
			searchEdit.removeTextChangedListener(this);
			final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (searchToggle.isChecked()) {
				searchEdit.requestFocus();
				searchEdit.addTextChangedListener(this);
				imm.showSoftInput(searchEdit, 0);
			} else {
				searchEdit.setText("");
				imm.hideSoftInputFromWindow(searchEdit.getApplicationWindowToken(), 0);
			}
			// The selection is dropped whenever search opens or closes.
			selectedIds.clear();
			refreshList();
		} else {
			// A status filter stores its tagged status in the application state, which
			// buildCursor, the menus and the row colours all read; other views fall through to the
			// parent.
			for (CheckedTextView filter : statusFilters) {
				if (filter != view) {
					continue;
				}
				final SessionStore.SessionStatus status = (SessionStore.SessionStatus) filter.getTag();
				Application.getInstance().setState(status);
				selectedIds.clear();
				refreshList();
				return;
			}
			super.onClick(view);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return onOptionsItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every new list starts in the active view, whatever state was left before.
		Application.getInstance().setState(SessionStore.SessionStatus.ACTIVE);
		try {
			final Uri uri = getIntent().getData();
			// Any failure, a missing URI included, shows a toast and finishes before
			// setContentView, so the views and adapter stay null.
			if (null == uri) {
				throw new Exception("No URI");
			}
			project = Project.open(this, uri.getSchemeSpecificPart());
			final SessionStore store = project.getContent();
			// The store is normalised and purged before any query runs against it.
			store.normalizeStatuses();
			store.purgeOldDefault();
		} catch (Exception ex) {
			final String message = LanguageManager.format("Project.FailedToOpen", ex.getLocalizedMessage());
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		setContentView(R.layout.session_list_activity);
		columnHeader = (HeaderColumns) findViewById(R.id.columns);
		sessionList = (ListView) findViewById(R.id.sessions);
		emptyView = (TextView) findViewById(R.id.empty);
		createButton = (Button) findViewById(R.id.create);

		// buildHeader needs both the opened project and columnHeader found above.
		buildHeader();

		filterHeader = getLayoutInflater().inflate(R.layout.session_status_filter,
				sessionList, false);
		// Filter i is tagged with SessionStatus.fromCode(i), so the array order follows the status
		// codes.
		statusFilters = new CheckedTextView[3];
		statusFilters[0] = (CheckedTextView) filterHeader.findViewById(R.id.filter_active);
		statusFilters[1] = (CheckedTextView) filterHeader.findViewById(R.id.filter_sent);
		statusFilters[2] = (CheckedTextView) filterHeader.findViewById(R.id.filter_deleted);
		searchToggle = (CheckedImageView) filterHeader.findViewById(R.id.filter_search);
		searchEdit = (EditText) filterHeader.findViewById(R.id.search_edit);

		statusFilters[0].setText(LanguageManager.translate(LanguageManager.translate("SessionList.SessionsActive")));
		statusFilters[1].setText(LanguageManager.translate(LanguageManager.translate("SessionList.SessionsSent")));
		statusFilters[2].setText(LanguageManager.translate(LanguageManager.translate("SessionList.SessionsDeleted")));
		searchEdit.setHint(LanguageManager.translate(LanguageManager.translate("SessionList.SearchHint")));

		try {
			for (int i = 0; i < statusFilters.length; ++i) {
				statusFilters[i].setOnClickListener(this);
				statusFilters[i].setTag(SessionStore.SessionStatus.fromCode(i));
			}
			searchToggle.setOnClickListener(this);
		} catch (Exception ignored) {
			// ignored
		}

		// The spacer is measured with the same fixed width of 10 and unbounded height as in
		// refreshList, so its height equals the column header's.
		headerSpacer = new View(this);
		final int width = View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY);
		final int height = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		columnHeader.measure(width, height);
		headerSpacer.setLayoutParams(new ListView.LayoutParams(
				ListView.LayoutParams.MATCH_PARENT, columnHeader.getMeasuredHeight()));
		// Headers added with isSelectable false do not respond to item clicks.
		sessionList.addHeaderView(filterHeader, null, false);
		sessionList.addHeaderView(headerSpacer, null, false);

		adapter = new SessionCursorAdapter(buildCursor());
		sessionList.setAdapter(adapter);
		sessionList.setOnScrollListener(this);
		// Called once with a null view; the handler body ignores its arguments.
		onScrollStateChanged(null, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		sessionList.setOnItemClickListener(this);
		// From API 24 a long click opens the popup menu; older versions use the registered context
		// menu.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			sessionList.setOnItemLongClickListener(this);
		} else {
			registerForContextMenu(sessionList);
		}
		createButton.setOnClickListener(this);
		setTitle(project.getTitle());
	}

	// The long-pressed row joins the selection first, so onCreateOptionsMenu sees at least one
	// selected row.
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
		final AdapterView.AdapterContextMenuInfo sessionInfo = (AdapterView.AdapterContextMenuInfo) info;
		final UUID uuid = (UUID) sessionInfo.targetView.getTag();
		if (null == uuid) {
			return;
		}
		if (!selectedIds.containsKey(sessionInfo.id)) {
			selectedIds.put(sessionInfo.id, uuid);
			adapter.notifyDataSetInvalidated();
		}
		onCreateOptionsMenu(menu);
		onPrepareOptionsMenu(menu);
	}

	// The menu resource follows the selection size: 0 gives the list menu, 1 the single-session
	// menu, 2 or more the multiple-sessions menu.
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final int count = selectedIds.size();
		final int resourceId;
		if (0 == count) {
			resourceId = R.menu.sessions_list;
		} else if (1 == count) {
			resourceId = R.menu.single_session;
		} else {
			resourceId = R.menu.multiple_sessions;
		}
		getMenuInflater().inflate(resourceId, menu);

		LanguageManager.getInstance().translateMenu(menu);

		return true;
	}

	// The pending new-session message is dropped, and widths, sort order and cursor are handled
	// only when onCreate got as far as the adapter; close errors are swallowed.
	@Override
	public void onDestroy() {
		handler.removeMessages(MSG_NEW_SESSION);
		if (null != adapter) {
			saveColumnWidths();
			saveSortOrder();
			try {
				if (null != adapter.getCursor()) {
					adapter.getCursor().close();
				}
			} catch (Exception ignored) {
				// swallow exception if cursor fails to close
			}
		}
		super.onDestroy();
	}

	// While any row is selected, taps toggle selection: selected {5}, tap 7 gives {5, 7}, tap 5
	// gives {7}, tap 7 gives {}, and the next tap opens a session with request code 3.
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final UUID uuid = (UUID) view.getTag();
		if (null == uuid) {
			return;
		}
		if (!selectedIds.isEmpty()) {
			if (selectedIds.containsKey(id)) {
				selectedIds.remove(id);
			} else {
				selectedIds.put(id, uuid);
			}
			adapter.notifyDataSetChanged();
		} else {
			final Intent intent = new Intent(this, SessionActivity.class);
			intent.setAction(getPackageName() + ".OPEN_SESSION");
			intent.setData(Uri.fromParts("project", project.getFileName(), uuid.toString()));
			startActivityForResult(intent, 3);
		}
	}

	// A long click only adds to the selection, never removes, and returns true to consume the
	// click.
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		UUID uuid = (UUID) view.getTag();
		if (uuid == null) {
			return false;
		}

		if (!selectedIds.containsKey(id)) {
			selectedIds.put(id, uuid);
			adapter.notifyDataSetInvalidated();
		}

		PopupOptionsMenu menu = new PopupOptionsMenu();
		Menu menuView = menu.createMenu();
		onCreateOptionsMenu(menuView);
		onPrepareOptionsMenu(menuView);
		menu.show();

		return true;
	}

	// Shared handler for the toolbar, popup and context menus.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final SessionStore store = project.getContent();
		int id = item.getItemId();
		if (id == R.id.sync) {
			sendSelected(null);
			return true;
		}
		if (id == R.id.send) {
			sendSelected(selectedIds.values());
			return true;
		}
		// Acts only with exactly one row selected; the selection is cleared before the duplicate
		// opens with request code 2.
		if (id == R.id.duplicate) {
			if (selectedIds.size() == 1) {
				final UUID uuid = selectedIds.values().iterator().next();
				clearSelection();
				final Intent intent = new Intent(this, SessionActivity.class);
				intent.setAction(getPackageName() + ".DUPLICATE_SESSION");
				intent.setData(Uri.fromParts("project", project.getFileName(), uuid.toString()));
				startActivityForResult(intent, 2);
			}
			return true;
		}
		// Flags use row ids (the map keys), while sending uses UUIDs (the values).
		if (id == R.id.mark) {
			store.setFlags(selectedIds.keySet(), true);
			clearSelection();
			refreshList();
			return true;
		}
		if (id == R.id.unmark) {
			store.setFlags(selectedIds.keySet(), false);
			clearSelection();
			refreshList();
			return true;
		}
		// Confirmation appears only for plain-text projects. keySet is a live view of the map, so
		// the listener acts on the selection as it is when Yes is pressed.
		if (id == R.id.delete) {
			if (project.isPlainText()) {
				MessageDialog dialog = new MessageDialog(this, LanguageManager.translate("SessionList.ConfirmDeleteTitle"));
				String message;
				if (selectedIds.size() == 1) {
					message = LanguageManager.translate("SessionList.ConfirmDeleteSelectionSingular");
				} else {
					message = LanguageManager.format("SessionList.ConfirmDeleteSelectionPlural", selectedIds.size());
				}
				dialog.setMessage(message);
				dialog.setYesButton(LanguageManager.translate("System.Delete"), new DeleteConfirmListener(selectedIds.keySet()));
				dialog.show();
			}
			return true;
		}
		if (id == R.id.mark_all) {
			// Passes null instead of ids.
			store.setFlags(null, true);
			clearSelection();
			refreshList();
			return true;
		}
		if (id == R.id.unmark_all) {
			store.setFlags(null, false);
			clearSelection();
			refreshList();
			return true;
		}
		if (id == R.id.delete_all) {
			// The count is the adapter's, so it reflects only the rows shown by the current status
			// and search.
			if (adapter.getCount() > 0 && project.isPlainText()) {
				MessageDialog dialog = new MessageDialog(this, LanguageManager.translate("SessionList.ConfirmDeleteTitle"));
				String message;
				if (adapter.getCount() == 1) {
					message = LanguageManager.translate("SessionList.ConfirmDeleteSessionSingular");
				} else {
					message = LanguageManager.format("SessionList.ConfirmDeleteSessionsPlural", adapter.getCount());
				}
				dialog.setMessage(message);
				dialog.setYesButton(LanguageManager.translate("System.Delete"), new DeleteConfirmListener(null));
				dialog.show();
			}
			return true;
		}
		if (id == R.id.connect) {
			try {
				// Failures are shown in a dialog instead of propagating.
				connection.reconnect();
			} catch (Exception e) {
				MessageDialog.showException(this, LanguageManager.translate("Network.ErrorTitle"), e);
			}
			return true;
		}
		if (id == R.id.disconnect) {
			connection.disconnect();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// Reads the state when Yes is pressed: in the deleted view it removes the given rows
	// permanently, or all deleted ones when ids is null; otherwise it moves them to DELETED from
	// the current status.
	private final class DeleteConfirmListener implements MessageDialog.ButtonListener {
		private final Iterable<Long> ids;

		public DeleteConfirmListener(Iterable<Long> ids) {
			this.ids = ids;
		}

		@Override
		public void onButtonClick(int button) {
			final SessionStore store = project.getContent();
			if (Application.getInstance().getState() == SessionStore.SessionStatus.DELETED) {
				if (null != ids) {
					store.deleteSessions(ids);
				} else {
					store.deleteDeleted();
				}
			} else {
				store.markSessionsWithStatus(ids, SessionStore.SessionStatus.DELETED, Application.getInstance().getState());
			}
			clearSelection();
			refreshList();
		}
	}

	@Override
	protected void onPause() {
		// A queued new session must not start after the activity leaves the foreground.
		handler.removeMessages(MSG_NEW_SESSION);
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean activeMode = Application.getInstance().getState() == SessionStore.SessionStatus.ACTIVE;
		if (selectedIds.isEmpty()) {
			// Connect and disconnect are mutually exclusive; a connection still in progress counts
			// as connected.
			boolean connected = connection.isConnected() || connection.isConnecting();
			setItemVisible(menu, R.id.connect, !connected);
			setItemVisible(menu, R.id.disconnect, connected);
			setItemVisible(menu, R.id.delete_all, project.isPlainText());
			setItemVisible(menu, R.id.mark_all, activeMode);
			setItemVisible(menu, R.id.unmark_all, activeMode);
		} else {
			setItemVisible(menu, R.id.delete, project.isPlainText());
			setItemVisible(menu, R.id.mark, activeMode);
			setItemVisible(menu, R.id.unmark, activeMode);
			final MenuItem duplicate = menu.findItem(R.id.duplicate);
			if (null != duplicate) {
				// The "prevent_duplicate" preference hides duplication; it defaults to false.
				duplicate.setVisible(!Application.getInstance().getPreferences().getBoolean("prevent_duplicate", false));
			}
			final MenuItem send = menu.findItem(R.id.send);
			if (null != send) {
				// A single selected session with flag 1 set cannot be sent
				final boolean flaggedSingle = activeMode && 1 == selectedIds.size()
						&& 0 != (project.getContent().getFlags(selectedIds.values().toArray(new UUID[1])[0])
						& 1);
				send.setVisible(activeMode && !flaggedSingle);
			}
		}
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Requeries on every resume, picking up changes made in SessionActivity.
		refreshList();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// While the filter header is visible the column header follows the spacer's top minus the
		// divider, clamped at 0: spacer top 60 and divider 2 give 58, spacer top 1 gives 0. Once
		// scrolled past, it stays at 0.
		int columnsTop = 0;
		if (firstVisibleItem <= 0 || visibleItemCount <= 0) {
			int top = headerSpacer.getTop() - sessionList.getDividerHeight();
			columnsTop = top < 0 ? 0 : top;
		}
		columnHeader.setTranslationY(columnsTop);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	protected void onOutSession(String projectId, int projectVersion) {
		// Only sessions of this project and version cause a requery.
		if (null != project && project.matches(projectId, projectVersion)) {
			refreshList();
		}
	}

	@Override
	protected void onRemoveProject(String projectId, int projectVersion) {
		// A removed project is handled exactly as an updated one.
		onUpdateProject(projectId, projectVersion);
	}

	@Override
	protected void onUpdateProject(String projectId, int projectVersion) {
		if (null != project && project.matches(projectId, projectVersion)) {
			// When not resumed and without an open session the list just closes; otherwise it is
			// disabled and dimmed until the prompt is answered.
			if (!resumed && null == project.getSession()) {
				closeActivity();
			} else {
				projectUpdated = true;
				sessionList.setEnabled(false);
				createButton.setEnabled(false);
				menuButton.setEnabled(false);
				// Dimming is applied only from API 21.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					sessionList.setAlpha(0.5f);
				}
				refreshPrompt();
			}
		}
	}

	private final class ProjectReloadListener implements UpdatePromptActivity.ConfirmCallback {
		@Override
		public void onCancel() {
			closeActivity();
		}

		@Override
		public void onConfirm() {
			// A deleted store cannot be reopened, so the list closes as if cancelled.
			if (project.getContent().isDeleted()) {
				onCancel();
				return;
			}
			// The update closed the old project; the list goes on with the new revision.
			try {
				// Reopened by file name; any failure closes the list.
				project = Project.open(SessionListActivity.this, project.getFileName());
			} catch (Exception ex) {
				onCancel();
				return;
			}
			projectUpdated = false;
			menuButton.setEnabled(true);
			sessionList.setEnabled(true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				sessionList.setAlpha(1.0f);
			}
			// The new revision brings its own columns, title and preference keys. Rows made for
			// the old columns are dropped by setting the adapter again.
			buildHeader();
			sessionList.setAdapter(adapter);
			setTitle(project.getTitle());
			refreshPrompt();
			refreshList();
		}
	}

	@Override
	protected void buildPrompt() {
		if (projectUpdated) {
			showPrompt(LanguageManager.translate("SessionList.ProjectUpdated"),
					LanguageManager.translate("SessionList.ProjectUpdateReload"),
					LanguageManager.translate("SessionList.ProjectUpdateReloadButton"),
					null, new ProjectReloadListener());
		} else {
			super.buildPrompt();
		}
	}
}
