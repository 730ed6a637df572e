package ata.squid.common.quest;

import ata.squid.common.BaseActivity;

/**
 * The end of a quest, given by the "user_quest_id" extra ("isFailed" for a failed one): its
 * outcome and, when completed, the rewards to collect. The app builds the screen in onLogin.
 */
public abstract class QuestResultCommonActivity extends BaseActivity {
}
