/*
 * Gift screen reached from the relationship home, reusing SendGiftActivity unchanged.
 */
package ata.squid.pimd.relationship;

import ata.squid.pimd.social.SendGiftActivity;

public class RelationshipGiftActivity extends SendGiftActivity {
}
