/*
 * Holds one PermissionFragmentProvider reference so it can be passed around as a single value.
 */
package app.wrapper;

import app.fragment.PermissionFragmentProvider;

public final class FragmentWrapper {
    public final PermissionFragmentProvider fragment;

    public FragmentWrapper(PermissionFragmentProvider fragment) {
        this.fragment = fragment;
    }
}
