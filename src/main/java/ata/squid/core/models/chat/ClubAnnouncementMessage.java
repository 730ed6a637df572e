/*
 * A chat message advertising a club; it equals another only when both are ClubAnnouncementMessage
 * objects with the same id.
 */
package ata.squid.core.models.chat;

public class ClubAnnouncementMessage extends Message {
    public String guild_avatar;
    public String group_name;
    public String group_mission;
    public int group_id;
    public Integer region;
    public long end_date;

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }

        if (!(o instanceof ClubAnnouncementMessage)) {
            return false;
        }

        return this.id == ((ClubAnnouncementMessage) o).id;
    }

    @Override
    public String getSenderString(String text) {
        // Capitalises the first letter of text, so username "kai" with text "club" gives "kai
        // (Club Ad)"; an empty text makes substring throw.
        return username + " (" + text.substring(0,1).toUpperCase() + text.substring(1) + " Ad)";
    }
}
