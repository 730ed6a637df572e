/*
 * Describes one table column by its name, its type and a constraint string that is written
 * verbatim after the type in generated CREATE TABLE text.
 */
package ata.squid.core.models.tech_tree.db_schema;

public class DbField {
    public String name;
    public DbFieldType type;
    public String constraints;

    public DbField(String name, DbFieldType type) {
        // Uses an empty constraint, which adds only a trailing space.
        this(name, type, "");
    }

    public DbField(String name, DbFieldType type, String constraints) {
        this.name = name;
        this.type = type;
        this.constraints = constraints;
    }
}
