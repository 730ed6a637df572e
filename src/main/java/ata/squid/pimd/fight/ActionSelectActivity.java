/*
 * Empty subclass, so every action-selection behaviour comes from the common activity.
 */
package ata.squid.pimd.fight;

import ata.squid.common.fight.ActionSelectCommonActivity;

public class ActionSelectActivity extends ActionSelectCommonActivity {

}
