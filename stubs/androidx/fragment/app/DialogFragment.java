// Stand-in for androidx.fragment.app.DialogFragment (androidx.fragment ships as an AAR only): the
// platform DialogFragment, shown through the stand-in FragmentManager.
package androidx.fragment.app;

@SuppressWarnings("deprecation")
public class DialogFragment extends android.app.DialogFragment {
    public void show(FragmentManager manager, String tag) {
        show(manager.platform, tag);
    }
}
