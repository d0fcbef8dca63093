/*
 * Single-method callback that hands back one string result.
 */
package app.protocol;

public interface StringCallback {
    void onResult(String result);
}
