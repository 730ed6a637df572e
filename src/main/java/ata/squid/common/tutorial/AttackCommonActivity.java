/*
 * Tutorial screen that adds no behaviour beyond the shared TutorialActivity base.
 */
package ata.squid.common.tutorial;

public class AttackCommonActivity extends TutorialActivity {
}
