/*
 * Search screen for this game: after login it marks the search item in the hamburger menu as the
 * current one, and it adds handlers that open the player's room or own pets after playing the menu
 * click effect.
 */
package ata.squid.pimd;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ata.squid.common.SearchCommonActivity;
import ata.squid.pimd.common.ActivityNavigator;

public class SearchActivity extends SearchCommonActivity implements ActivityNavigator {
    @Override
    public void onLogin() {
        super.onLogin();
        // Shows the search entry as active with the active icon and light purple text.
        ImageView menu_search_icon = findViewById(R.id.menu_search_icon);
        menu_search_icon.setImageResource(ata.squid.common.R.drawable.hamburger_ico_search_active);
        TextView menu_search_text = findViewById(R.id.menu_search_text);
        menu_search_text.setTextColor(getResources().getColor(R.color.ui_light_purple));
        RelativeLayout btn_menu_search = findViewById(R.id.btn_menu_search);
        // the search button does nothing on the search screen
        btn_menu_search.setOnClickListener(null);
    }

    /**
     * Plays the shared menu click effect first, then opens the room through the ActivityNavigator
     * method with this activity as context.
     */
    public void onRoomButtonClicked(View view) {
        hamburgerMenuButtonClickEffect(view);
        showRoom(this);
    }

    public void onPetsButtonClicked(View view) {
        hamburgerMenuButtonClickEffect(view);
        showOwnPets(this);
    }
}
