// Stand-in for Play services' Task (renamed v0.i_2) for a task that is already finished: each
// listener added is posted to the main thread, success listeners only when it succeeded.
package v0;

import android.os.Handler;
import android.os.Looper;

public final class i_2<T> {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final T result;
    private final Exception exception;

    public i_2(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    /** addOnSuccessListener */
    public i_2<T> b(d_2<? super T> listener) {
        if (exception == null) {
            main.post(() -> listener.i(result));
        }
        return this;
    }

    /** addOnCompleteListener */
    public i_2<T> d(f_2<T> listener) {
        main.post(() -> listener.e(this));
        return this;
    }
}
