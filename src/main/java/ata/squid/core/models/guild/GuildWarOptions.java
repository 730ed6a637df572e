/*
 * Lists the available war types and their timing, expiry and roster-lock settings, together with a
 * default type. get uses the type directly as a list index, so SKIRMISH, BATTLE and WAR (0, 1 and
 * 2) select the first three entries, and any index outside the list returns null.
 */
package ata.squid.core.models.guild;

import ata.core.meta.Model;

import com.google.common.collect.ImmutableList;

public class GuildWarOptions extends Model {
    public static class WarType {
        public static final int SKIRMISH = 0;
        public static final int BATTLE = 1;
        public static final int WAR = 2;
    }

    public int defaultWarType;
    public ImmutableList<WarOption> warTypeParameters;

    public static class WarOption extends Model {
        public String name;
        public String description;
        public int startTime;
        public int duration;
        public int expiryTime;
        public boolean defaultLockRoster;
    }

    public WarOption get(int type) {
        if (type >= 0 && type < warTypeParameters.size()) {
            return warTypeParameters.get(type);
        }
        return null;
    }
}
