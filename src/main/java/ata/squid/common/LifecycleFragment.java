/*
 * Declares the single onLogin hook; BaseFragment implements it to mark itself logged in and
 * refresh.
 */
package ata.squid.common;

public interface LifecycleFragment {

    abstract void onLogin();
}
