/*
 * A form field that offers a list of rows with named columns and stores the chosen row's value
 * text as its own value. Rows come from one of three places: another field's list or text, a local
 * text file, or the configured items, which a cached file may replace. refresh sorts the rows and
 * may put a blank row first, then applyFilter builds the filtered list, using another field's
 * value as the filter. Both the popup and the inline list index into that filtered list.
 * updateDisplay reads the current value back to mark selected rows, rebuild the value and copy
 * their columns to other points. In multi-select mode the value is each item followed by separator
 * and space, e.g. "A; B; ".
 */
package com.quanolix.app.project;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quanolix.app.activities.Application;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

import app.relay.PointValue;
import ui.ChoicePopup;
import ui.ItemList;

public final class UltraDropPoint extends FormField implements View.OnClickListener, ChoicePopup.ChoiceListener, ItemList.ItemListener {
	/**
	 * One row: values holds one cell per entry of columns. Display and value texts are resolved on
	 * first use and then cached, which is sound because both formats are final.
	 */
	private final class DropItem implements Comparable<DropItem> {
		private final String[] values;
		private String cachedDisplay, cachedValue;
		
		/**
		 * Builds the blank row, with one empty string per column.
		 */
		public DropItem() {
			values = new String[columns.length];
			Arrays.fill(values, "");
		}
		
		/**
		 * The array is stored as given, and callers size it to columns.length.
		 */
		public DropItem(String[] values) {
			this.values = values;
		}
		
		// Uses the preferred column directly, otherwise expands <% name %> placeholders in the format
		private String resolveText(String format, int prefVal) {
			// displayColumn or valueColumn is set only when the format is a single placeholder
			// naming a column, so this shortcut skips parsing; -1 falls through to expansion.
			if (prefVal >= 0 && prefVal < values.length) {
				return values[prefVal];
			}
			
			StringBuilder res = new StringBuilder();
			int prev = 0;
			
			while (true) {
				int st = format.indexOf("<%", prev);
				// indexOf returns -1 when no further "<%" exists, and -1 is below prev, so the
				// rest of the format is appended literally.
				if (st < prev) {
					res.append(format.substring(prev));
					break;
				} else {
					if (prev < st) {
						res.append(format.substring(prev, st));
					}
					st += 2;

					int ed = format.indexOf("%>", st);
					// A "<%" with no closing "%>" ends expansion, leaving out the text from that
					// marker on.
					if (ed < st) {
						break;
					}
					
					// With columns Code and Name, values "7" and "Seven", and the format "<% Code
					// %> - <% Name %>", the result is "7 - Seven"; an unknown name Foo yields
					// "(Foo: not found)".
					String name = format.substring(st, ed).trim();
					for (int i = 0; i < columns.length; i++) {
						if (columns[i].equalsIgnoreCase(name)) {
							res.append(values[i]);
							name = null;
							break;
						}
					}
					
					if (name != null) {
						res.append("(").append(name).append(": not found)");
					}
					
					prev = ed + 2;
				}
			}
			
			return res.toString();
		}
		
		@Override
		public int compareTo(DropItem another) {
			// Orders rows by their case-sensitive display text; refresh uses this when sorting is
			// enabled.
			return getDisplayText().compareTo(another.getDisplayText());
		}
		
		public String getDisplayText() {
			if (cachedDisplay == null) {
				cachedDisplay = resolveText(displayFormat, displayColumn);
			}
			return cachedDisplay;
		}
		
		public String getValueText() {
			if (cachedValue == null) {
				cachedValue = resolveText(outputFormat, valueColumn);
			}
			return cachedValue;
		}
		
		/**
		 * No bounds check is made; callers pass an index into columns.
		 */
		public String getColumnValue(int column) {
			return values[column];
		}
	}
	
	private final boolean displayMode;
	private final int width;
	private final boolean multiSelect;
	/**
	 * separatorWithSpace joins items in a multi-select value, and separatorLength is how far the
	 * matching code looks back before a hit.
	 */
	private final String separator, separatorWithSpace;
	private final int separatorLength;
	private final String outputFormat, displayFormat;
	
	private final String filterPoint, filterColumn;
	private final boolean filterAll;
	/**
	 * As applied in applyFilter, 0 means case-insensitive equality, 1 means contains and 2 means
	 * starts with; any other value lets every row through.
	 */
	private final int filterCondition;
	private final boolean expandLock;
	private final String sharePoint;
	private final boolean insertBlankItem;
	private final boolean sortItems;
	
	/**
	 * columnPoints holds, per column, the name of a point that receives that column's values from
	 * the selected rows.
	 */
	private final String[] columns, columnPoints;
	private int valueColumn = -1, displayColumn = -1;
	
	private FormField sourcePoint;
	/**
	 * Not final, because onReady may swap in another drop point's list object, which the two
	 * fields then share.
	 */
	private ArrayList<DropItem> items = new ArrayList<DropItem>();
	/**
	 * Every index coming from the popup or the item list refers to this list, not to items.
	 */
	private final List<DropItem> filtered = new ArrayList<DropItem>();
	
	private ChoicePopup popup;
	private TextView displayView;
	private ItemList itemList;
	
	@SuppressLint("SdCardPath")
	public UltraDropPoint(CustomPoint cp) {
		super(cp);
		
		// A nonzero displaymode shows an inline item list; zero shows a text view that opens a
		// popup.
		displayMode = cp.getInt("displaymode", 0) != 0;
		width = cp.getInt("Size", 0);
		multiSelect = cp.getBoolean("MultiSelect", false);
		separator = cp.getString("Separator", ";");
		separatorWithSpace = separator + " ";
		separatorLength = separatorWithSpace.length();
		outputFormat = cp.getString("Format.Output", "<% Value %>");
		displayFormat = cp.getString("Format.Display", "<% Display %>");
		
		filterPoint = cp.getString("Filter.Point", null);
		filterColumn = cp.getString("Filter.Column", null);
		filterAll = cp.getBoolean("Filter.All", false);
		filterCondition = cp.getInt("Filter.Condition", 0);
		expandLock = cp.getBoolean("Expand.Lock", true);
		sharePoint = cp.getString("Share.Point", null);
		insertBlankItem = cp.getBoolean("insertblankitem", false);
		sortItems = cp.getBoolean("sortitems", false);
		
		columns = new String[cp.getInt("Column.Count", 0)];
		columnPoints = new String[columns.length];
		// Spaces are removed so "<% Value %>" compares equal to "<%Value%>". The default output
		// format with a column named Value therefore sets valueColumn to that column's index.
		String of = outputFormat.replace(" ", ""), df = displayFormat.replace(" ", "");
		
		for (int i = 0; i < columns.length; i++) {
			String prefix = "Column." + (i + 1);
			columns[i] = cp.getString(prefix + ".Name", "");
			columnPoints[i] = cp.getString(prefix + ".Point", null);
			
			if (of.equalsIgnoreCase("<%" + columns[i] + "%>"))
				valueColumn = i;
			if (df.equalsIgnoreCase("<%" + columns[i] + "%>"))
				displayColumn = i;
		}
		
		// With a shared source the rows arrive in onReady, so nothing is loaded here.
		if (sharePoint != null) {
			return;
		}
		
		String localPath = cp.getString("Dynamic.LocalPath", null);
		if (localPath != null && !localPath.isEmpty()) {
			// Backslashes become slashes and "/My Documents/" becomes "/sdcard/", so "\My
			// Documents\list.txt" opens "/sdcard/list.txt".
			File varFile = new File(localPath.replace("\\", "/").replace("/My Documents/", "/sdcard/"));
			loadFile(varFile);
			return;
		}

		loadItems(cp);
		
		String localFN = cp.getString("dynamic.desktoppath", "");
		boolean localSave = cp.getBoolean("dynamic.desktopsave", false);
		boolean localMonitor = cp.getBoolean("dynamic.desktopmonitor", false);
		
		// Only when both flags are set and a name is given. A cached file found under the key
		// built from the project revision replaces the configured items, because parseItems clears
		// them first.
		if (localSave && localMonitor && localFN.length() > 0) {
			Application app = Application.getInstance();
			String cacheKey = app.buildCacheFileName(project.getRevision(), localFN);
			
			File varFile = new File(app.getApplicationContext().getFilesDir(), cacheKey);
			if (varFile.exists()) {
				loadFile(varFile);
			}
		}
	}
	
	private void loadFile(File varFile) {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(varFile);
			
			BufferedInputStream bis = new BufferedInputStream(fis);
			// The mark lets reset return to the first byte when no byte order mark is recognised,
			// so those bytes are still parsed as data.
			bis.mark(4);
			int byte1 = bis.read(), byte2 = bis.read();
			String charset;
			
			// Pick the charset from the byte order mark, defaulting to Latin-1
			if (byte1 == 0xFE && byte2 == 0xFF) {
				charset = "UTF-16BE";
			} else if (byte1 == 0xFF && byte2 == 0xFE) {
				charset = "UTF-16LE";
			} else if (byte1 == 0xEF && byte2 == 0xBB && bis.read() == 0xBF) {
				charset = "UTF-8";
			} else {
				bis.reset();
				charset = "ISO-8859-1";
			}
			
			parseItems(new Scanner(bis, charset));
		} catch (Exception ex) {
			// A failure to open or read the file is reported as a long toast and is not rethrown.
			Toast.makeText(Application.getInstance(), ex.toString(), Toast.LENGTH_LONG).show();
		} finally {
			try {
				// Closing the file stream releases the file, and errors from closing are ignored.
				if (fis != null) fis.close();
			} catch (Exception ex) {}
		}
	}
	
	private void loadItems(CustomPoint cp) {
		int chunkCount = cp.getInt("Chunks.Count", 0);
		
		// In chunked form the Chunk.1 to Chunk.N strings form one tab-separated run of cells,
		// taken columns.length at a time with no row marker. For two columns, "a\tb\tc\td" and
		// Items.Count 2 give [a,b] and [c,d].
		if (chunkCount > 0) {
			StringBuilder data = new StringBuilder();
			for (int i = 1; i <= chunkCount; i++) {
				data.append(cp.getString("Chunk." + i, ""));
			}
			
			int prev = 0, tabIdx, itemCount = cp.getInt("Items.Count", 0);
			boolean endMost = false;
			
			for (int i = 0; i < itemCount; i++) {
				String[] values = new String[columns.length];
				
				// Once the data runs out, the remaining rows are still created, with every column
				// empty, so Items.Count rows always exist.
				if (endMost) {
					for (int j = 0; j < columns.length; j++) {
						values[j] = "";
					}					
				} else {
					for (int j = 0; j < columns.length; j++) {
						tabIdx = data.indexOf("\t", prev);
						
						// The last cell takes the rest of the data. The inner loop then moves j
						// past the end, so the outer column loop stops too.
						if (tabIdx < 0) {
							values[j] = data.substring(prev);
							
							for (j++; j < columns.length; j++) {
								values[j] = "";
							}
							
							endMost = true;
						} else {
							values[j] = data.substring(prev, tabIdx);
							
							prev = tabIdx + 1;
						}
					}
				}
				
				items.add(new DropItem(values));
			}
		} else {
			// Cells are read from keys "Items.<row>.<column>", both counted from 1, and missing
			// keys give "".
			int itemCount = cp.getInt("Items.Count", 0);
			
			for (int i = 0; i < itemCount; i++) {
				String[] values = new String[columns.length];
				String prefix = "Items." + (i + 1) + ".";
				
				for (int j = 0; j < columns.length; j++) {
					values[j] = cp.getString(prefix + (j + 1), "");
				}
				
				items.add(new DropItem(values));
			}
		}
	}
	
	private void parseItems(Scanner scanner) {
		// Clearing first makes a reparse replace the rows instead of appending to them.
		items.clear();
		String delimiter = null;
		
		while (scanner.hasNextLine()) {
			String line = scanner.nextLine();
			if (line.isEmpty()) {
				continue;
			}
			
			// The first separator found in the data decides the delimiter for all lines
			if (delimiter == null) {
				int tabPos = line.indexOf('\t');
				int semPos = line.indexOf(';');
				
				// The first non-empty line with a tab or semicolon fixes the delimiter: "a;b\tc"
				// picks ";". Lines before that become single-column rows.
				if (tabPos >= 0 && (tabPos < semPos || semPos < 0)) {
					delimiter = "\t";
				} else if (semPos >= 0 && (semPos < tabPos || tabPos < 0)) {
					delimiter = ";";
				}
			}
			
			String[] values;
			if (delimiter != null) {
				// String.split drops trailing empty strings, so "a;;" gives ["a"], and the padding
				// below restores the missing cells.
				values = line.split(delimiter);
			} else {
				values = new String[] {line};
			}
			
			// Every row is normalised to exactly columns.length trimmed cells: extra cells are
			// dropped and missing ones become "".
			if (values.length == columns.length) {
				for (int i = 0; i < columns.length; i++) {
					values[i] = values[i].trim();
				}
			} else {
				String[] newValues = new String[columns.length];
				for (int i = 0; i < columns.length; i++) {
					newValues[i] = (i < values.length) ? values[i].trim() : "";
				}
				values = newValues;
			}
			
			items.add(new DropItem(values));
		}
	}
	
	private void parseText(String value) {
		parseItems(new Scanner(value));
	}
	
	/**
	 * Rebuilds filtered from items, then refreshes whichever views exist. Filtering is active only
	 * when the filter point exists and filterColumn names a column.
	 */
	private void applyFilter() {
		filtered.clear();
		
		FormField filterSrc = null;
		String cmpVal = null;
		int filterIdx = -1;
		boolean canFilter = filterPoint != null && filterColumn != null;
		
		if (canFilter && null != (filterSrc = PointRegistry.findPoint(filterPoint))) {
			PointValue filterValue = filterSrc.value;
			String val = filterValue != null ? filterValue.toString() : null;
			
			if (val != null) {
				if (val.length() != 0) {
					// Contains and starts-with compare against item text in lower case, so the
					// filter text is lowered too; equality already ignores case.
					if (filterCondition == 1 || filterCondition == 2) {
						cmpVal = val.toLowerCase();
					} else {
						cmpVal = val;
					}
				}
			} else {
				cmpVal = val;
			}
			
			for (int i = 0; i < columns.length; i++) {
				if (columns[i].equalsIgnoreCase(filterColumn)) {
					filterIdx = i;
					break;
				}
			}
			
			// If no column matches filterColumn, filtering is turned off and every row is shown.
			canFilter = filterSrc != null && filterIdx >= 0;
		} else {
			canFilter = false;
		}
		
		for (DropItem item : items) {
			if (!canFilter) {
				filtered.add(item);
			} else if (cmpVal != null) {
				String itemVal = item.getColumnValue(filterIdx);
				
				switch (filterCondition) {
				case 0:
					if (!itemVal.equalsIgnoreCase(cmpVal)) continue;
					break;
				case 1:
					if (!itemVal.toLowerCase().contains(cmpVal)) continue;
					break;
				case 2:
					if (!itemVal.toLowerCase().startsWith(cmpVal)) continue;
					break;
				}
				
				filtered.add(item);
			} else if (filterAll) {
				filtered.add(item);
			}
		}
		
		// This repeats the blank-row rule from refresh, because the filter may have removed
		// refresh's blank row; a filter that matches nothing still leaves the blank row.
		if (!multiSelect && insertBlankItem && !displayMode && items.size() > 0) {
			if (filtered.isEmpty() || !filtered.get(0).getValueText().equals("")) {
				filtered.add(0, new DropItem());
			}
		}
		
		// The inline list is given the new texts and has its checks redrawn; an open popup
		// re-reads its count and texts.
		if (itemList != null) {
			pushItemsToList();
			updateDisplay(false, false);
		}
		
		ChoicePopup pop = popup;
		if (pop != null) {
			pop.refreshItems();
		}
	}
	
	private void refresh() {
		if (sortItems) {
			// Sorting comes before the blank row is inserted, so the blank row stays first.
			Collections.sort(items);
		}
		
		if (!multiSelect && insertBlankItem && !displayMode && items.size() > 0) {
			// The check stops a second blank row when the same list is refreshed again, including
			// a list shared with another drop point.
			if (!items.get(0).getValueText().equals("")) {
				items.add(0, new DropItem());
			}
		}
		
		applyFilter();
	}
	
	private void pushItemsToList() {
		if (itemList == null) {
			return;
		}
		
		String[] texts = new String[filtered.size()];
		
		for (int i = 0; i < filtered.size(); i++) {
			// Texts follow the filtered order, so list positions equal indices into filtered.
			texts[i] = filtered.get(i).getDisplayText();
		}
		
		itemList.setItems(texts);
	}
	
	/**
	 * rebuildValue writes back a value limited to the filtered rows, and fillColumnPoints copies
	 * the selected rows' cells to the column points. Without either flag, a display view or an
	 * item list there is nothing to do.
	 */
	private void updateDisplay(boolean rebuildValue, boolean fillColumnPoints) {
		StringBuilder valueSB = rebuildValue ? new StringBuilder() : null;
		StringBuilder displaySB = displayView != null ? new StringBuilder() : null;
		ArrayList<DropItem> checked = fillColumnPoints ? (new ArrayList<DropItem>()) : null;
		
		if (valueSB == null && displaySB == null && checked == null && itemList == null) {
			return;
		}
		
		ItemList itemList = this.itemList;
		if (itemList != null) {
			itemList.clearSelection();
		}
		
		// With rebuildValue the value is rebuilt only from items in the current filtered list, so
		// a selection the filter now hides is dropped from the value.
		String selection = value.toString();
		
		if (selection != null && !selection.isEmpty()) {
			int idx = 0;
			
			for (DropItem di : filtered) {
				String itemValue = di.getValueText();
				
				if (multiSelect) {
					// An item is selected when "value;" starts the selection or follows "; "
					String pattern = itemValue + separator;
					// The look-back stops "B" matching inside "AB; ". With separator ";" and
					// selection "A; B; ", "B;" is found at 3, the two characters before it are ";
					// ", and B counts as selected.
					int prev = 0, it;
					boolean found = false;
					
					while (true) {
						it = selection.indexOf(pattern, prev);
						
						// indexOf gives -1 when there are no more hits, which is below prev and
						// ends the search.
						if (it < prev) {
							break;
						} else if (it == 0) {
							found = true;
							break;
						} else if (it < separatorLength || !separatorWithSpace.equals(selection.substring(it - separatorLength, it))) {
							prev = it + pattern.length();
						} else {
							found = true;
							break;
						}
					}
					
					if (found) {
						if (valueSB != null)
							valueSB.append(itemValue).append(separatorWithSpace);
						if (displaySB != null)
							displaySB.append(di.getDisplayText()).append(separatorWithSpace);
						if (itemList != null)
							itemList.setChecked(idx, true);
						if (checked != null)
							checked.add(di);
					}
				} else if (selection.equalsIgnoreCase(itemValue)) {
					if (valueSB != null)
						valueSB.append(itemValue);
					if (displaySB != null)
						displaySB.append(di.getDisplayText());
					if (itemList != null)
						itemList.setChecked(idx, true);
					if (checked != null)
						checked.add(di);
					break;
				}
				
				idx++;
			}
		}
		
		if (displaySB != null) {
			displayView.setText(displaySB.toString());
		}
		if (itemList != null) {
			itemList.invalidate();
		}
		// Each column point gets column i of the selected rows, with separator and space after
		// each in multi-select. With nothing selected it gets empty text, which clears it.
		if (checked != null) {
			StringBuilder res = new StringBuilder();
			FormField target;
			
			for (int i = 0; i < columnPoints.length; i++) {
				String pointName = columnPoints[i];
				
				if (pointName != null && null != (target = PointRegistry.findPoint(pointName))) {
					res.setLength(0);
					
					for (DropItem di : checked) {
						res.append(di.getColumnValue(i));
						
						if (multiSelect) {
							res.append(separatorWithSpace);
						}
					}
					
					target.setValue(PointValue.fromString(res.toString()));
				}
			}
		}
		if (valueSB != null) {
			// The value is applied last, after the display, the checks and the column points have
			// been updated from the old selection.
			applyValue(PointValue.fromString(valueSB.toString()));
		}
	}
	
	@Override
	public void onReady() {
		super.onReady();
		
		// Sharing happens only when the field has no rows of its own. Another drop point's list
		// object is reused directly; any other field is watched, and its text is parsed whenever
		// it changes.
		if (items.isEmpty() && sharePoint != null) {
			FormField shared = PointRegistry.findPoint(sharePoint);
			if (shared != null) {
				if (shared instanceof UltraDropPoint) {
					items = ((UltraDropPoint) shared).items;
				} else {
					shared.addDependent(this);
					sourcePoint = shared;
				}
			}
		}
		if (filterPoint != null && filterColumn != null) {
			FormField filterSource = PointRegistry.findPoint(filterPoint);
			if (filterSource != null) {
				// Registering makes changes to the filter field call onDependencyChanged, which
				// then refilters.
				filterSource.addDependent(this);
			}
		}
		
		refresh();
	}
	
	@Override
	public void onDependencyChanged(FormField source) {
		// After the source list changes, the value is rebuilt only if a view exists, which drops
		// selections no longer present. Any other dependency is treated as the filter and always
		// rebuilds.
		if (source == sourcePoint) {
			parseText(sourcePoint.getValue().toString());
			refresh();
			
			if (displayView != null || itemList != null) {
				updateDisplay(true, true);
			}
		} else {
			applyFilter();
			updateDisplay(true, true);
		}
	}

	@Override
	public void setValue(PointValue v) {
		// Only when applyValue returns true are the checks, display text and column points redrawn
		// from the new value, without rewriting it.
		if (applyValue(v)) {
			updateDisplay(false, true);
			
			if (popup != null) {
				popup.refreshChecks();
			}
		}
	}
	
	@Override
	public void resetVisibility() {
		super.resetVisibility();
		
		// Rows are rebuilt from the source text, or only the filter is reapplied.
		if (sourcePoint != null) {
			parseText(sourcePoint.getValue().toString());
			refresh();
		} else if (filterPoint != null && filterColumn != null) {
			applyFilter();
		}
	}
	
	@Override
	public void onPopupItemChecked(ChoicePopup sender, int index, boolean check) {
		// Callbacks from a popup other than the current one are ignored.
		if (popup != sender) {
			return;
		}
		
		String selection = value.toString();
		if (selection == null) {
			selection = "";
		}
		final String filteredVal = filtered.get(index).getValueText();
		
		if (multiSelect) {
			String itemValue = filteredVal + separator;
			
			int prev = 0, it;
			// Same boundary search as updateDisplay. it ends at -1 when the item is absent,
			// otherwise at the start of its entry.
			while (true) {
				it = selection.indexOf(itemValue, prev);
				
				if (it < prev) {
					break;
				} else if (it == 0) {
					break;
				} else if (it < separatorLength || !separatorWithSpace.equals(selection.substring(it - separatorLength, it))) {
					prev = it + itemValue.length();
				} else {
					break;
				}
			}
			
			if (check && it < 0) {
				// Adding keeps one separator and space between entries: "A; B;" trims and ends
				// with ";", so it becomes "A; B; C; ".
				String res = selection.trim();
				if (res.isEmpty()) {
					res = filteredVal + separatorWithSpace;
				} else {
					if (res.endsWith(separator)) {
						res += " ";
					} else {
						res += separatorWithSpace;
					}
					
					res += filteredVal + separatorWithSpace;
				}
				
				setValueFromText(res);
			} else if (!check && it >= 0) {
				// Removing B from "A; B; C; " keeps "A; " and appends the trimmed rest "C;",
				// giving "A; C;". C is still matched because the pattern is "C;".
				String res = selection.substring(0, it);
				res += selection.substring(it + itemValue.length()).trim();
				
				setValueFromText(res);
			}
		} else if (check) {
			setValueFromText(filteredVal);
		} else if (selection.equalsIgnoreCase(filteredVal)) {
			setValueFromText("");
		}
	}
	
	@Override
	public boolean isPopupItemChecked(ChoicePopup sender, int index) {
		if (popup != sender) {
			return false;
		}
		
		String selection = value.toString();
		if (selection == null) {
			selection = "";
		}
		String filteredVal = filtered.get(index).getValueText();
		
		// Uses the same matching rules as updateDisplay, so the popup's checks agree with the
		// display.
		if (multiSelect) {
			String itemValue = filteredVal + separator;
			
			int prev = 0, it;
			while (true) {
				it = selection.indexOf(itemValue, prev);
				
				if (it < prev) {
					return false;
				} else if (it == 0) {
					return true;
				} else if (it < separatorLength || !separatorWithSpace.equals(selection.substring(it - separatorLength, it))) {
					prev = it + itemValue.length();
				} else {
					return true;
				}
			}
		} else {
			return selection.equalsIgnoreCase(filteredVal);
		}
	}
	
	@Override
	public void onPopupDismissed(ChoicePopup sender) {
		if (popup == sender) {
			popup = null;
		}
	}
	
	@Override
	public int getPopupItemCount(ChoicePopup sender) {
		return popup != sender ? 0 : filtered.size();
	}
	
	@Override
	public String getPopupItemText(ChoicePopup sender, int index) {
		return popup != sender ? null : filtered.get(index).getDisplayText();
	}
	
	@Override
	public boolean onPopupItemLongClick(ChoicePopup sender, int index) {
		return false;
	}
	
	@Override
	public void onPopupItemClick(ChoicePopup sender, int index) {

	}
	
	@Override
	public void onListItemChanged(ItemList sender, int index, boolean selected) {
		if (itemList != sender) {
			return;
		}
		
		// The value is rebuilt from the list's whole selection in filtered order, not just the
		// changed index. Single-select keeps the first selected row.
		Set<Integer> indexes = sender.getSelection();
		StringBuilder sb = new StringBuilder();
		
		for (int i = 0; i < filtered.size(); i++) {
			if (indexes.contains(i)) {
				sb.append(filtered.get(i).getValueText());
				
				if (!multiSelect) {
					break;
				} else {
					sb.append(separatorWithSpace);
				}
			}
		}
		
		setValueFromText(sb.toString());
	}
	
	@Override
	public void onClick(View view) {
		scrollToView();
		hideKeyboard();
		
		// No popup opens in read-only mode, or while one is already showing.
		if (PointRegistry.readOnly) {
			return;
		} else if (popup != null) {
			return;
		}
		
		popup = new ChoicePopup(view.getContext(), text, this, multiSelect, false, filtered.size() > 10);
		popup.refreshItems();
		popup.show();
	}
	
	@Override
	public View createView(Context context) {
		super.buildView(context, !displayMode && width > 0);
		
		if (displayMode) {
			// The list gets its rows now; its checks are set by updateDisplay below.
			itemList = new ItemList(context, this, multiSelect, this);
			pushItemsToList();
			layout.addView(itemList);
		} else {
			displayView = new TextView(context);
			displayView.setBackgroundResource(
					PointRegistry.readOnly ? com.quanolix.app.R.drawable.edit_static
							: com.quanolix.app.R.drawable.edit_click
			);
			displayView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 2131099736, 0);
			displayView.setTextColor(Color.BLACK);
			displayView.setTextSize(15);
			displayView.setLines(1);
			displayView.setMaxLines(1);
			displayView.setEllipsize(TextUtils.TruncateAt.END);
			
			// In read-only mode the view has no click listener, so it never opens a popup.
			if (!PointRegistry.readOnly) {
				displayView.setOnClickListener(this);
			}
			
			if (width > 0) {
				int w = FormField.dpRowHeight(width);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.leftMargin = FormField.dpToPxInt(8);
				layout.addView(displayView, lp);
			} else {
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				layout.addView(displayView, lp);
			}
		}
		
		// Fills in the text or checks from the current value. Column points are pushed only when
		// expandLock is set.
		updateDisplay(false, expandLock);
		
		return layout;
	}
	
	@Override
	public void clearViews() {
		super.clearViews();
		// With the references cleared, later updates skip the view work, and onClick can open a
		// fresh popup.
		popup = null;
		itemList = null;
		displayView = null;
	}
}
