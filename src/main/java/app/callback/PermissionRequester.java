/*
 * A marker interface: it declares no methods, so it only tags a type.
 */
package app.callback;

public interface PermissionRequester {
}
