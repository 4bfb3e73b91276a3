/*
 * Click handler that opens a message dialog titled with a text view's current text. The body is
 * HTML taken from a form field's action or a point group's hint, shown in the project's colours.
 * Both constructors copy everything the click needs, so onClick reads only these fields and the
 * clicked view's context. On each click the dialog's message view is moved into a scroll view, so
 * long text can scroll before the dialog is shown.
 */
package ui;

import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quanolix.app.activities.MessageDialog;
import com.quanolix.app.project.FormField;
import com.quanolix.app.project.PointGroup;
import com.quanolix.app.project.Project;

public final class PreviewClickListener implements View.OnClickListener {

    private final TextView textView;
    private final String html;
    private final int backgroundColor;
    private final int textColor;

    /**
     * Uses the field's action as the HTML body and takes both colours from the field's project.
     */
    public PreviewClickListener(TextView textView, FormField field) {
        this.textView = textView;
        html = field.action;
        Project project = field.project;
        backgroundColor = project.backgroundColor;
        textColor = project.textColor;
    }

    /**
     * Uses the group's hint as the HTML body and takes both colours from the group's project.
     */
    public PreviewClickListener(TextView textView, PointGroup group) {
        this.textView = textView;
        html = group.hint;
        Project project = group.project;
        backgroundColor = project.backgroundColor;
        textColor = project.textColor;
    }

    @Override
    public void onClick(View v) {
        MessageDialog dlg = new MessageDialog(v.getContext(), textView.getText().toString());
        TextView msg = dlg.getMessageView();
        // Blank lines collapse first and the remaining newlines become line breaks, so "a\n\nb"
        // becomes "a\nb" and then "a<br>b".
        msg.setText(Html.fromHtml(html.replace("\n\n", "\n").replace("\n", "<br>")));
        msg.setBackgroundColor(backgroundColor);
        msg.setTextColor(textColor);
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        FrameLayout.LayoutParams messageParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Wrap the message view in a scroll view at its original position
        ViewGroup viewGroup = (ViewGroup)msg.getParent();
        // The message view is reinserted inside a scroll view at the same child index, so its
        // place in the dialog layout is kept. It has to be removed from its parent before it is
        // added to the scroll view, because an Android view can have only one parent. If it is not
        // found among the children, the layout stays as it was.
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            if (viewGroup.getChildAt(i) == msg) {
                viewGroup.removeViewAt(i);
                ScrollView scrollView = new ScrollView(v.getContext());
                scrollView.setFillViewport(true);
                scrollView.addView(msg, messageParams);
                viewGroup.addView(scrollView, i, scrollParams);
                break;
            }
        }
        dlg.show();
    }
}
