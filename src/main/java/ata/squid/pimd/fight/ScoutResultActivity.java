/*
 * Shows a scouted player's kingdom by reusing the kingdom screen with a world built from scout
 * data. The world takes its size from the viewer's own property for the requested size. It is then
 * filled with the buildings passed in the "scout_result_buildings" intent extra.
 */
package ata.squid.pimd.fight;

import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import ata.squid.core.models.fight.FightResult;
import ata.squid.core.models.player.World;
import ata.squid.pimd.R;
import ata.squid.pimd.common.ActivityNavigator;
import ata.squid.pimd.kingdom.KingdomActivity;

public class ScoutResultActivity extends KingdomActivity implements ActivityNavigator{

    @Override
    public World getWorld(int size) {
        // The tech tree lets the world resolve building ids. The grid size is copied from the
        // viewer's own world of the same size index.
        World world = new World(core.techTree, size, core.accountStore.getProperty().getWorld(size).getSize());

        // Every entry in the extra must be a FightResult.ScoutResultBuilding, or the cast fails.
        for(Parcelable sResultBuilding : getIntent().getParcelableArrayListExtra("scout_result_buildings")) {
            world.addScoutResult((FightResult.ScoutResultBuilding)sResultBuilding);
        }

        return world;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        // Inflates the alternate menu; returning true makes the menu shown.
        menuInflater.inflate(R.menu.alternate_menu, menu);
        return true;
    }

    @Override
    public void onPetsButtonClicked(View v) {
        hamburgerMenuButtonClickEffect(v);
        showOwnPets(this);
    }

    @Override
    public void onRoomButtonClicked(View v) {
        hamburgerMenuButtonClickEffect(v);
        showRoom(this);
    }

}
