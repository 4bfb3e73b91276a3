package services.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.RecentlyNonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.common.internal.Preconditions;

/**
 * Fragment that shows a given error dialog.
 */
public class ErrorDialogFragment extends DialogFragment {

    private DialogInterface.OnCancelListener cancelListener;
    private Dialog dialog;
    private Dialog defaultDialog;

    /**
     * Creates a new ErrorDialogFragment with the dialog given as an argument.
     * @param dialog the dialog to show.
     * @param cancelListener an optional listener to call when the dialog is cancelled.
     */
    public static ErrorDialogFragment newInstance(
            @RecentlyNonNull Dialog dialog, DialogInterface.OnCancelListener cancelListener) {
        ErrorDialogFragment dialogFragment = new ErrorDialogFragment();

        Dialog safeDialog = Preconditions.checkNotNull(dialog, "Cannot display null dialog");
        // Listeners already on the dialog are removed, so cancellation reaches the caller only
        // through this fragment's onCancel.
        safeDialog.setOnCancelListener(null);
        safeDialog.setOnDismissListener(null);

        dialogFragment.dialog = safeDialog;

        // A null listener leaves the field unset, and onCancel then does nothing.
        if (cancelListener != null) {
            dialogFragment.cancelListener = cancelListener;
        }

        return dialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog field is not saved to the bundle. After the fragment is recreated it is null
        // and the hidden fallback is used.
        Dialog dialog = this.dialog;
        if (dialog == null) {
            // No dialog was set: fall back to an empty dialog and don't show it.
            setShowsDialog(false);
            // The fallback is built once per fragment and reused on later calls.
            if (defaultDialog == null) {
                defaultDialog =
                        new AlertDialog.Builder(getActivity())
                                .create();
            }
            dialog = defaultDialog;
        }
        return dialog;
    }

    @Override
    public void show(@RecentlyNonNull FragmentManager manager, String tag) {
        super.show(manager, tag);
    }

    @Override
    public void onCancel(@RecentlyNonNull DialogInterface dialogInterface) {
        if (cancelListener != null) {
            cancelListener.onCancel(dialogInterface);
        }
    }
}
