/*
 * Guava predicate that QuestData uses to filter questlines, chosen by kind. The set is stored by
 * reference, not copied. The casts expect objects that match the kind and, for questline kinds, a
 * HashSet.
 */
package ata.squid.core.models.quest;

import ata.squid.core.models.chat.Message;

import com.google.common.base.Predicate;

import java.util.HashSet;
import java.util.Set;

public final class QuestFilter implements Predicate {
   
	// 0: available questlines, 1: public chat messages not from the users in the set, otherwise: unmet questlines
	private final int kind;
    private final Set set;

    public QuestFilter(Set activeUQQLIDs, int kind) {
        this.kind = kind;
        this.set = activeUQQLIDs;
    }

    @Override
    public final boolean apply(Object object) {
        switch (kind) {
            case 0:
                return QuestData.isAvailableQuestline((HashSet)set, (Questline)object);
            case 1:
                return !set.contains(((Message)object).userId);
            default:
                return QuestData.isUnmetQuestline((HashSet)set, (Questline)object);
        }
    }
}
