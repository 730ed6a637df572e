/*
 * Loads the battle-pass tab of the competitions list. The tab's data setup requests the
 * competition game state first. Only once that request's callback runs does it read the
 * battle-pass competitions from the store and hand them on. The UI behaviour hook supplies the
 * battle-pass variant of the shared tab behaviour.
 */
package ata.squid.pimd.competition.competitiontab;

import ata.core.clients.RemoteClient;
import ata.squid.common.BaseFragment;
import ata.squid.common.competition.CompetitionsListTabCommonFragment;
import ata.squid.core.models.competition.CompetitionInstance;
import ata.squid.pimd.competition.CompetitionsListTabFragment;

import java.util.List;

import org.json.JSONObject;

public class BattlePassCompetitionTab extends CompetitionsListTabFragment {
    @Override
    public void createTabDataAdapter() {
        // The parent's adapter setup runs before the remote request is started.
        super.createTabDataAdapter();
        core.competitionManager.getCompetitionGameState(new BaseFragment.ProgressCallback<JSONObject>(getBaseActivity()) {
            @Override
            public void onResult(JSONObject result) throws RemoteClient.FriendlyException {
                // The JSON result itself is not read; the callback only makes this store read wait
                // until the game-state request has returned.
                final List<CompetitionInstance> battlePassCompetitions = core.competitionStore.getBattlePassCompetitions();
                getDormBattleEntries(battlePassCompetitions);
            }
        });
    }

    @Override
    public CompetitionsListTabCommonFragment.TabUIBehaviour createTabUIBehaviour() {
        return new CompetitionsListTabCommonFragment.BattlePassCompetitionsTabUIBehaviour();
    }
}
