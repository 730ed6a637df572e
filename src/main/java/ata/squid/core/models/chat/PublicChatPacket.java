/*
 * One batch of chat updates from the server in which every list and topic is optional, so any
 * subset may arrive, and a field that is never filled stays null.
 */
package ata.squid.core.models.chat;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

import java.util.List;

public class PublicChatPacket extends Model {
    @JsonModel.Optional public List<Message> globalMessages;
    @JsonModel.Optional public List<Topic> globalTopics;
    @JsonModel.Optional public List<Message> guildChat;
    @JsonModel.Optional public List<Message> clanChat;
    @JsonModel.Optional public Topic guildTopic;
    @JsonModel.Optional public List<ClubAnnouncementMessage> groupAnnouncementMessages;
    @JsonModel.Optional public List<PlayerAnnouncement> globalPlayerAnnouncements;
}
