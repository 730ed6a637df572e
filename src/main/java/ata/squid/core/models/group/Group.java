package ata.squid.core.models.group;

/**
 * Integer codes shared with the server.
 */
public class Group {
  public static class GroupType {
    public final static int GUILD = 1;
  }

  public static class GroupEventType {
    /**
     * Values are the server's numeric codes; compare by value, not by name.
     */
    public final static int NONE = 0;
    public final static int WAR = 1;
    public final static int INSTANCE = 2;
    public final static int PARTY = 2;
    public final static int RATED_WAR = 4;
    public final static int TOURNAMENT_WAR = 5;
    public final static int ALL_STAR_WAR = 6;
  }

  public static class GroupMemberEventState {
    public final static int PENDING = 1;
    public final static int INACTIVE = 2;
    public final static int ACTIVE = 3;
  }
}
