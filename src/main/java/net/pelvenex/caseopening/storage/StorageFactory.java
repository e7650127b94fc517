/*
 * Maps a configured storage type name to a backend, creating a new instance on each call.
 */
package net.pelvenex.caseopening.storage;

import net.pelvenex.caseopening.storage.types.H2Storage;
import net.pelvenex.caseopening.storage.types.MySqlStorage;
import net.pelvenex.caseopening.storage.types.PostgreSqlStorage;
import net.pelvenex.caseopening.storage.types.SQLiteStorage;

public class StorageFactory {

    public static Storage build(String type) {
        if (type == null || type.isBlank())
            throw new IllegalArgumentException("(StorageFactory) Storage type cannot be null or empty");

        // Matching ignores case, so "MySQL" and "mysql" both give MySqlStorage. Null or blank
        // input is rejected above before toLowerCase runs, and any other name throws
        // IllegalArgumentException.
        switch (type.toLowerCase()) {
            case "postgresql" -> {
                return new PostgreSqlStorage();
            }
            case "mysql" -> {
                return new MySqlStorage();
            }
            case "sqlite" -> {
                return new SQLiteStorage();
            }
            case "h2" -> {
                return new H2Storage();
            }
            default ->
                    throw new IllegalArgumentException("(StorageFactory) There is no storage method with the type: " + type);
        }
    }

}
