/*
 * Robolectric tests for the Numpad point, on a two-point project rebuilt before each test. The
 * count point is required and uses a custom decimal separator, and qty has no separator setting;
 * both are ranged 1 to 10. One test sets values from text and reads the messages collectMissing
 * adds. The other opens the numpad dialog from the point's view and types keys through a recursive
 * button search.
 */
package com.quanolix.app.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.quanolix.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.core.LanguageManager;
import maker.ProjectMaker;

@RunWith(RobolectricTestRunner.class)
public class NumpadPointTest {
    private Activity activity;
    private Project project;

    @Before
    public void open() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // count uses ';' as its decimal separator and is required, while qty sets only the range.
        // Both ranges run from 1 to 10.
        ProjectMaker.project("N", 1).page("P")
                .point("Numpad", "count", "Count", "", null, "Decimal", ";", "Range", true, "RangeMin", "1", "RangeMax", "10").required(1)
                .point("Numpad", "qty", "Quantity", "", null, "Range", true, "RangeMin", "1", "RangeMax", "10")
                .write(new File(activity.getFilesDir(), "numpad.ppc"));
        project = Project.open(activity, "numpad.ppc");
        project.loadFromJson(null);
    }

    @Test
    public void requiredValueIsParsedAndRangeChecked() {
        FormField count = project.getItem("count");
        List<FormField.ItemKey> missing = new ArrayList<>();
        // A custom separator is read as the decimal point.
        count.setValueFromText("1;5");
        // collectMissing appends and the list is never cleared, so each new message lands at the
        // next index. 1;5 reads as 1.5 and adds nothing, 12 adds index 0, and x adds index 1.
        count.collectMissing(missing);
        assertTrue(missing.isEmpty());

        count.setValueFromText("12");
        count.collectMissing(missing);
        // A Numpad point writes the maximum as 10.0 in this message.
        assertEquals(LanguageManager.format("Point.Numpad.GreaterThanMaximum", "12", "10.0"), missing.get(0).key);

        count.setValueFromText("x");
        count.collectMissing(missing);
        assertEquals(LanguageManager.translate("Point.Numpad.NumericValueRequired"), missing.get(1).key);
    }

    @Test
    public void numpadKeysBuildTheValue() {
        FormField qty = project.getItem("qty");
        LinearLayout layout = (LinearLayout) qty.createView(activity);
        FrameLayout page = new FrameLayout(activity);
        page.addView(layout);
        activity.setContentView(page);
        ((ViewGroup) layout.getChildAt(layout.getChildCount() - 1)).getChildAt(1).performClick();
        Dialog numpad = ShadowDialog.getLatestDialog();

        press(numpad.findViewById(R.id.root), "2");
        press(numpad.findViewById(R.id.root), "0");
        // The typed 20 is above the range maximum of 10, so saving raises another dialog instead
        // of storing the value.
        numpad.findViewById(R.id.save).performClick();
        // Out of range: an alert, and the value stays.
        assertNotSame(numpad, ShadowDialog.getLatestDialog());
        assertEquals("", qty.getValue().toString());

        // The numpad still holds 20. Backspace leaves 2, then the decimal key and 5 give 2.5,
        // which lies within 1 to 10 and is stored with a dot.
        numpad.findViewById(R.id.backspace).performClick();
        numpad.findViewById(R.id.decimal).performClick();
        press(numpad.findViewById(R.id.root), "5");
        numpad.findViewById(R.id.save).performClick();
        assertEquals("2.5", qty.getValue().toString());
    }

    /**
     * Walks the view tree depth first and clicks every Button whose text equals key. It does not
     * stop at the first match, so a key label must be unique within the dialog.
     */
    private static void press(View view, String key) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(key))
            view.performClick();
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                press(((ViewGroup) view).getChildAt(i), key);
    }
}
