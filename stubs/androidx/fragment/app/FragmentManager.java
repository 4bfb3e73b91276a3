// Stand-in for androidx.fragment.app.FragmentManager (androidx.fragment ships as an AAR only): the
// platform FragmentManager of an activity.
package androidx.fragment.app;

import android.app.Activity;

public class FragmentManager {
    final android.app.FragmentManager platform;

    public FragmentManager(Activity activity) {
        platform = activity.getFragmentManager();
    }
}
