/*
 * Holds the storage settings read from YAML in public static fields: a storage type and server id,
 * connection details for an external database and for h2, and pool tuning values. init assigns
 * every field, falling back to a default when a key is missing, so it must run before any field is
 * read. Values are stored as read, with no range check or case normalization, so a port or timeout
 * the database rejects passes through unchanged. Both the external-database and h2 credentials are
 * loaded whatever the type is.
 */
package net.pelvenex.caseopening.configs.values;

import org.bukkit.configuration.file.YamlConfiguration;

public class StorageConfigValues {

  /**
   * Defaults to "h2" when missing and is not lower-cased, so code comparing it sees the exact text
   * from the file.
   */
  public static String STORAGE_TYPE;
  public static String SERVER_ID;
  public static int MAX_CONNECTIONS;

  public static String H2_USERNAME;
  public static String H2_PASSWORD;

  public static String EXTERNAL_DATABASE_IP;
  public static int EXTERNAL_DATABASE_PORT;
  public static String EXTERNAL_DATABASE_DATABASE;
  public static String EXTERNAL_DATABASE_USERNAME;
  public static String EXTERNAL_DATABASE_PASSWORD;
  public static boolean EXTERNAL_DATABASE_USE_SSL;

  /**
   * Only records the flag; the advanced values below are read and stored whether it is true or
   * false.
   */
  public static boolean ADVANCED_SETTINGS_ENABLED;
  public static int ADVANCED_SETTINGS_MIN_IDLE;
  public static int ADVANCED_SETTINGS_IDLE_TIMEOUT;
  public static int ADVANCED_SETTINGS_MAX_LIFETIME;
  public static int ADVANCED_SETTINGS_CONNECTION_TIMEOUT;
  public static String ADVANCED_SETTINGS_CONNECTION_TEST_QUERY;
  public static int ADVANCED_SETTINGS_VALIDATION_TIMEOUT;
  public static int ADVANCED_SETTINGS_LEAK_DETECTION_THRESHOLD;
  public static boolean ADVANCED_SETTINGS_CACHE_PREPARED_STATEMENTS;
  public static int ADVANCED_SETTINGS_PREPARED_STATEMENTS_CACHE;
  public static int ADVANCED_SETTINGS_PREPARED_STATEMENTS_CACHE_SQL_LIMIT;

  public static void init(YamlConfiguration storageConfig) {
    STORAGE_TYPE = storageConfig.getString("type", "h2");
    SERVER_ID = storageConfig.getString("server-id", "Server123");
    MAX_CONNECTIONS = storageConfig.getInt("max-connections", 3);

    // external-database
    EXTERNAL_DATABASE_IP = storageConfig.getString("external-database.ip", "127.0.0.1");
    EXTERNAL_DATABASE_PORT = storageConfig.getInt("external-database.port", 3306);
    EXTERNAL_DATABASE_DATABASE = storageConfig.getString("external-database.database", "caseopening");
    EXTERNAL_DATABASE_USERNAME = storageConfig.getString("external-database.username", "caseopening");
    // Falls back to an empty string rather than null when the key is absent, as does the h2
    // password.
    EXTERNAL_DATABASE_PASSWORD = storageConfig.getString("external-database.password", "");
    EXTERNAL_DATABASE_USE_SSL = storageConfig.getBoolean("external-database.use-ssl", false);

    // h2
    H2_USERNAME = storageConfig.getString("h2.username", "sa");
    H2_PASSWORD = storageConfig.getString("h2.password", "");

    // advanced-settings
    ADVANCED_SETTINGS_ENABLED = storageConfig.getBoolean("advanced-settings.enabled", false);
    ADVANCED_SETTINGS_MIN_IDLE = storageConfig.getInt("advanced-settings.min-idle", 1);
    ADVANCED_SETTINGS_IDLE_TIMEOUT = storageConfig.getInt("advanced-settings.idle-timeout", 600_000);
    ADVANCED_SETTINGS_MAX_LIFETIME = storageConfig.getInt("advanced-settings.max-lifetime", 1_800_000);
    ADVANCED_SETTINGS_CONNECTION_TIMEOUT = storageConfig.getInt("advanced-settings.connection-timeout", 10_000);
    ADVANCED_SETTINGS_CONNECTION_TEST_QUERY = storageConfig.getString("advanced-settings.connection-test-query", "SELECT 1");
    ADVANCED_SETTINGS_VALIDATION_TIMEOUT = storageConfig.getInt("advanced-settings.validation-timeout", 3_000);
    // Defaults to 0 when the key is missing, unlike the other timeouts here, which have non-zero
    // defaults.
    ADVANCED_SETTINGS_LEAK_DETECTION_THRESHOLD = storageConfig.getInt("advanced-settings.leak-detection-threshold", 0);
    ADVANCED_SETTINGS_CACHE_PREPARED_STATEMENTS = storageConfig.getBoolean("advanced-settings.cache-prepared-statements", true);
    ADVANCED_SETTINGS_PREPARED_STATEMENTS_CACHE = storageConfig.getInt("advanced-settings.prepared-statements-cache", 25);
    // Read with getInt like the other numeric settings, so each number here is held as an int.
    ADVANCED_SETTINGS_PREPARED_STATEMENTS_CACHE_SQL_LIMIT = storageConfig.getInt("advanced-settings.prepared-statements-cache-sql-limit", 2_048);
  }
}
