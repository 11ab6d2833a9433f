/*
 * Single-method callback through which a value is handed back once it becomes available.
 */
package xyz.melrezo.fshred;

public interface AsyncCallback<T> {
    void callback(T obj);
}
