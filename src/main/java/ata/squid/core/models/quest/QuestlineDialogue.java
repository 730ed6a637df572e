package ata.squid.core.models.quest;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

import java.io.Serializable;

/** Each entry in a questline_dialogue list.
 */
public class QuestlineDialogue extends Model implements Serializable {

    //Category constants
    private static final int CATEGORY_NPC_TALKING = 0;
    private static final int CATEGORY_USER_TALKING = 1;
    private static final int CATEGORY_NO_AVATAR = 2;

    public static final int EVENT_DIALOGUES = 1;
    public static final int QUEST_DIALOGUES = 0;

    public int id;
    @JsonModel.JsonKey("npc_avatar_id")
    public int npcId;
    @JsonModel.Optional
    public String heading;
    public String content;
    public int category;
    @JsonModel.JsonKey("conversation_id")
    public int conversationId;
    public int index;
    /**
     * Takes QUEST_DIALOGUES or EVENT_DIALOGUES.
     */
    public int source; //QUEST_DIALOGUES or EVENT_DIALOGUES
    public int section;
    @JsonModel.Optional
    public String notification;
    @JsonModel.Optional
    public int notificationType;

    /** Style of the notification text.
     */
    public static enum NotificationType {
        AVATAR_AND_CHAT_ICON(0), TWO_LINES(1);

        public int value;

        private NotificationType(int value) {
            this.value = value;
        }
    }

    /**Whether this dialogue is from an npc avatar.
     */
    public boolean isNpcTalking() {
        // Category 1, user talking, is declared but has no check of its own here.
        return category == CATEGORY_NPC_TALKING;
    }

    /** Whether this dialogue should display with no avatar.
     */
    public boolean noAvatarTalking() {
        return category == CATEGORY_NO_AVATAR;
    }

}
