/*
 * Robolectric tests for the Drop point, run on one-page projects that ProjectMaker writes into the
 * activity's files directory and that Project opens and loads. Each test puts the point's view on
 * screen, taps its value view to raise the choice dialog, and works the dialog's list. One test
 * checks what a multi-select stores and shows. The other checks that a typed entry is saved,
 * offered again after the project is closed and reopened, and removed through a confirm dialog.
 */
package com.quanolix.app.project;

import static maker.ProjectMaker.bstrs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quanolix.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.Map;

import maker.ProjectMaker;
import ui.ChoicePopup;

@RunWith(RobolectricTestRunner.class)
public class DropPointTest {
    /**
     * JUnit makes a new test instance for each test method, so each test gets its own set-up
     * activity. Its files directory holds the project file and its content view hosts the point.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Writes the maker's project under the given file name, opens it, loads it with no JSON values
     * and returns the named point.
     */
    private FormField open(String file, ProjectMaker maker, String name) throws Exception {
        maker.write(new File(activity.getFilesDir(), file));
        Project project = Project.open(activity, file);
        project.loadFromJson(null);
        return project.getItem(name);
    }

    /** Shows the point on a page and returns its value view. */
    private TextView attach(FormField point) {
        LinearLayout layout = (LinearLayout) point.createView(activity);
        FrameLayout page = new FrameLayout(activity);
        page.addView(layout);
        activity.setContentView(page);
        // The value TextView is taken to be the layout's last child. The tests click it to open
        // the choice dialog and read its text and width.
        return (TextView) layout.getChildAt(layout.getChildCount() - 1);
    }

    @Test
    public void multiSelectStoresItemValuesAndShowsLabels() throws Exception {
        FormField drop = open("drop.ppc", ProjectMaker.project("D", 1).page("P")
                .point("Drop", "fruit", "Fruit", "", null, true, false, false, true, 0, bstrs("a;Apple", "b;Banana")), "fruit");
        TextView shown = attach(drop);
        shown.performClick();
        ListView list = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        // Index 1 of the dialog list holds the label of the second item, Banana, not its stored
        // value b.
        assertEquals("Banana", list.getAdapter().getItem(1));

        list.performItemClick(null, 1, 1);
        list.performItemClick(null, 0, 0);
        // The stored value follows tap order, b before a, with '; ' after each value. The shown
        // text lists the labels in item order, Apple then Banana.
        assertEquals("b; a; ", drop.getValue().toString());
        assertEquals("Apple; Banana; ", shown.getText().toString());

        // A second tap unchecks.
        list.performItemClick(null, 1, 1);
        assertEquals("a;", drop.getValue().toString());
        assertTrue(list.isItemChecked(0));
        assertFalse(list.isItemChecked(1));
    }

    @Test
    public void typedEntryIsKeptAndCanBeDeleted() throws Exception {
        ProjectMaker maker = ProjectMaker.project("D", 1).page("P")
                .point("Drop", "labels", "Labels", "", null, false, true, true, false, 120, bstrs("urgent", "follow-up"));
        FormField drop = open("labels.ppc", maker, "labels");
        // The text typed into the value view becomes a saved entry. clearViews and the close and
        // reopen below mean the entry found later has outlived both the views and the open
        // project.
        attach(drop).setText("zebra");
        drop.clearViews();

        Project.closeProject("labels.ppc");
        drop = open("labels.ppc", maker, "labels");
        TextView shown = attach(drop);
        // The stored width is in dp.
        assertEquals(FormField.dpToPxInt(120), shown.getLayoutParams().width);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // past the typing guard
        shown.performClick();
        ChoicePopup popup = (ChoicePopup) ShadowDialog.getLatestDialog();
        ListView list = popup.findViewById(android.R.id.list);
        // The two project items come first, and the saved zebra entry follows them at index 2.
        assertEquals(3, list.getCount());
        assertEquals("zebra", list.getAdapter().getItem(2));

        // Items from the project can't be deleted; a saved entry can, after a confirm.
        assertFalse(popup.onItemLongClick(list, null, 0, 0));
        assertTrue(popup.onItemLongClick(list, null, 2, 2));
        // The long click only raises a confirm dialog; the delete happens when its yes button is
        // pressed.
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        // The saved count drops from 3 to 2.
        Map<String, ?> saved = activity.getSharedPreferences("DropPoint", Context.MODE_PRIVATE).getAll();
        assertTrue(saved.containsValue(2));
        assertFalse(saved.containsValue(3));
    }
}
