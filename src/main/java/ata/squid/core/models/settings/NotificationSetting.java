/*
 * One notification toggle, with its name, description and on/off value, that sorts by its category
 * id.
 */
package ata.squid.core.models.settings;

import ata.core.meta.Model;

public class NotificationSetting extends Model implements Comparable<NotificationSetting> {
    public String name;
    public String description;
    public String categoryId;
    public Boolean setting;

    @Override
    public int compareTo(NotificationSetting another) {
        // Both category ids are parsed as ints on every comparison, and a non-numeric id throws
        // NumberFormatException; for example, "2" against "5" gives -3.
        return Integer.parseInt(categoryId) - Integer.parseInt(another.categoryId);
    }
}
