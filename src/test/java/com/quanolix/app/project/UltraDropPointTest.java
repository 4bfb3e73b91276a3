/*
 * Robolectric test of an UltraDrop point whose rows are filtered by the text of the Edit point
 * region, and whose chosen row also fills the Edit point siteName. The test shows the point's
 * view, sets region and opens the list dialog from the value view. It then checks the listed rows,
 * the stored code, the shown name and the copied column. Finally it narrows the filter so the
 * chosen row drops out.
 */
package com.quanolix.app.project;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import maker.ProjectMaker;

@RunWith(RobolectricTestRunner.class)
public class UltraDropPointTest {

    @Test
    public void filterFollowsSourcePointAndDropsHiddenSelection() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // siteName is placed after site on the page yet is named by Column.2.Point, so a column
        // can feed a point declared later.
        ProjectMaker.project("U", 1).page("P")
                .point("Edit", "region", "Region", "", null, false, false, false, 0, 0, false, 1, 40, 0)
                .point("UltraDrop", "site", "Site", "", null, "Column.Count", 3, "Column.1.Name", "Code",
                        "Column.2.Name", "Name", "Column.3.Name", "Region", "Column.2.Point", "siteName",
                        "Format.Output", "<% Code %>", "Format.Display", "<% Name %>", "Items.Count", 3,
                        "Items.1.1", "N1", "Items.1.2", "Harbour", "Items.1.3", "North",
                        "Items.2.1", "N2", "Items.2.2", "Lighthouse", "Items.2.3", "North",
                        "Items.3.1", "S1", "Items.3.2", "Vineyard", "Items.3.3", "South",
                        "Filter.Point", "region", "Filter.Column", "Region", "Filter.Condition", 2)
                .point("Edit", "siteName", "Site name", "", null, false, false, false, 0, 0, false, 1, 40, 0)
                .write(new File(activity.getFilesDir(), "ultra.ppc"));
        Project project = Project.open(activity, "ultra.ppc");
        project.loadFromJson(null);
        FormField region = project.getItem("region"), site = project.getItem("site");
        LinearLayout layout = (LinearLayout) site.createView(activity);
        FrameLayout page = new FrameLayout(activity);
        page.addView(layout);
        activity.setContentView(page);
        TextView shown = (TextView) layout.getChildAt(layout.getChildCount() - 1);

        // Condition 2: the Region column starts with the filter text, ignoring case.
        region.setValueFromText("no");
        shown.performClick();
        ListView list = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        // The filter no matches the two North rows, leaving Harbour and Lighthouse, while Vineyard
        // is left out.
        assertEquals(2, list.getCount());
        assertEquals("Lighthouse", list.getAdapter().getItem(1));

        list.performItemClick(null, 1, 1);
        // The stored value follows Format.Output, the Code column, and the shown text follows
        // Format.Display, the Name column. Column 2 is also copied into siteName.
        assertEquals("N2", site.getValue().toString());
        assertEquals("Lighthouse", shown.getText().toString());
        assertEquals("Lighthouse", project.getItem("siteName").getValue().toString());

        // A filter that hides the selection clears it and its column point.
        region.setValueFromText("so");
        // With so only Vineyard passes, so the chosen N2 is no longer among the rows.
        assertEquals("", site.getValue().toString());
        assertEquals("", project.getItem("siteName").getValue().toString());
    }
}
