/*
 * One scoring action listed for a competition. The natural order sorts by sortRank ascending. Ties
 * are broken by points in descending order, comparing them as text with the locale Collator.
 * Remaining ties fall back to description order.
 */
package ata.squid.core.models.competition;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

import java.io.Serializable;
import java.text.Collator;

public class CompetitionAction extends Model implements Comparable, Serializable {
    public String description;
    public String points;
    public int maxPoints;
    public String nameId;
    @JsonModel.Optional public boolean socialOnly;
    @JsonModel.Optional public int classId;
    public int sortRank;

    @Override
    public int compareTo(Object another) {
        CompetitionAction action = (CompetitionAction) another;

        int otherSortRank = action.sortRank;
        String otherPoints = action.points;

        if (this.sortRank != otherSortRank) {
            return this.sortRank - otherSortRank;
        } else if (this.points != otherPoints) {
            // The operands are swapped so that the action whose points collate higher comes first.
            return Collator.getInstance().compare(otherPoints, this.points);
        } else {
            return this.description.compareTo(action.description);
        }
    }
}
