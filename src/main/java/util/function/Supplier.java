/*
 * Single-method interface that yields a value of type T on each get call.
 */
package util.function;

/**
 * No contract is stated on whether get returns a new or a shared value.
 */
public interface Supplier<T> {
    T get();
}
