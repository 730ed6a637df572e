/*
 * Fills the fight result screen from a FightResult passed in the intent. onLogin sets the layout
 * first, reads the result and the action id, and closes the screen at once when no result came.
 * Otherwise it titles the screen by action and writes the story, the winnings and both sides'
 * losses. The derived fields defenderSoldierDamage, defenderSpyDamage and showWinnings stay set
 * after onLogin returns, for subclasses to read.
 */
package ata.squid.common.fight;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.fight.FightResult;

/**
 * The outcome of a fight started by FightDelegate: the "fight_result" extra for the action
 * "action_id". Shows the story, what was won and what each side lost; the app adds the title art,
 * the tips, the war tax and the enemy's dorm.
 */
public abstract class AttackCommonActivity extends BaseActivity {

    @Injector.InjectView(R.id.fight_result_image)
    protected ImageView resultImage;

    @Injector.InjectView(R.id.fight_result_story)
    protected TextView story;

    @Injector.InjectView(R.id.fight_result_enemy_dorm)
    protected TextView enemyDormInfo;

    @Injector.InjectView(R.id.fight_result_enemy_soldiers_lost)
    protected TextView enemySoldiersLost;

    @Injector.InjectView(R.id.fight_result_enemy_spies_lost)
    protected TextView enemySpiesLost;

    @Injector.InjectView(R.id.fight_result_winnings)
    protected TextView winnings;

    @Injector.InjectView(R.id.fight_result_soldiers_lost)
    protected TextView soldiersLost;

    @Injector.InjectView(R.id.fight_result_spies_lost)
    protected TextView spiesLost;

    /**
     * Stays null when the intent carries no result, and the screen then finishes without filling
     * any view.
     */
    protected FightResult result;
    /**
     * Defaults to FightDelegate.ATTACK when the extra is absent, which also gives the "Attack"
     * title below.
     */
    protected int actionId;

    /**
     * Units the defender lost, soldiers and spies (0 when the server sends none).
     */
    protected long defenderSoldierDamage;
    protected long defenderSpyDamage;

    /**
     * True when the fight was won and brought in cash.
     */
    protected boolean showWinnings;

    @Override
    protected void onLogin() throws RemoteClient.FriendlyException {
        // Comes before any of the view fields below are written to, since they belong to this
        // layout.
        setContentViewWithActionBarShell(R.layout.attack_result);

        result = getIntent().getParcelableExtra("fight_result");
        actionId = getIntent().getIntExtra("action_id", FightDelegate.ATTACK);
        // With no result there is nothing to show, so the screen closes and the derived fields
        // keep their defaults.
        if (result == null) {
            finish();
            return;
        }

        // Any action id other than scout, steal or assassinate falls to the default and is titled
        // "Attack".
        switch (actionId) {
            case FightDelegate.SCOUT:
                setTitle("Scout");
                break;
            case FightDelegate.STEAL:
                setTitle("Steal");
                break;
            case FightDelegate.ASSASSINATE:
                setTitle("Assassinate");
                break;
            default:
                setTitle("Attack");
                break;
        }

        // A null count from the server becomes 0, so the text below always shows a number.
        defenderSoldierDamage = result.defenderUnitsLost != null ? result.defenderUnitsLost : 0;
        defenderSpyDamage = result.defenderSpyUnitsLost != null ? result.defenderSpyUnitsLost : 0;
        // A win with null or 0 winnings still hides the line. For example, a win with winnings 250
        // shows "+" followed by the formatted 250.
        showWinnings = result.won && result.winnings != null && result.winnings > 0;

        story.setText(result.story);
        winnings.setVisibility(showWinnings ? View.VISIBLE : View.GONE);
        if (showWinnings) {
            winnings.setText("+" + TunaUtility.formatDecimal(result.winnings));
        }
        // The attacker's own losses, with null read as 0 in the same way as the defender's.
        soldiersLost.setText(TunaUtility.formatDecimal(result.unitsLost != null ? result.unitsLost : 0));
        spiesLost.setText(TunaUtility.formatDecimal(result.spyUnitsLost != null ? result.spyUnitsLost : 0));
        enemySoldiersLost.setText(TunaUtility.formatDecimal(defenderSoldierDamage));
        enemySpiesLost.setText(TunaUtility.formatDecimal(defenderSpyDamage));
        // Shows empty text rather than null when the server names no dorm.
        enemyDormInfo.setText(result.defenderInfo != null ? result.defenderInfo : "");
    }
}
