/*
 * Fills the fight result screen after login, using the result, the chosen action and the damage
 * values held by the shared base activity. It sets the winner or loser title and an icon for the
 * action type. It shows the war tax, the enemy losses and the defender's buildings. It then splits
 * the story text into a main part and a resizable tips panel. Back closes with a downward slide
 * animation, while the close button just finishes.
 */
package ata.squid.pimd.fight;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ata.core.clients.RemoteClient;
import ata.squid.common.fight.AttackCommonActivity;
import ata.squid.common.fight.FightDelegate;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.fight.FightResult;
import ata.squid.pimd.R;

public class AttackActivity extends AttackCommonActivity {


    /**
     * Returning true tells the caller the back press is handled here, so no other back handling
     * runs.
     */
    @Override
    public boolean handleBackPress() {
        finish();
        overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
        return true;
    }


    private TextView totalGoldTitle;
    private TextView tipsText;
    private LinearLayout tipsContainer;

    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
        // super.onLogin() runs first; everything below reads result, actionId and other inherited
        // fields only after it returns.
        super.onLogin();

        if(result.won) {
            resultImage.setImageResource(ata.squid.common.R.drawable.title_winner);
        }
        else {
            resultImage.setImageResource(ata.squid.common.R.drawable.title_loser);
        }

        tipsContainer = (LinearLayout) findViewById(R.id.fight_result_tips_container);
        tipsText = (TextView) findViewById(R.id.fight_result_tips_text);
        totalGoldTitle = (TextView) findViewById(R.id.fight_result_total_gold_title);
        // The total gold title is visible only when showWinnings is set; otherwise GONE removes
        // its space from the layout.
        totalGoldTitle.setVisibility(showWinnings ? View.VISIBLE: View.GONE);

        ImageView fightTypeImage = findViewById(R.id.fight_type_image);
        View enemyView = findViewById(R.id.fight_result_enemy);

        // Action ids pick the result icon. Only ASSASSINATE shows the enemy view; any other id leaves
        // the icon unchanged.
        switch(actionId) {
            case FightDelegate.ATTACK:
                fightTypeImage.setImageResource(ata.squid.common.R.drawable.fight_general);
                break;
            case FightDelegate.SCOUT:
                fightTypeImage.setImageResource(ata.squid.common.R.drawable.eavesdrop_general);
                break;
            case FightDelegate.ASSASSINATE:
                enemyView.setVisibility(View.VISIBLE);
                fightTypeImage.setImageResource(ata.squid.common.R.drawable.prank_general);
                break;
            case FightDelegate.STEAL:
                fightTypeImage.setImageResource(ata.squid.common.R.drawable.danceoff_general);
                break;
        }

        TextView warTaxText = findViewById(R.id.fight_result_war_tax);
        TextView closeButton = findViewById(R.id.attack_close);
        LinearLayout warTaxContainer = findViewById(R.id.war_tax_container);

        // A missing (null) or zero war tax hides the whole container; a positive value such as
        // 1500 is shown as a minus sign followed by the formatted number.
        if(result.warTax != null && result.warTax > 0) {
            warTaxText.setText("-" + TunaUtility.formatDecimal(result.warTax));
            warTaxContainer.setVisibility(View.VISIBLE);
        } else {
            warTaxContainer.setVisibility(View.GONE);
        }

        enemySoldiersLost.setText(TunaUtility.formatDecimal(defenderSoldierDamage));
        enemySpiesLost.setText(TunaUtility.formatDecimal(defenderSpyDamage));

        // Each defender building adds "<count>x <name> (Level <level>), " to the line. For two
        // entries, that gives "Dorm: 2x A (Level 3), 1x B (Level 1), " before the trim.
        if (result.defenderBuildings != null && !result.defenderBuildings.isEmpty()) {
            StringBuilder building = new StringBuilder();
            building.append("Dorm: ");
            for (FightResult.ScoutResultBuilding sRB : result.defenderBuildings) {
                // The building name comes from the tech tree by id, so every id in
                // defenderBuildings must be known there.
                building.append(sRB.count).append("x ").append(core.techTree.getBuilding(sRB.id).name).append(" (Level ").append(sRB.level).append("), ");
            }
            // The trim drops the final ", " added by the loop; it is safe because the list is
            // known to be non-empty here.
            building.setLength(building.length() - 2);  //remove last ','
            enemyDormInfo.setText(building.toString());
        } else {
            // With no building data, the dorm line is removed instead of showing an empty "Dorm:"
            // prefix.
            enemyDormInfo.setVisibility(View.GONE);
        }


        int tipsStartPosition = result.story.indexOf("Tip");
        
        if(tipsStartPosition != -1) {
            // The minus one also drops the character just before "Tip". If the story starts with
            // "Tip", the story text is left empty.
            story.setText(result.story.substring(0, Math.max(0, tipsStartPosition - 1)));
            tipsText.setText(result.story.substring(tipsStartPosition));

            // The listener runs after every layout of tipsText, so the container keeps tracking
            // the text height as it wraps or changes.
            tipsText.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                ViewGroup.LayoutParams tipsContainerLayout = tipsContainer.getLayoutParams();

                // Convert 10dp to pixels
                float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                // The container height is the text height plus 10dp of padding. At a density of 2
                // and a text height of 200px, that gives 200 + 20 = 220px.
                int dpPixelsHeight = (int) (tipsText.getHeight() + pixels);
                tipsContainerLayout.height = dpPixelsHeight;
                tipsContainer.setLayoutParams(tipsContainerLayout);
            });
        }
        else {
            story.setText(result.story);
            tipsContainer.setVisibility(View.GONE);
        }

        // Closing through this button finishes without the slide animation that handleBackPress
        // applies.
        closeButton.setOnClickListener(this::onCloseClicked);
    }

    private void onCloseClicked(View view) {
        finish();
    }

}
