package ata.squid.common.quest;

import ata.squid.common.BaseActivity;

/**
 * The stories screen: the questlines to start and the quests under way, and their history. The
 * app builds the whole screen in onLogin.
 */
public abstract class QuestlineCommonActivity extends BaseActivity {
}
