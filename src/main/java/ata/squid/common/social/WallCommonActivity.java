/*
 * Shows a player's wall, whose owner comes from the intent extras. On each login it replaces the
 * BaseWallCommon helper the subclass makes and starts it, and it passes activity results on to
 * that helper.
 */
package ata.squid.common.social;

import android.content.Intent;
import android.os.Bundle;

import ata.common.ModelListView;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.core.models.social.Wall;

/**
 * A player's wall ("user_id", "username" extras, see Wall.viewWall); the app adds the post entry.
 */
public abstract class WallCommonActivity extends BaseActivity {
    @Injector.InjectView(R.id.wall_list_view)
    protected ModelListView wallListView;

    protected int ownerId;
    protected String ownerUsername;
    protected BaseWallCommon wallCommon;

    public static Intent viewWall(int userId, String username, boolean showProfileButton) {
        // Null as the first argument; what Wall.viewWall does with it is not shown here.
        return Wall.viewWall(null, userId, username, showProfileButton);
    }

    public abstract BaseWallCommon createWallCommon();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ownerId = getIntent().getIntExtra("user_id", 0);
        ownerUsername = getIntent().getStringExtra("username");
    }

    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
        setContentViewWithChatShell(R.layout.wall);
        if (ownerUsername != null) {
            setTitle(ownerUsername);
        }

        // A re-login makes a fresh helper, so the old one is cleaned up first.
        if (wallCommon != null) {
            wallCommon.cleanup();
        }
        wallCommon = createWallCommon();
        wallCommon.initialize();
        // A wall already in memory is refreshed; a new one is being fetched by initialize.
        if (!wallCommon.wall.isLoading()) {
            wallCommon.updateFromServer();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (wallCommon != null) {
            wallCommon.onActivityResult(requestCode, resultCode, data);
        }
    }
}
