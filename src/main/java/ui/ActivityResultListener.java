/*
 * Callback that receives an activity, its result code and the returned intent.
 */
package ui;

import android.app.Activity;
import android.content.Intent;

public interface ActivityResultListener {
    void onActivityResult(Activity activity, int resultCode, Intent data);
}
