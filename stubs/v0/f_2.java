// Stand-in for Play services' OnCompleteListener (renamed v0.f_2, onComplete as e).
package v0;

public interface f_2<T> {
    void e(i_2<T> task);
}
