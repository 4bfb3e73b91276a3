package printcompat;

import android.print.PrintDocumentAdapter;

/**
 * Public base for app-side layout result callbacks, so a PrintDocumentAdapter can be driven
 * without the system print spooler (PrintPoint renders a PDF this way).
 */
public abstract class LayoutCallbackBase extends PrintDocumentAdapter.LayoutResultCallback {
}
