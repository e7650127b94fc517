/*
 * Persists the case-opening plugin's data in a MySQL database reached through a HikariCP
 * connection pool: case definitions with their rewards, per-player gems, case counts and open
 * totals, and placed case blocks. The constructor builds the pool from the static storage
 * configuration and creates any missing tables before anything else can run. Every other operation
 * borrows its own pooled connection, runs on a background thread through CompletableFuture, and on
 * failure logs the stack trace and completes its future exceptionally. Rewards are stored one row
 * per reward, keyed by case id and list index. Loading rebuilds the reward list in index order and
 * picks the concrete reward class from the stored type text.
 */
package net.pelvenex.caseopening.storage.types;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.pelvenex.caseapi.models.CaseReward;
import net.pelvenex.caseapi.models.DurationUnit;
import net.pelvenex.caseopening.cases.CaseBlock;
import net.pelvenex.caseopening.cases.CaseImpl;
import net.pelvenex.caseopening.cases.rewards.CaseRewardImpl;
import net.pelvenex.caseopening.cases.rewards.types.CommandCaseReward;
import net.pelvenex.caseopening.cases.rewards.types.GemsCaseReward;
import net.pelvenex.caseopening.cases.rewards.types.ItemCaseReward;
import net.pelvenex.caseopening.cases.rewards.types.MoneyCaseReward;
import net.pelvenex.caseopening.cases.rewards.types.PermissionCaseReward;
import net.pelvenex.caseopening.configs.values.StorageConfigValues;
import net.pelvenex.caseopening.debug.Debug;
import net.pelvenex.caseopening.players.PlayerData;
import net.pelvenex.caseopening.storage.Storage;
import net.pelvenex.caseopening.utils.itemstack.Base64ItemStackConverter;
import net.pelvenex.caseopening.utils.messages.TextFormatUtil;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;

/**
 * Implements the plugin's Storage contract on top of a single pool; the pool is its only state, so
 * instances can serve concurrent calls as long as the pool has free connections.
 */
public class MySqlStorage implements Storage {

    /**
     * Owns every database connection this class uses; it is created once in the constructor and
     * shut down by closeConnections, after which no method here can obtain a connection.
     */
    private final HikariDataSource dataSource;

    /**
     * Builds the pool from configuration values read at construction time, so later changes to
     * those values have no effect on an existing instance; ends by creating the tables, and a
     * failure there makes the constructor throw.
     */
    public MySqlStorage() {
        HikariConfig config = new HikariConfig();

        Debug.info("(MySqlStorage) Loading the MySql storage method...");

        // The JDBC URL is assembled from host, port, database name and the SSL flag, and appends
        // the driver's autoReconnect parameter; none of the parts are escaped, so they are used
        // exactly as configured.
        config.setJdbcUrl("jdbc:mysql://" + StorageConfigValues.EXTERNAL_DATABASE_IP + ":" + StorageConfigValues.EXTERNAL_DATABASE_PORT +
                "/" + StorageConfigValues.EXTERNAL_DATABASE_DATABASE + "?useSSL=" + StorageConfigValues.EXTERNAL_DATABASE_USE_SSL + "&autoReconnect=true");

        config.setUsername(StorageConfigValues.EXTERNAL_DATABASE_USERNAME);
        config.setPassword(StorageConfigValues.EXTERNAL_DATABASE_PASSWORD);

        config.setDriverClassName("com.mysql.cj.jdbc.Driver");

        // The pool never gets fewer than one connection: a configured value of 0 or -3 becomes 1,
        // while 10 stays 10.
        config.setMaximumPoolSize(Math.max(StorageConfigValues.MAX_CONNECTIONS, 1));

        config.setPoolName("CaseOpening-DB-Pool");

        // Only when advanced settings are enabled are these timeouts, limits and the test query
        // applied; otherwise HikariCP keeps its own defaults for all of them.
        if (StorageConfigValues.ADVANCED_SETTINGS_ENABLED) {
            config.setMinimumIdle(StorageConfigValues.ADVANCED_SETTINGS_MIN_IDLE);
            config.setIdleTimeout(StorageConfigValues.ADVANCED_SETTINGS_IDLE_TIMEOUT);
            config.setMaxLifetime(StorageConfigValues.ADVANCED_SETTINGS_MAX_LIFETIME);
            config.setConnectionTimeout(StorageConfigValues.ADVANCED_SETTINGS_CONNECTION_TIMEOUT);
            config.setConnectionTestQuery(StorageConfigValues.ADVANCED_SETTINGS_CONNECTION_TEST_QUERY);
            config.setValidationTimeout(StorageConfigValues.ADVANCED_SETTINGS_VALIDATION_TIMEOUT);
            config.setLeakDetectionThreshold(StorageConfigValues.ADVANCED_SETTINGS_LEAK_DETECTION_THRESHOLD);

            // These three entries are passed to the MySQL driver as data source properties and
            // control its client-side prepared statement cache, which matters here because every
            // method prepares its SQL anew on each call.
            config.addDataSourceProperty("cachePrepStmts", StorageConfigValues.ADVANCED_SETTINGS_CACHE_PREPARED_STATEMENTS);
            config.addDataSourceProperty("prepStmtCacheSize", StorageConfigValues.ADVANCED_SETTINGS_PREPARED_STATEMENTS_CACHE);
            config.addDataSourceProperty("prepStmtCacheSqlLimit", StorageConfigValues.ADVANCED_SETTINGS_PREPARED_STATEMENTS_CACHE_SQL_LIMIT);
        }

        // Creating the HikariDataSource starts the pool immediately, which is why any failure
        // after this point must close it again.
        dataSource = new HikariDataSource(config);

        // Tables are created synchronously on the constructing thread, so once construction
        // returns every later asynchronous call can rely on the schema existing.
        try {
            createTables();
        } catch (RuntimeException e) {
            // The started pool is closed again, so its connections and housekeeping thread stop.
            dataSource.close();
            throw e;
        }
    }

    /**
     * Runs each CREATE TABLE IF NOT EXISTS statement in sequence on one connection and statement,
     * so calling it again against an existing schema changes nothing; it never alters tables that
     * already exist with other columns.
     */
    @Override
    public void createTables() {
        // The nested try blocks separate the two failure points: the inner catch reports errors
        // from running SQL, the outer one reports failure to obtain or close the connection; both
        // turn the checked SQLException into a RuntimeException.
        try (Connection con = dataSource.getConnection()) {
            try (Statement statement = con.createStatement()) {

                // Case ids are limited to 16 characters and act as the primary key, so saving a
                // case with an existing id updates that row instead of adding one; permission is
                // the only nullable column.
                statement.execute("CREATE TABLE IF NOT EXISTS cases (" +
                        "case_id VARCHAR(16) PRIMARY KEY, " +
                        "display_name VARCHAR(128) NOT NULL, " +
                        "item_stack TEXT NOT NULL, " +
                        "price INT NOT NULL, " +
                        "with_glowing BOOLEAN NOT NULL, " +
                        "permission VARCHAR(255)" +
                        ");");

                // Must be created after cases because of the foreign key. The composite key
                // (reward_index, case_id) allows one row per position in a case's reward list, and
                // ON DELETE CASCADE removes all of a case's rewards when the case row is deleted.
                // Every type-specific column is NOT NULL, which is why saveCase writes placeholder
                // values into the columns a reward type does not use.
                statement.execute("CREATE TABLE IF NOT EXISTS case_rewards (" +
                        "reward_index INT NOT NULL, " +
                        "case_id VARCHAR(16) NOT NULL, " +
                        "reward_type VARCHAR(10) NOT NULL, " +
                        "chance DOUBLE NOT NULL, " +
                        "item_stack TEXT NOT NULL, " +
                        "money_amount DOUBLE NOT NULL, " +
                        "gems_amount INT NOT NULL, " +
                        "permission VARCHAR(255) NOT NULL, " +
                        "duration BIGINT NOT NULL, " +
                        "duration_unit VARCHAR(8) NOT NULL, " +
                        "command VARCHAR(255) NOT NULL, " +
                        "with_broadcast_message BOOLEAN NOT NULL, " +
                        "limited BOOLEAN NOT NULL, " +
                        "max_draws INT NOT NULL, " +
                        "remaining_draws INT NOT NULL, " +

                        "PRIMARY KEY (reward_index, case_id), " +
                        "FOREIGN KEY (case_id) REFERENCES cases(case_id) ON DELETE CASCADE" +
                        ");");

                // One row per player, keyed by the UUID's 36-character text form, which is the
                // form toString produces for every UUID.
                statement.execute("CREATE TABLE IF NOT EXISTS player_gems (" +
                        "player_uuid VARCHAR(36) PRIMARY KEY, " +
                        "gems INT NOT NULL" +
                        ");");

                // One row per player and case id, so each amount is upserted independently; there
                // is no foreign key to cases, so rows for deleted cases remain.
                statement.execute("CREATE TABLE IF NOT EXISTS player_cases (" +
                        "player_uuid VARCHAR(36) NOT NULL, " +
                        "case_id VARCHAR(16) NOT NULL, " +
                        "amount INT NOT NULL, " +
                        "PRIMARY KEY (player_uuid, case_id)" +
                        ");");

                // Holds a single running total per player, which loadTotalCasesOpened sums across
                // all players.
                statement.execute("CREATE TABLE IF NOT EXISTS player_case_statistics (" +
                        "player_uuid VARCHAR(36) PRIMARY KEY, " +
                        "total_opened INT NOT NULL" +
                        ");");

                // The key combines the configured server id, world name and exact coordinates, so
                // several servers can share one database without their blocks colliding, and the
                // same position in two worlds gives two rows. The mobile, hologram and particle
                // fields are optional per block, which is why their value columns allow NULL.
                statement.execute("CREATE TABLE IF NOT EXISTS case_blocks (" +

                        "server_id VARCHAR(64) NOT NULL, " +
                        "world VARCHAR(128) NOT NULL, " +
                        "pos_x DOUBLE NOT NULL, " +
                        "pos_y DOUBLE NOT NULL, " +
                        "pos_z DOUBLE NOT NULL, " +
                        "case_id VARCHAR(16), " +

                        "mobile BOOLEAN NOT NULL, " +
                        "mobile_uuid VARCHAR(36), " +

                        "with_hologram BOOLEAN NOT NULL, " +
                        "hologram TEXT, " +

                        "with_particles BOOLEAN NOT NULL, " +
                        "particles VARCHAR(64), " +

                        "PRIMARY KEY (server_id, world, pos_x, pos_y, pos_z)" +
                        ");");

                // Logged after all six statements succeed, including when every table already
                // existed.
                Debug.info("(MySqlStorage) Created missing database tables");

            } catch (SQLException e) {
                throw new RuntimeException("(MySqlStorage) (1) Statement error while loading the tables: ", e);
            }
        } catch (SQLException e) {
            throw new RuntimeException("(MySqlStorage) Connection error while loading the tables: ", e);
        }
    }

    /**
     * Writes the player's gems, each case amount and the open total as three independent groups of
     * upserts on one connection. Auto-commit stays on, so each statement commits by itself and a
     * failure part-way leaves the earlier writes in place.
     */
    @Override
    public CompletableFuture<Void> savePlayerData(PlayerData playerData) {
        // runAsync without an executor runs the body on the common ForkJoinPool, so the calling
        // thread never waits on the database; callers observe completion or failure only through
        // the returned future.
        return CompletableFuture.runAsync(() -> {
            try (Connection con = dataSource.getConnection()) {
                // The upsert inserts a new row or, when the player's UUID already exists, replaces
                // gems with the new value; it never adds to the stored amount.
                try (PreparedStatement statement = con.prepareStatement("INSERT INTO player_gems (player_uuid, gems) VALUES (?, ?) " +
                        "ON DUPLICATE KEY UPDATE gems = VALUES(gems)")) {
                    statement.setString(1, playerData.getPlayerUuid().toString());
                    statement.setInt(2, playerData.getGems());

                    statement.executeUpdate();
                } catch (SQLException e) {
                    throw new RuntimeException("(MySqlStorage) (1) Statement error while saving the PlayerData: " + playerData, e);
                }

                // One statement is prepared and executed per map entry. Only case ids present in
                // the map are written; rows for case ids the map no longer contains are left
                // untouched, and an empty map writes nothing to player_cases.
                for (Map.Entry<String, Integer> entry : playerData.getCasesMap().entrySet()) {
                    try (PreparedStatement statement = con.prepareStatement("INSERT INTO player_cases (player_uuid, case_id, amount) VALUES (?, ?, ?) " +
                            "ON DUPLICATE KEY UPDATE amount = VALUES(amount)")) {
                        statement.setString(1, playerData.getPlayerUuid().toString());
                        statement.setString(2, entry.getKey());
                        statement.setInt(3, entry.getValue());

                        statement.executeUpdate();
                    } catch (SQLException e) {
                        throw new RuntimeException("(MySqlStorage) (2) Statement error while saving the PlayerData: " + playerData, e);
                    }
                }

                // Like gems, the total is overwritten with the in-memory value rather than
                // incremented, so the object passed in must already hold the full count.
                try (PreparedStatement statement = con.prepareStatement("INSERT INTO player_case_statistics (player_uuid, total_opened) VALUES (?, ?) " +
                        "ON DUPLICATE KEY UPDATE total_opened = VALUES(total_opened)")) {
                    statement.setString(1, playerData.getPlayerUuid().toString());
                    statement.setInt(2, playerData.getCasesOpened());

                    statement.executeUpdate();
                } catch (SQLException e) {
                    throw new RuntimeException("(MySqlStorage) (3) Statement error while saving the PlayerData: " + playerData, e);
                }
            } catch (SQLException e) {
                throw new RuntimeException("(MySqlStorage) Connection error while saving PlayerData: " + playerData, e);
            }
        }).exceptionally(ex -> {
            // Logs the full stack trace here because many callers may never inspect the future's
            // failure.
            Debug.error(TextFormatUtil.stackTraceToString(ex));
            // Rethrowing keeps the future exceptionally completed instead of turning the failure
            // into a normal result, which is what returning a value from exceptionally would do.
            throw new CompletionException(ex);
        });
    }

    /**
     * Reads the three player tables separately on one connection and merges them into a new
     * PlayerData; it always produces an object, never null, even for a UUID with no stored rows.
     */
    @Override
    public CompletableFuture<PlayerData> loadPlayerData(UUID uuid) {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection con = dataSource.getConnection()) {
                // Starts at 0 so a player without a player_gems row, such as a first-time player,
                // loads with zero gems.
                int gems = 0;
                try (PreparedStatement statement = con.prepareStatement("SELECT gems FROM player_gems WHERE player_uuid = ?")) {
                    statement.setString(1, uuid.toString());
                    try (ResultSet resultSet = statement.executeQuery()) {
                        if (resultSet.next()) {
                            gems = resultSet.getInt("gems");
                        }
                    } catch (SQLException e) {
                        throw new RuntimeException("(MySqlStorage) (1) ResultSet error while loading PlayerData with the uuid: " + uuid, e);
                    }
                } catch (SQLException e) {
                    throw new RuntimeException("(MySqlStorage) (1) Statement error while loading PlayerData with the uuid: " + uuid, e);
                }

                // Every player_cases row for the UUID becomes one entry; with no rows the map
                // stays empty, and because the key is (player_uuid, case_id) no case id can appear
                // twice.
                Map<String, Integer> cases = new HashMap<>();
                try (PreparedStatement statement = con.prepareStatement("SELECT case_id, amount FROM player_cases WHERE player_uuid = ?")) {
                    statement.setString(1, uuid.toString());
                    try (ResultSet resultSet = statement.executeQuery()) {
                        while (resultSet.next()) {
                            cases.put(resultSet.getString("case_id"), resultSet.getInt("amount"));
                        }
                    } catch (SQLException e) {
                        throw new RuntimeException("(MySqlStorage) (2) ResultSet error while loading PlayerData with the uuid: " + uuid, e);
                    }
                } catch (SQLException e) {
                    throw new RuntimeException("(MySqlStorage) (2) Statement error while loading PlayerData with the uuid: " + uuid, e);
                }

                // Defaults to 0 the same way gems does when the player has no statistics row.
                int totalOpened = 0;
                try (PreparedStatement statement = con.prepareStatement("SELECT total_opened FROM player_case_statistics WHERE player_uuid = ?")) {
                    statement.setString(1, uuid.toString());
                    try (ResultSet resultSet = statement.executeQuery()) {
                        if (resultSet.next()) {
                            totalOpened = resultSet.getInt("total_opened");
                        }
                    } catch (SQLException e) {
                        throw new RuntimeException("(MySqlStorage) (3) ResultSet error while loading PlayerData with the uuid: " + uuid, e);
                    }
                } catch (SQLException e) {
                    throw new RuntimeException("(MySqlStorage) (3) Statement error while loading PlayerData with the uuid: " + uuid, e);
                }

                // The three values are only combined here, after all three queries succeeded; any
                // failure above throws before an object is built.
                return new PlayerData(uuid, gems, totalOpened, cases);
            } catch (SQLException e) {
                throw new RuntimeException("(MySqlStorage) Connection error while loading PlayerData with the uuid: " + uuid, e);
            }
        }).exceptionally(ex -> {
            Debug.error(TextFormatUtil.stackTraceToString(ex));
            throw new CompletionException(ex);
        });
    }

    /**
     * Returns the open count summed over every player, which is 0 when the table is empty.
     */
    @Override
    public CompletableFuture<Integer> loadTotalCasesOpened() {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection con = dataSource.getConnection()) {
                // SUM over an empty table still returns one row, whose value is SQL NULL.
                try (PreparedStatement statement = con.prepareStatement("SELECT SUM(total_opened) AS total FROM player_case_statistics")) {
                    try (ResultSet resultSet = statement.executeQuery()) {
                        // Guards the case of no row at all; with an aggregate query MySQL returns
                        // one row, so in practice the NULL sum is handled by the read below.
                        if (!resultSet.next()) {
                            return 0;
                        }
                        // For SQL NULL, ResultSet.getInt returns 0, so an empty table yields 0
                        // here as well; a sum larger than Integer.MAX_VALUE cannot be represented
                        // by the int this returns.
                        return resultSet.getInt("total");
                    }
                } catch (SQLException e) {
                    throw new RuntimeException("(MySqlStorage) (1) Statement error while loading total opened cases statistic", e);
                }
            } catch (SQLException e) {
                throw new RuntimeException("(MySqlStorage) Connection error while loading total opened cases statistic", e);
            }
        }).exceptionally(ex -> {
            Debug.error(TextFormatUtil.stackTraceToString(ex));
            throw new CompletionException(ex);
        });
    }

    /**
     * Upserts the case row and then replaces its whole reward list, delete-all followed by one
     * insert per reward, so rewards removed from the case in memory disappear from the table as
     * well.
     */
    @Override
    public CompletableFuture<Void> saveCase(CaseImpl crate) {
        return CompletableFuture.runAsync(() -> {
            try (Connection con = dataSource.getConnection()) {
                // The case row is written while auto-commit is still on, so it is committed on its
                // own before the reward transaction below starts.
                try (PreparedStatement statement = con.prepareStatement("INSERT INTO cases (case_id, display_name, item_stack, price, with_glowing, permission) VALUES (?, ?, ?, ?, ?, ?) " +
                        "ON DUPLICATE KEY UPDATE display_name = VALUES(display_name), item_stack = VALUES(item_stack), price = VALUES(price), with_glowing = VALUES(with_glowing), permission = VALUES(permission)")) {
                    statement.setString(1, crate.getCaseId());
                    statement.setString(2, crate.getDisplayName());
                    statement.setString(3, crate.getItemStackBase64());
                    statement.setInt(4, crate.getPrice());
                    statement.setBoolean(5, crate.isWithGlowing());
                    statement.setString(6, crate.getPermission());

                    statement.executeUpdate();
                } catch (SQLException e) {
                    throw new RuntimeException("(MySqlStorage) (1) Statement error while saving case with ID: " + crate.getCaseId(), e);
                }

                // The delete and the inserts below form one transaction, so a failing insert
                // leaves the old rewards: the pool rolls back a connection closed uncommitted.
                con.setAutoCommit(false);
                // Deleting every reward of the case first means reward indexes from the new list
                // can be inserted without clashing with the (reward_index, case_id) primary key;
                // for example a list shrunk from five rewards to three leaves no rows at indexes 3
                // and 4.
                try (PreparedStatement deleteStatement = con.prepareStatement("DELETE FROM case_rewards WHERE case_id = ?")) {
                    deleteStatement.setString(1, crate.getCaseId());
                    deleteStatement.executeUpdate();
                } catch (SQLException e) {
                    throw new RuntimeException("(MySqlStorage) (2) Statement error while saving case with ID: " + crate.getCaseId(), e);
                }

                // Rewards are written in list order, each with its own prepared statement; the
                // stored reward_index is what loading later uses to place each reward back at its
                // position.
                for (CaseReward reward : crate.getRewards()) {
                    try (PreparedStatement statement = con.prepareStatement("INSERT INTO case_rewards (reward_index, case_id, reward_type, chance, item_stack, money_amount, gems_amount, permission, duration, duration_unit, command, with_broadcast_message, limited, max_draws, remaining_draws) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {

                        // Parameters 1 to 5 and 12 to 15 apply to every reward type and are set
                        // before the switch; parameters 6 to 11 are the type-specific columns
                        // filled by the switch.
                        statement.setInt(1, reward.getIndex());
                        statement.setString(2, crate.getCaseId());
                        // The type is stored with toString and read back with toLowerCase, so an
                        // enum value such as MONEY round-trips as "MONEY" and is matched as
                        // "money" on load.
                        statement.setString(3, reward.getType().toString());
                        statement.setDouble(4, reward.getChance());
                        statement.setString(5, reward.getItemStackBase64());
                        statement.setBoolean(12, reward.isWithBroadcastMessage());
                        statement.setBoolean(13, reward.isLimited());
                        statement.setInt(14, reward.getMaxDraws());
                        statement.setInt(15, reward.getRemainingDraws());

                        // Every branch sets all six type-specific parameters, since each column is
                        // NOT NULL and an unset parameter would make executeUpdate fail; columns a
                        // type does not use get 0 or the text "0".
                        switch (reward.getType()) {
                            case MONEY:
                                statement.setDouble(6, reward.getMoneyAmount());
                                statement.setInt(7, 0);
                                statement.setString(8, "0");
                                statement.setLong(9, 0);
                                statement.setString(10, "0");
                                statement.setString(11, "0");
                                break;

                            case ITEM:
                                statement.setDouble(6, 0);
                                statement.setInt(7, 0);
                                statement.setString(8, "0");
                                statement.setLong(9, 0);
                                statement.setString(10, "0");
                                statement.setString(11, "0");
                                break;

                            case GEMS:
                                statement.setDouble(6, 0);
                                statement.setInt(7, reward.getGemsAmount());
                                statement.setString(8, "0");
                                statement.setLong(9, 0);
                                statement.setString(10, "0");
                                statement.setString(11, "0");
                                break;

                            // Only permission rewards carry a duration and unit, so the reward is
                            // cast to PermissionCaseReward to read them; the unit is stored by
                            // enum name so that DurationUnit.valueOf can restore it on load.
                            case PERMISSION:
                                PermissionCaseReward permissionReward = (PermissionCaseReward) reward;

                                statement.setDouble(6, 0);
                                statement.setInt(7, 0);
                                statement.setString(8, permissionReward.getPermission());
                                // The raw duration is stored together with its unit rather than
                                // converted, so a value such as 30 with unit DAYS reloads as 30
                                // and DAYS.
                                statement.setLong(9, permissionReward.getRawPermissionDuration());
                                statement.setString(10, permissionReward.getPermissionDurationUnit().name());
                                statement.setString(11, "0");
                                break;

                            case COMMAND:
                                statement.setDouble(6, 0);
                                statement.setInt(7, 0);
                                statement.setString(8, "0");
                                statement.setLong(9, 0);
                                statement.setString(10, "0");
                                statement.setString(11, reward.getCommand());
                                break;
                        }

                        statement.executeUpdate();
                    } catch (SQLException e) {
                        throw new RuntimeException("(MySqlStorage) (3) Statement error while saving case with ID: " + crate.getCaseId(), e);
                    }
                }
                // Commits the delete and all inserts together; if any insert threw, this line is
                // never reached.
                con.commit();

            } catch (SQLException e) {
                throw new RuntimeException("(MySqlStorage) Connection error while saving case with ID: " + crate.getCaseId(), e);
            }
        }).exceptionally(ex -> {
            Debug.error(TextFormatUtil.stackTraceToString(ex));
            throw new CompletionException(ex);
        });
    }

    /**
     * Loads every case with its rewards in one pass: for each case row a second query on the same
     * connection reads its rewards, and any failure anywhere aborts the whole load instead of
     * returning a partial list.
     */
    @Override
    public CompletableFuture<List<CaseImpl>> loadAllCases() {
        return CompletableFuture.supplyAsync(() -> {
            List<CaseImpl> crates = new ArrayList<>();

            try (Connection con = dataSource.getConnection()) {
                // Ordering by case_id makes the returned list sorted by id, for example "alpha"
                // before "beta".
                try (PreparedStatement statement = con.prepareStatement("SELECT case_id, display_name, item_stack, price, with_glowing, permission FROM cases ORDER BY case_id")) {
                    try (ResultSet resultSet = statement.executeQuery()) {
                        while (resultSet.next()) {
                            String caseId = resultSet.getString("case_id");
                            String displayName = resultSet.getString("display_name");
                            ItemStack itemStack = Base64ItemStackConverter.decode(resultSet.getString("item_stack"));
                            int price = resultSet.getInt("price");
                            boolean withGlowing = resultSet.getBoolean("with_glowing");
                            String permission = resultSet.getString("permission");

                            List<CaseRewardImpl> rewards = new ArrayList<>();

                            // Rewards are read per case in ascending reward_index so that the
                            // positional inserts below always append at the end when indexes are
                            // contiguous.
                            try (PreparedStatement rewardStatement = con.prepareStatement("SELECT * FROM case_rewards WHERE case_id = ? ORDER BY reward_index ASC")) {
                                rewardStatement.setString(1, caseId);

                                try (ResultSet rewardResultSet = rewardStatement.executeQuery()) {
                                    while (rewardResultSet.next()) {
                                        // All columns are read for every row regardless of type;
                                        // the unused ones simply hold the placeholders written by
                                        // saveCase.
                                        double chance = rewardResultSet.getDouble("chance");
                                        ItemStack rewardItemStack = Base64ItemStackConverter.decode(rewardResultSet.getString("item_stack"));
                                        boolean withBroadcastMessage = rewardResultSet.getBoolean("with_broadcast_message");
                                        boolean limited = rewardResultSet.getBoolean("limited");
                                        int maxDraws = rewardResultSet.getInt("max_draws");
                                        int remainingDraws = rewardResultSet.getInt("remaining_draws");

                                        String rewardType = rewardResultSet.getString("reward_type");
                                        double moneyAmount = rewardResultSet.getDouble("money_amount");
                                        int gemsAmount = rewardResultSet.getInt("gems_amount");
                                        String permissionNode = rewardResultSet.getString("permission");
                                        long duration = rewardResultSet.getLong("duration");
                                        String command = rewardResultSet.getString("command");

                                        CaseRewardImpl reward;

                                        // Type text is matched in lower case, so "GEMS" or "gems"
                                        // both select the gems reward; any other text, including
                                        // the stored item type, falls through to the default
                                        // branch.
                                        switch (rewardType.toLowerCase()) {
                                            case "money":
                                                reward = new MoneyCaseReward(chance, rewardItemStack, withBroadcastMessage, limited, maxDraws, remainingDraws, moneyAmount);
                                                break;

                                            case "gems":
                                                reward = new GemsCaseReward(chance, rewardItemStack, withBroadcastMessage, limited, maxDraws, remainingDraws, gemsAmount);
                                                break;

                                            case "permission":
                                                // Only this branch reads duration_unit, whose stored
                                                // text must exactly match a DurationUnit constant
                                                // name, otherwise valueOf throws and the whole load
                                                // fails.
                                                reward = new PermissionCaseReward(chance, rewardItemStack, withBroadcastMessage, limited, maxDraws, remainingDraws, permissionNode, duration, DurationUnit.valueOf(rewardResultSet.getString("duration_unit")));
                                                break;

                                            case "command":
                                                reward = new CommandCaseReward(chance, rewardItemStack, withBroadcastMessage, limited, maxDraws, remainingDraws, command);
                                                break;

                                            // The item reward is the fallback, so an unknown
                                            // reward_type loads as an item reward instead of
                                            // failing.
                                            default:
                                                reward = new ItemCaseReward(chance, rewardItemStack, withBroadcastMessage, limited, maxDraws, remainingDraws);
                                        }

                                        int rewardIndex = rewardResultSet.getInt("reward_index");

                                        reward.setIndex(rewardIndex);
                                        // List.add at a position only works when that position is
                                        // at most the current size: indexes 0, 1, 2 read in order
                                        // append normally, while a gap such as 0 then 2 makes add
                                        // throw IndexOutOfBoundsException and fails the load.
                                        rewards.add(rewardIndex, reward);
                                    }
                                } catch (SQLException e) {
                                    throw new RuntimeException("(MySqlStorage) (2) ResultSet error while loading case rewards for case ID '" + caseId + "': ", e);
                                }
                            } catch (SQLException e) {
                                throw new RuntimeException("(MySqlStorage) (2) Statement error while loading case rewards for case ID '" + caseId + "': ", e);
                            }

                            // The case is built only after all its rewards were read, and its
                            // position in the list follows the ORDER BY above.
                            crates.add(new CaseImpl(caseId, displayName, itemStack, price, withGlowing, permission, rewards));
                        }
                    } catch (SQLException e) {
                        throw new RuntimeException("(MySqlStorage) (1) ResultSet error while loading all cases: ", e);
                    }
                } catch (SQLException e) {
                    throw new RuntimeException("(MySqlStorage) (1) Statement error while loading all cases: ", e);
                }
            } catch (SQLException e) {
                throw new RuntimeException("(MySqlStorage) Connection error while loading all cases: ", e);
            }

            return crates;
        }).exceptionally(ex -> {
            Debug.error(TextFormatUtil.stackTraceToString(ex));
            throw new CompletionException(ex);
        });
    }

    /**
     * Returns only the ids of all cases, without rewards or decoding, in whatever order MySQL
     * returns them since no ORDER BY is given; an empty table gives an empty list.
     */
    @Override
    public CompletableFuture<List<String>> loadAllCaseIds() {
        return CompletableFuture.supplyAsync(() -> {
            List<String> caseIds = new ArrayList<>();

            try (Connection con = dataSource.getConnection()) {
                try (PreparedStatement statement = con.prepareStatement("SELECT case_id FROM cases")) {
                    try (ResultSet resultSet = statement.executeQuery()) {
                        while (resultSet.next()) {
                            caseIds.add(resultSet.getString("case_id"));
                        }
                    } catch (SQLException e) {
                        throw new RuntimeException("(MySqlStorage) (1) ResultSet error while loading all case ids: ", e);
                    }
                } catch (SQLException e) {
                    throw new RuntimeException("(MySqlStorage) (1) Statement error while loading all case ids: ", e);
                }
            } catch (SQLException e) {
                throw new RuntimeException("(MySqlStorage) Connection error while loading all case ids: ", e);
            }

            return caseIds;
        }).exceptionally(ex -> {
            Debug.error(TextFormatUtil.stackTraceToString(ex));
            throw new CompletionException(ex);
        });
    }

    /**
     * Loads one case by its id with the same two-query pattern as loadAllCases, completing with
     * null when no case row has that id.
     */
    @Override
    public CompletableFuture<CaseImpl> loadCase(String caseId) {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection con = dataSource.getConnection()) {
                String displayName;
                ItemStack itemStack;
                int price;
                boolean withGlowing;
                String permission;

                try (PreparedStatement statement = con.prepareStatement("SELECT display_name, item_stack, price, with_glowing, permission FROM cases WHERE case_id = ?")) {
                    statement.setString(1, caseId);

                    try (ResultSet resultSet = statement.executeQuery()) {
                        // Returning from inside the try blocks still closes the result set,
                        // statement and connection before the future completes with null; rewards
                        // are then never queried.
                        if (!resultSet.next()) {
                            return null;
                        }

                        displayName = resultSet.getString("display_name");
                        itemStack = Base64ItemStackConverter.decode(resultSet.getString("item_stack"));
                        price = resultSet.getInt("price");
                        withGlowing = resultSet.getBoolean("with_glowing");
                        permission = resultSet.getString("permission");

                    } catch (SQLException e) {
                        throw new RuntimeException("(MySqlStorage) (1) ResultSet error Error loading case with ID: " + caseId, e);
                    }
                } catch (SQLException e) {
                    throw new RuntimeException("(MySqlStorage) (1) Statement error while loading case with ID: " + caseId, e);
                }

                // Rewards are gathered only after the case row was found, so a missing case never
                // reaches this query.
                List<CaseRewardImpl> rewards = new ArrayList<>();

                try (PreparedStatement statement = con.prepareStatement("SELECT * FROM case_rewards WHERE case_id = ? ORDER BY reward_index ASC")) {
                    statement.setString(1, caseId);

                    try (ResultSet resultSet = statement.executeQuery()) {
                        while (resultSet.next()) {
                            double chance = resultSet.getDouble("chance");
                            ItemStack rewardItemStack = Base64ItemStackConverter.decode(resultSet.getString("item_stack"));
                            boolean withBroadcastMessage = resultSet.getBoolean("with_broadcast_message");
                            boolean limited = resultSet.getBoolean("limited");
                            int maxDraws = resultSet.getInt("max_draws");
                            int remainingDraws = resultSet.getInt("remaining_draws");

                            String rewardType = resultSet.getString("reward_type");
                            double moneyAmount = resultSet.getDouble("money_amount");
                            int gemsAmount = resultSet.getInt("gems_amount");
                            String permissionNode = resultSet.getString("permission");
                            long duration = resultSet.getLong("duration");
                            String command = resultSet.getString("command");

                            CaseRewardImpl reward;

                            // The same type selection as in loadAllCases: lower-cased text picks
                            // money, gems, permission or command, everything else becomes an item
                            // reward.
                            switch (rewardType.toLowerCase()) {
                                case "money":
                                    reward = new MoneyCaseReward(chance, rewardItemStack, withBroadcastMessage, limited, maxDraws, remainingDraws, moneyAmount);
                                    break;

                                case "gems":
                                    reward = new GemsCaseReward(chance, rewardItemStack, withBroadcastMessage, limited, maxDraws, remainingDraws, gemsAmount);
                                    break;

                                case "permission":
                                    reward = new PermissionCaseReward(chance, rewardItemStack, withBroadcastMessage, limited, maxDraws, remainingDraws, permissionNode, duration, DurationUnit.valueOf(resultSet.getString("duration_unit")));
                                    break;

                                case "command":
                                    reward = new CommandCaseReward(chance, rewardItemStack, withBroadcastMessage, limited, maxDraws, remainingDraws, command);
                                    break;

                                default:
                                    reward = new ItemCaseReward(chance, rewardItemStack, withBroadcastMessage, limited, maxDraws, remainingDraws);
                            }

                            int rewardIndex = resultSet.getInt("reward_index");

                            reward.setIndex(rewardIndex);
                            // Same positional rule as in loadAllCases: indexes must run 0, 1, 2
                            // without gaps or add throws.
                            rewards.add(rewardIndex, reward);
                        }
                    } catch (SQLException e) {
                        throw new RuntimeException("(MySqlStorage) (2) ResultSet error while loading case with ID: " + caseId, e);
                    }
                } catch (SQLException e) {
                    throw new RuntimeException("(MySqlStorage) (2) Statement error while loading case with ID: " + caseId, e);
                }

                return new CaseImpl(caseId, displayName, itemStack, price, withGlowing, permission, rewards);
            } catch (SQLException e) {
                throw new RuntimeException("(MySqlStorage) Connection error while loading case with ID: " + caseId, e);
            }
        }).exceptionally(ex -> {
            Debug.error(TextFormatUtil.stackTraceToString(ex));
            throw new CompletionException(ex);
        });
    }

    /**
     * Finds a case by its display name with formatting tags removed, comparing case-insensitively.
     * Because the stored name carries tags, matching cannot be done in SQL, so every case row is
     * fetched and filtered in Java; rewards are queried only for the matching row.
     */
    @Override
    public CompletableFuture<CaseImpl> loadCaseByRawDisplayName(String rawDisplayName) {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection con = dataSource.getConnection()) {
                try (PreparedStatement statement = con.prepareStatement("SELECT * FROM cases")) {
                    try (ResultSet resultSet = statement.executeQuery()) {
                        while (resultSet.next()) {
                            String caseId = resultSet.getString("case_id");
                            String displayName = resultSet.getString("display_name");

                            // Removes every angle-bracket tag, so "<gold><b>Epic Crate</b>"
                            // becomes "Epic Crate" and matches the input "epic crate" on the
                            // comparison below.
                            String strippedName = displayName.replaceAll("<[^>]+>", "");

                            // Non-matching rows are skipped before their item stack is decoded,
                            // which keeps the scan cheap for rows that do not match.
                            if (!strippedName.equalsIgnoreCase(rawDisplayName)) continue;

                            ItemStack itemStack = Base64ItemStackConverter.decode(resultSet.getString("item_stack"));
                            int price = resultSet.getInt("price");
                            boolean withGlowing = resultSet.getBoolean("with_glowing");
                            String permission = resultSet.getString("permission");

                            List<CaseRewardImpl> rewards = new ArrayList<>();

                            try (PreparedStatement rewardStatement = con.prepareStatement("SELECT * FROM case_rewards WHERE case_id = ? ORDER BY reward_index ASC")) {
                                rewardStatement.setString(1, caseId);
                                try (ResultSet rewardSet = rewardStatement.executeQuery()) {
                                    while (rewardSet.next()) {
                                        double chance = rewardSet.getDouble("chance");
                                        ItemStack rewardItemStack = Base64ItemStackConverter.decode(rewardSet.getString("item_stack"));
                                        boolean withBroadcastMessage = rewardSet.getBoolean("with_broadcast_message");
                                        boolean limited = rewardSet.getBoolean("limited");
                                        int maxDraws = rewardSet.getInt("max_draws");
                                        int remainingDraws = rewardSet.getInt("remaining_draws");

                                        String rewardType = rewardSet.getString("reward_type");
                                        double moneyAmount = rewardSet.getDouble("money_amount");
                                        int gemsAmount = rewardSet.getInt("gems_amount");
                                        String permissionNode = rewardSet.getString("permission");
                                        long duration = rewardSet.getLong("duration");
                                        String command = rewardSet.getString("command");

                                        CaseRewardImpl reward;

                                        switch (rewardType.toLowerCase()) {
                                            case "money":
                                                reward = new MoneyCaseReward(chance, rewardItemStack, withBroadcastMessage, limited, maxDraws, remainingDraws, moneyAmount);
                                                break;
                                            case "gems":
                                                reward = new GemsCaseReward(chance, rewardItemStack, withBroadcastMessage, limited, maxDraws, remainingDraws, gemsAmount);
                                                break;
                                            case "permission":
                                                reward = new PermissionCaseReward(chance, rewardItemStack, withBroadcastMessage, limited, maxDraws, remainingDraws, permissionNode, duration, DurationUnit.valueOf(rewardSet.getString("duration_unit")));
                                                break;
                                            case "command":
                                                reward = new CommandCaseReward(chance, rewardItemStack, withBroadcastMessage, limited, maxDraws, remainingDraws, command);
                                                break;
                                            default:
                                                reward = new ItemCaseReward(chance, rewardItemStack, withBroadcastMessage, limited, maxDraws, remainingDraws);
                                        }

                                        int rewardIndex = rewardSet.getInt("reward_index");

                                        reward.setIndex(rewardIndex);
                                        rewards.add(rewardIndex, reward);
                                    }
                                } catch (SQLException e) {
                                    throw new RuntimeException("(MySqlStorage) (2) ResultSet error while loading case by raw display name: " + rawDisplayName, e);
                                }
                            } catch (SQLException e) {
                                throw new RuntimeException("(MySqlStorage) (2) Statement error while loading case by raw display name: " + rawDisplayName, e);
                            }

                            // Returns the first matching row; since the query has no ORDER BY,
                            // which case wins when two names strip to the same text depends on the
                            // order MySQL returns them in.
                            return new CaseImpl(caseId, displayName, itemStack, price, withGlowing, permission, rewards);
                        }
                    } catch (SQLException e) {
                        throw new RuntimeException("(MySqlStorage) (1) ResultSet error while loading case by raw display name: " + rawDisplayName, e);
                    }
                } catch (SQLException e) {
                    throw new RuntimeException("(MySqlStorage) (1) Statement error while loading case by raw display name: " + rawDisplayName, e);
                }
            } catch (SQLException e) {
                throw new RuntimeException("(MySqlStorage) Connection error while loading case by raw display name: " + rawDisplayName, e);
            }
            // Reached only when no row matched, including when the cases table is empty.
            return null;
        }).exceptionally(ex -> {
            Debug.error(TextFormatUtil.stackTraceToString(ex));
            throw new CompletionException(ex);
        });
    }

    /**
     * Deletes only the case row; its rewards go with it through the foreign key's ON DELETE
     * CASCADE, while player_cases rows and case_blocks rows naming the id are not touched.
     * Deleting an unknown id changes nothing and does not fail.
     */
    @Override
    public CompletableFuture<Void> deleteCase(String caseId) {
        return CompletableFuture.runAsync(() -> {
            try (Connection con = dataSource.getConnection()) {
                try (PreparedStatement statement = con.prepareStatement("DELETE FROM cases WHERE case_id = ?")) {
                    statement.setString(1, caseId);
                    statement.executeUpdate();
                } catch (SQLException e) {
                    throw new RuntimeException("(MySqlStorage) (1) Statement error while deleting case with ID: " + caseId, e);
                }
            } catch (SQLException e) {
                throw new RuntimeException("(MySqlStorage) Connection error while deleting case with ID: " + caseId, e);
            }
        }).exceptionally(ex -> {
            Debug.error(TextFormatUtil.stackTraceToString(ex));
            throw new CompletionException(ex);
        });
    }

    /**
     * Loads the blocks of one world for this server only, building a HashSet of CaseBlock objects;
     * a world with no rows yields an empty set.
     */
    @Override
    public CompletableFuture<HashSet<CaseBlock>> loadAllCaseBlocks(String world) {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection con = dataSource.getConnection()) {
                // Filtering by the configured server id means each server only ever sees the
                // blocks it saved itself.
                try (PreparedStatement statement = con.prepareStatement("SELECT * FROM case_blocks WHERE server_id = ? AND world = ?")) {
                    statement.setString(1, StorageConfigValues.SERVER_ID);
                    statement.setString(2, world);

                    try (ResultSet resultSet = statement.executeQuery()) {
                        HashSet<CaseBlock> caseBlocks = new HashSet<>();

                        while (resultSet.next()) {
                            String mobileCaseOwnerUuid = resultSet.getString("mobile_uuid");
                            String particles = resultSet.getString("particles");

                            // Each row becomes one CaseBlock; the world is looked up by name
                            // through Bukkit for the Location, the hologram text is split on
                            // newlines back into lines, and the nullable mobile owner UUID and
                            // particle name are turned back into a UUID and a Particle only when
                            // present.
                            caseBlocks.add(new CaseBlock(new Location(Bukkit.getWorld(world), resultSet.getDouble("pos_x"), resultSet.getDouble("pos_y"), resultSet.getDouble("pos_z")),
                                    resultSet.getString("case_id"),
                                    resultSet.getBoolean("mobile"),
                                    mobileCaseOwnerUuid != null ? UUID.fromString(mobileCaseOwnerUuid) : null,
                                    resultSet.getBoolean("with_hologram"),
                                    Arrays.asList(resultSet.getString("hologram").split("\n")),
                                    resultSet.getBoolean("with_particles"),
                                    particles != null ? Particle.valueOf(particles) : null));
                        }

                        return caseBlocks;
                    } catch (SQLException e) {
                        throw new RuntimeException("(MySqlStorage) (1) ResultSet error while loading all case blocks in the world: " + world, e);
                    }
                } catch (SQLException e) {
                    throw new RuntimeException("(MySqlStorage) (1) Statement error while loading all case blocks in the world: " + world, e);
                }
            } catch (SQLException e) {
                throw new RuntimeException("(MySqlStorage) Connection error while loading all case blocks in the world: " + world, e);
            }
        }).exceptionally(ex -> {
            Debug.error(TextFormatUtil.stackTraceToString(ex));
            throw new CompletionException(ex);
        });
    }

    /**
     * Inserts or updates the row for the block's exact position on this server; an existing row at
     * that position has all its non-key fields replaced.
     */
    @Override
    public CompletableFuture<Void> saveCaseBlock(CaseBlock caseBlock) {
        return CompletableFuture.runAsync(() -> {
            try (Connection con = dataSource.getConnection()) {
                // The ON DUPLICATE KEY clause updates every column except the five key columns, so
                // saving the same block twice leaves one row holding the latest values.
                try (PreparedStatement statement = con.prepareStatement("INSERT INTO case_blocks (server_id, world, pos_x, pos_y, pos_z, case_id, mobile, mobile_uuid, with_hologram, hologram, with_particles, particles) " +
                        "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) " +
                        "ON DUPLICATE KEY UPDATE case_id = VALUES(case_id), mobile = VALUES(mobile), mobile_uuid = VALUES(mobile_uuid), with_hologram = VALUES(with_hologram), " +
                        "hologram = VALUES(hologram), with_particles = VALUES(with_particles), particles = VALUES(particles)")) {

                    Location loc = caseBlock.getBlock().getLocation();
                    World world = loc.getWorld();

                    // The world name is part of the key, so without a world there is nothing to
                    // store; this RuntimeException is not a SQLException and passes through the
                    // catches below to the future's exceptional completion.
                    if (world == null) {
                        throw new RuntimeException("(MySqlStorage) (1) Statement error while saving a case block: world is null");
                    }

                    statement.setString(1, StorageConfigValues.SERVER_ID);
                    statement.setString(2, world.getName());
                    statement.setDouble(3, loc.getX());
                    statement.setDouble(4, loc.getY());
                    statement.setDouble(5, loc.getZ());
                    statement.setString(6, caseBlock.getCaseId());
                    // The stored mobile flag is the negation of isSolidCaseBlock, and loading
                    // passes it straight back into the CaseBlock constructor.
                    statement.setBoolean(7, !caseBlock.isSolidCaseBlock());
                    // NULL is written when the block has no owner UUID, which loading maps back to
                    // a null UUID.
                    statement.setString(8, caseBlock.getBlockOwnerUuid() != null ? caseBlock.getBlockOwnerUuid().toString() : null);
                    statement.setBoolean(9, caseBlock.isWithHologram());
                    // The hologram lines are joined with newlines, the same separator loading
                    // splits on, so ["Line A", "Line B"] is stored as "Line A\nLine B".
                    statement.setString(10, String.join("\n", caseBlock.getHologramContent()));
                    statement.setBoolean(11, caseBlock.isWithParticles());
                    // Particles are stored by enum name so that Particle.valueOf can restore them;
                    // no particles means NULL.
                    statement.setString(12, caseBlock.getParticles() != null ? caseBlock.getParticles().name() : null);

                    statement.executeUpdate();
                } catch (SQLException e) {
                    throw new RuntimeException("(MySqlStorage) (1) Statement error while saving a case block: ", e);
                }
            } catch (SQLException e) {
                throw new RuntimeException("(MySqlStorage) Connection error while saving a case block: ", e);
            }
        }).exceptionally(ex -> {
            Debug.error(TextFormatUtil.stackTraceToString(ex));
            throw new CompletionException(ex);
        });
    }

    /**
     * Deletes the row whose server id, world and coordinates match the block; if none matches,
     * nothing happens and no error is raised.
     */
    @Override
    public CompletableFuture<Void> deleteCaseBlock(CaseBlock caseBlock) {
        return CompletableFuture.runAsync(() -> {
            try (Connection con = dataSource.getConnection()) {
                // Coordinates are compared as exact doubles, so the block's location must produce
                // the same values that saveCaseBlock stored for the row to be found.
                try (PreparedStatement statement = con.prepareStatement("DELETE FROM case_blocks WHERE server_id = ? AND world = ? AND pos_x = ? AND pos_y = ? AND pos_z = ?")) {
                    Location loc = caseBlock.getBlock().getLocation();
                    World world = loc.getWorld();

                    // Same guard as in saveCaseBlock: without a world the key cannot be built, and
                    // the RuntimeException reaches the future through exceptionally.
                    if (world == null) {
                        throw new RuntimeException("(MySqlStorage) (1) Statement error while deleting a case block: world is null");
                    }

                    statement.setString(1, StorageConfigValues.SERVER_ID);
                    statement.setString(2, world.getName());
                    statement.setDouble(3, loc.getX());
                    statement.setDouble(4, loc.getY());
                    statement.setDouble(5, loc.getZ());

                    statement.executeUpdate();
                } catch (SQLException e) {
                    throw new RuntimeException("(MySqlStorage) (1) Statement error while deleting a case block: ", e);
                }
            } catch (SQLException e) {
                throw new RuntimeException("(MySqlStorage) Connection error while deleting a case block: ", e);
            }
        }).exceptionally(ex -> {
            Debug.error(TextFormatUtil.stackTraceToString(ex));
            throw new CompletionException(ex);
        });
    }

    /**
     * Shuts down the pool and all its connections; every later call on this instance fails when it
     * tries to get a connection, and futures still running may fail as well.
     */
    @Override
    public void closeConnections() {
        dataSource.close();
    }
}
