/*
 * Adds the fragment from CrossPromoFragment.instance() to the window's content view, and does so
 * only on first creation.
 */
package ata.squid.common.crosspromo;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import ata.core.crosspromo.CrossPromoFragment;

/**
 * Full-screen host of the cross promotion page ("more games"). It is not a BaseActivity, so the
 * screen that opens it keeps the login alive across the switch (keepLoginOnNextActivitySwitch).
 * The page's close button goes back, which finishes this activity.
 */
public class CrossPromoActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            // Without the null check, a recreated activity would stack a second copy over the
            // restored fragment.
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, CrossPromoFragment.instance())
                    .commit();
        }
    }
}
