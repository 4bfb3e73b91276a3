// Stand-in for Play services' OnSuccessListener (renamed v0.d_2, onSuccess as i).
package v0;

public interface d_2<T> {
    void i(T result);
}
