/*
 * Adds nothing to BaseActivity and only marks an abstract subtype.
 */
package ata.squid.common;

public abstract class BaseIABActivity extends BaseActivity {
}
