/*
 * Maps each column type to its SQLite storage class name; because a constant is named String, the
 * method must spell out java.lang.String.
 */
package ata.squid.core.models.tech_tree.db_schema;

public enum DbFieldType {
    String {
        @Override
        public java.lang.String toSqliteType() {
            return "TEXT";
        }
    },
    Real {
        @Override
        public java.lang.String toSqliteType() {
            return "REAL";
        }
    },
    Integer {
        @Override
        public java.lang.String toSqliteType() {
            return "INTEGER";
        }
    },
    /**
     * SQLite has no boolean storage class, so booleans are stored as INTEGER.
     */
    Boolean {
        @Override
        public java.lang.String toSqliteType() {
            return "INTEGER";
        }
    };

    public abstract java.lang.String toSqliteType();
}
