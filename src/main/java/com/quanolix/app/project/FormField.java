/*
 * Base for project form points. Its attributes come either from a CustomPoint or from a
 * ProtocolReader, read in file-version order. It then holds the point's current value, visibility
 * and on-screen views. Values change through setValue and applyValue, which call notifyDependents
 * on the points registered as dependents; those are added when the project expands templates that
 * reference this point. A notifyDepth counter on the project, shared by all points, bounds nested
 * notifications. buildView creates the container and a label showing the text produced by
 * refreshText, and clearViews drops both again.
 */
package com.quanolix.app.project;

import android.content.Context;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanolix.app.activities.Application;
import com.quanolix.app.utils.FileProvider;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.relay.PointValue;
import app.relay.PointValue.Encoding;
import app.relay.PropertyBag;
import app.relay.ProtocolReader;
import ui.PreviewClickListener;

public abstract class FormField {
	// For converting between dp and px units
	public static int dpi;
	/**
	 * Converts density-independent pixels to pixels with the app's display metrics, keeping the
	 * fraction.
	 */
	public static float dpToPxFloat(float dp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Application.getDisplayMetrics());
	}
	/**
	 * Same conversion, but the result is truncated toward zero, so a result of 7.5 px becomes 7.
	 */
	public static int dpToPxInt(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Application.getDisplayMetrics());
	}
	/**
	 * Pixel height for a number of text rows at 18 dp per row plus 20 dp, so 2 rows give 56 dp
	 * before conversion.
	 */
	public static int dpRowHeight(int rows) {
		return dpToPxInt(rows * 18 + 20);
	}

	// Attributes parsed from the project
    public final int id;
	public final Project project;
    public final String name;
    public final String label;
    public final String action;
    public final boolean bold;
	public final boolean required;
	public final boolean sensitive;
    protected boolean hidable;
    protected boolean persist;
    protected final boolean cached;
    /**
     * Fallback value used by resolveValue when no saved value exists for the name.
     */
    protected final PointValue defaultValue;
    protected PropertyBag attributes;

	// State objects

	protected PointValue value;
	/**
	 * Points told about each value change; addDependent keeps entries unique.
	 */
	protected final ArrayList<FormField> dependents = new ArrayList<FormField>();
    protected PointGroup page;
    /**
     * The point is only shown when this flag and hidable are both true.
     */
    protected boolean visible = true;
    /**
     * Label text after template expansion, written by refreshText and shown by the label view.
     */
    protected String text;

    // View objects
    protected LinearLayout layout;
    protected TextView labelView;

	/**
	 * Copies every parsed attribute from an already parsed point, so no stream is read; value,
	 * text and views start empty.
	 */
	protected FormField(CustomPoint point) {
		// Assign readonly items
		this.project = point.project;
		this.id = point.id;
		this.name = point.name;
		this.label = point.label;
		this.action = point.action;
		this.bold = point.bold;
		this.required = point.required;
		this.sensitive = point.sensitive;
		this.hidable = point.hidable;
		this.persist = point.persist;
		this.cached = point.cached;
		this.defaultValue = point.defaultValue;
		this.attributes = point.attributes;
		this.page = point.page;
	}

	/**
	 * Creates a new FormField, parsing the attributes from the given protocol
	 * stream.
	 * 
	 * @param project The project to which the parsed form field belongs
	 * @param is The ProtocolReader from which to parse data
	 */
	protected FormField(Project project, ProtocolReader is) throws Exception {
        this.project = project;
        // Each read consumes the next field of the stream, so reads must stay in this order and
        // behind the same version checks; a skipped or extra read shifts every later field.
        id = project.version >= 8 ? is.readInt() : 0;
		name = is.readString();
    	label = is.readString();
    	action = is.readString().replace("\r", "");
		bold = is.readBoolean();
		// The required level packs two flags: 0 means optional, 1 required, and 2 or more required
		// and sensitive; files before version 6 give 0.
		int required = project.version >= 6 ? is.readInt() : 0;
		this.required = required > 0;
		sensitive = required > 1;
		// Files before version 8 lack these flags, and short-circuiting makes both true without
		// reading from the stream.
		hidable = project.version < 8 || is.readBoolean();
		persist = project.version < 8 || is.readBoolean();
		cached = project.version >= 22 && is.readBoolean();
		// From version 34 the default is a typed value; earlier files store it as a string that is
		// parsed here.
		defaultValue = project.version >= 34 ? is.readValue() : PointValue.fromString(is.readString());
		attributes = project.version >= 100 ? is.readPropertyBag(true) : new PropertyBag();
	}

	/**
	 * Returns null for an empty label, so buildView adds no label view. The view shows text, not
	 * label, so before refreshText has run it shows nothing.
	 */
	private TextView createLabel(Context context) {
    	if (label.length() == 0) {
    		return null;
    	}
		labelView = new TextView(context);
		// Weight follows bold, but the size always comes from bodyPaint.
		labelView.setTypeface((bold ? project.boldBodyPaint : project.bodyPaint).getTypeface());
		labelView.setTextSize(project.bodyPaint.getTextSize());
		labelView.setTextColor(project.textColor);
		labelView.setText(text);
		// Only labels with an action react to clicks, through a PreviewClickListener given the
		// label and this point.
		if (action.length() > 0) {
			labelView.setOnClickListener(new PreviewClickListener(labelView, this));
		}
		return labelView;
	}

	/**
	 * Returns null for a missing or Empty value. A value with a file name is stored through
	 * FileProvider and the stored result is returned as text. Any other value is returned as its
	 * own text.
	 */
	public String readAttachment(Context context) throws Exception {
		if (value == null) {
			return null;
		}
		if (value.getEncoding() == Encoding.Empty) {
			return null;
		}
		String fileName = value.getFileName();
		if (fileName != null) {
			String mimeType = FileProvider.getMimeType(fileName);
			// The offset is where file content starts in the value's bytes; for 100 bytes with
			// offset 12, the 88 bytes from index 12 are stored.
			int trim = value.getOffset();
			if (trim < 0) {
				throw new Exception("Corrupt file.");
			}
			byte[] fileData = value.getBytes();
			return FileProvider.storeBytes(context, fileName, mimeType, fileData, trim, fileData.length - trim, false).toString();
		} else {
			return value.toString();
		}
	}

	public String getText() {
		return text;
	}
    
    public View getLayout() {
    	return layout;
    }

	public void onAttach() {
		// Do nothing
	}

	/**
	 * Does nothing before views exist. When neither the layout nor any child has focus, focus is
	 * cleared in the parent container before the soft keyboard is hidden for the layout's window.
	 */
	public void hideKeyboard() {
		if (layout == null) {
			return;
		}
		View focusRoot = layout;
		if (!focusRoot.hasFocus() && layout.findFocus() == null) {
			focusRoot = (ViewGroup) layout.getParent();
			View focus = focusRoot.findFocus();
			if (focus != null) {
				focus.clearFocus();
			}
		}
		InputMethodManager manager = (InputMethodManager)layout.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (manager != null) {
			manager.hideSoftInputFromWindow(layout.getWindowToken(), 0);
		}
	}
    
    public void onReady() {
    	// Called once all points of the project have been loaded
    }

	/**
	 * A point with hidable false is never reported as shown, whatever visible holds.
	 */
	public boolean isShown() {
    	return hidable && visible;
	}
    
    public void onDependencyChanged(FormField source) {
    	// Do nothing
    }
    
    /**
     * Returns true only when the flag actually changed. A built layout becomes GONE unless hidable
     * and visible are both true.
     */
    protected boolean setVisible(boolean visible) {
    	if (this.visible == visible) {
    		return false;
    	}
    	this.visible = visible;
    	if (layout != null) {
	    	layout.setVisibility(hidable && visible ? View.VISIBLE : View.GONE);
    	}
    	return true;
    }

    public void setValueFromText(String text) {
		setValue(PointValue.fromString(text));
    }

	public void setValue(PointValue other) {
		applyValue(other);
	}

	/**
	 * Objects.equals also covers a null current or new value. A true result means the value was
	 * replaced and dependents were notified.
	 */
	protected boolean applyValue(PointValue other) {
		// The current value may still be null. An equal value returns false and does not notify
		// dependents.
		if (Objects.equals(value, other))
			return false;
		value = other;
		notifyDependents();
		return true;
	}
    
    /**
     * Passes a null source, so the label does not become a dependent of the points it references.
     */
    public void refreshText() {
		text = project.expandTemplate(label, null);
	}
    
    /**
     * Visibility restarts equal to hidable, so points with hidable false begin hidden.
     */
    public void resetVisibility() {
    	this.visible = hidable;
    }

    /**
     * notifyDepth on the project counts nesting across all points. Above 10 levels further
     * notifications are dropped, which stops cycles between mutually dependent points. The counter
     * is clamped at zero on the way out.
     */
    public void notifyDependents() {
    	if (project.notifyDepth > 10)
    		return;
    	project.notifyDepth++;
    	for (FormField child : dependents) {
    		child.onDependencyChanged(this);
    	}
    	if (--project.notifyDepth <= 0)
    		project.notifyDepth = 0;
    }
    
    public PointValue getValue() {
    	return value;
    }
    
    /**
     * Optional or hidden points never add anything. A required, visible point whose value is null
     * or has empty text adds one ItemKey with a null key.
     */
    public void collectMissing(List<ItemKey> missing) {
    	if (!required || !visible) {
    		return;
    	}
		String text = value != null ? value.toString() : null;
		if (text == null || text.isEmpty()) {
			missing.add(new ItemKey(this, null));
		}
    }
    
    /**
     * A point already in the list is ignored, so expanding the same template repeatedly registers
     * each dependent once.
     */
    public void addDependent(FormField child) {
    	if (!dependents.contains(child)) {
    		this.dependents.add(child);
    	}
    }
    
    public View createView(Context context) {
    	return buildView(context, false);
    }

    /**
     * Inline layouts stay horizontal, LinearLayout's default, and the label takes spare width,
     * centred vertically. Otherwise the layout is vertical, and the label sits above with a bottom
     * margin of the project's gap in dp.
     */
    protected View buildView(Context context, boolean inline) {
		// Create a layout
		layout = new LinearLayout(context);
		// Children may draw outside the layout's bounds and padding.
		layout.setClipChildren(false);
		layout.setClipToPadding(false);
		if (inline) {
			layout.setBaselineAligned(false);	// So that views with different heights can be vertically aligned
		} else {
			layout.setOrientation(LinearLayout.VERTICAL);
		}
		// Create our label and add it
		labelView = createLabel(context);
		if (labelView != null) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			if (inline) {
				params.weight = 1;
				params.gravity = Gravity.CENTER_VERTICAL;
			} else {
				params.bottomMargin = dpToPxInt(project.gap);
			}
			layout.addView(labelView, params);
		}
		return layout;
	}

	/**
	 * A value kept by finishSession for a cached point wins over the default. Because containsKey
	 * is checked, a saved null is returned as null instead of the default.
	 */
	public PointValue resolveValue() {
		if (project.savedValues.containsKey(name))
			return project.savedValues.get(name);
		return defaultValue;
	}

	/**
	 * After this, hideKeyboard and scrollToView do nothing until views are built again.
	 */
	public void clearViews() {
		layout = null;
		labelView = null;
	}

	public void onFinish() {
		// Do nothing
	}

	/**
	 * Focuses the layout, then asks the grandparent to bring the parent-relative bounds on screen.
	 * Full-screen projects request 100 dp of extra room above and below.
	 */
	public void scrollToView() {
		if (layout == null) {
			return;
		}
		layout.requestFocus();
		Rect bounds = new Rect(layout.getLeft(), layout.getTop(), layout.getRight(), layout.getBottom());
		if (project.fullScreen) {
			bounds.top -= dpToPxInt(100);
			bounds.bottom += dpToPxInt(100);
		}
		View parent = (View) layout.getParent();
		parent.getParent().requestChildRectangleOnScreen(parent, bounds, false);
	}

	/**
	 * Returns the instance to use for this FormField; the base implementation returns itself.
	 */
	public FormField newInstance() throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
		return this;
	}

	/**
	 * Identifies an entry, such as a missing one from collectMissing: the point plus an optional
	 * key, where null stands for the whole point.
	 */
	public static final class ItemKey {
		public final FormField item;
		public final String key;

		public ItemKey(FormField item, String key) {
			this.item = item;
			this.key = key;
		}

		/**
		 * Equal only for the very same point instance and keys that are both null or equal
		 * strings; the class must be exactly ItemKey.
		 */
		@Override
		public boolean equals(Object obj) {
			if (null == obj)
				return false;
			if (obj.getClass() != ItemKey.class)
				return false;
			ItemKey other = (ItemKey) obj;
			if (this.item != other.item) {
				return false;
			}
			if (this.key == null) {
				return other.key == null;
			}
			return this.key.equals(other.key);
		}
	}
}
