/*
 * Keeps the case plugin's data in a PostgreSQL database: player gems, owned cases and open counts,
 * case definitions with their rewards, and placed case blocks. The constructor builds a HikariCP
 * pool from the storage config values and then creates any missing tables, so every later call can
 * assume the schema exists. Each read or write method borrows one pooled connection inside an
 * asynchronous task and returns a CompletableFuture. Errors are wrapped in RuntimeExceptions with
 * a message naming the failing step, then logged and rethrown so the future completes
 * exceptionally. Item stacks are stored as Base64 text, and hologram lines as one newline-joined
 * string.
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
 * Every public operation goes through the single pool held in dataSource, so the constructor must
 * finish before any other method is called, and closeConnections must come last.
 */
public class PostgreSqlStorage implements Storage {
    /**
     * The one connection pool shared by all methods; every method takes a connection with
     * try-with-resources, which hands it back to the pool when the block ends, even on an
     * exception.
     */
    private final HikariDataSource dataSource;

    /**
     * Runs synchronously on the constructing thread: it opens the pool and creates the tables
     * before returning, and it throws a RuntimeException if either step fails.
     */
    public PostgreSqlStorage() {
        HikariConfig config = new HikariConfig();

        Debug.info("(PostgreSQL) Loading the PostgreSQL storage method...");
        config.setJdbcUrl("jdbc:postgresql://" + StorageConfigValues.EXTERNAL_DATABASE_IP + ":" + StorageConfigValues.EXTERNAL_DATABASE_PORT + "/" + StorageConfigValues.EXTERNAL_DATABASE_DATABASE);
        config.setUsername(StorageConfigValues.EXTERNAL_DATABASE_USERNAME);
        config.setPassword(StorageConfigValues.EXTERNAL_DATABASE_PASSWORD);
        config.setDriverClassName("org.postgresql.Driver");
        // The pool size is never below one: a configured 0 or a negative value becomes 1, so the
        // pool can still serve the one connection each method needs.
        config.setMaximumPoolSize(Math.max(StorageConfigValues.MAX_CONNECTIONS, 1));
        config.setPoolName("CaseOpening-DB-Pool");

        // Only when the advanced block is enabled are these pool and driver settings applied;
        // otherwise HikariCP keeps its own defaults for idle count, timeouts, lifetime, connection
        // testing and leak detection.
        if (StorageConfigValues.ADVANCED_SETTINGS_ENABLED) {
            config.setMinimumIdle(StorageConfigValues.ADVANCED_SETTINGS_MIN_IDLE);
            config.setIdleTimeout(StorageConfigValues.ADVANCED_SETTINGS_IDLE_TIMEOUT);
            config.setMaxLifetime(StorageConfigValues.ADVANCED_SETTINGS_MAX_LIFETIME);
            config.setConnectionTimeout(StorageConfigValues.ADVANCED_SETTINGS_CONNECTION_TIMEOUT);
            config.setConnectionTestQuery(StorageConfigValues.ADVANCED_SETTINGS_CONNECTION_TEST_QUERY);
            config.setValidationTimeout(StorageConfigValues.ADVANCED_SETTINGS_VALIDATION_TIMEOUT);
            config.setLeakDetectionThreshold(StorageConfigValues.ADVANCED_SETTINGS_LEAK_DETECTION_THRESHOLD);

            // These three keys are not pool settings; addDataSourceProperty passes them through to
            // the JDBC driver as connection properties, unchanged.
            config.addDataSourceProperty("cachePrepStmts", StorageConfigValues.ADVANCED_SETTINGS_CACHE_PREPARED_STATEMENTS);
            config.addDataSourceProperty("prepStmtCacheSize", StorageConfigValues.ADVANCED_SETTINGS_PREPARED_STATEMENTS_CACHE);
            config.addDataSourceProperty("prepStmtCacheSqlLimit", StorageConfigValues.ADVANCED_SETTINGS_PREPARED_STATEMENTS_CACHE_SQL_LIMIT);
        }

        // Building the HikariDataSource starts the pool at once, so from here on it owns live
        // resources that must be closed if construction does not complete.
        this.dataSource = new HikariDataSource(config);
        try {
            // Tables are created inside the constructor so that no async load or save can run
            // before the schema is present.
            this.createTables();
        } catch (RuntimeException e) {
            // The started pool is closed again, so its connections and housekeeping thread stop.
            dataSource.close();
            // The original exception is rethrown unchanged after cleanup, so whoever constructs
            // the storage sees the real SQL cause of the failure.
            throw e;
        }
    }

    /**
     * Issues one CREATE TABLE IF NOT EXISTS per table over a single statement, so running it again
     * against an existing schema changes nothing; an existing table with different columns is left
     * as it is. The inner catch reports failures of the statements, the outer one failures to
     * obtain or close the connection.
     */
    @Override
    public void createTables() {
        try (Connection con = dataSource.getConnection()) {
            try (Statement statement = con.createStatement()) {
                // The cases table must be created before case_rewards, because case_rewards
                // declares a foreign key that references cases(case_id). The permission column is
                // the only nullable one here.
                statement.execute("CREATE TABLE IF NOT EXISTS cases (case_id VARCHAR(16) PRIMARY KEY, display_name VARCHAR(128) NOT NULL, item_stack TEXT NOT NULL, price INTEGER NOT NULL, with_glowing BOOLEAN NOT NULL, permission VARCHAR(255));");

                // Each reward row is keyed by its position within the case plus the case id, so
                // one case cannot hold two rewards with the same reward_index. ON DELETE CASCADE
                // means deleting a case row also deletes all of its rewards. Every column is NOT
                // NULL, which is why saveCase fills the columns a reward type does not use with 0
                // or "0".
                statement.execute("CREATE TABLE IF NOT EXISTS case_rewards (reward_index INTEGER NOT NULL, case_id VARCHAR(16) NOT NULL, reward_type VARCHAR(10) NOT NULL, chance DOUBLE PRECISION NOT NULL, item_stack TEXT NOT NULL, money_amount DOUBLE PRECISION NOT NULL, gems_amount INTEGER NOT NULL, permission VARCHAR(255) NOT NULL, duration BIGINT NOT NULL, duration_unit VARCHAR(8) NOT NULL, command VARCHAR(255) NOT NULL, with_broadcast_message BOOLEAN NOT NULL, limited BOOLEAN NOT NULL, max_draws INTEGER NOT NULL, remaining_draws INTEGER NOT NULL, PRIMARY KEY (reward_index, case_id), FOREIGN KEY (case_id) REFERENCES cases(case_id) ON DELETE CASCADE);");

                // Player UUIDs are stored as their 36-character text form, which is exactly the
                // length of UUID.toString() output.
                statement.execute("CREATE TABLE IF NOT EXISTS player_gems (player_uuid VARCHAR(36) PRIMARY KEY, gems INTEGER NOT NULL);");
                // One row per player and case id, holding how many of that case the player owns;
                // it has no foreign key to cases, so its rows are not touched when a case is
                // deleted.
                statement.execute("CREATE TABLE IF NOT EXISTS player_cases (player_uuid VARCHAR(36) NOT NULL, case_id VARCHAR(16) NOT NULL, amount INTEGER NOT NULL, PRIMARY KEY (player_uuid, case_id));");
                // One row per player with the number of cases that player has opened;
                // loadTotalCasesOpened sums this column over all players.
                statement.execute("CREATE TABLE IF NOT EXISTS player_case_statistics (player_uuid VARCHAR(36) PRIMARY KEY, total_opened INTEGER NOT NULL);");
                // Blocks are keyed by server id, world and exact coordinates, so several servers
                // can share one database and each loads only its own rows. The case id, mobile
                // owner, hologram and particle columns may be null.
                statement.execute("CREATE TABLE IF NOT EXISTS case_blocks (server_id TEXT NOT NULL, world TEXT NOT NULL, pos_x DOUBLE PRECISION NOT NULL, pos_y DOUBLE PRECISION NOT NULL, pos_z DOUBLE PRECISION NOT NULL, case_id VARCHAR(16), mobile BOOLEAN NOT NULL, mobile_uuid VARCHAR(36), with_hologram BOOLEAN NOT NULL, hologram TEXT, with_particles BOOLEAN NOT NULL, particles VARCHAR(64), PRIMARY KEY (server_id, world, pos_x, pos_y, pos_z));");

                Debug.info("(PostgreSqlStorage) Created missing database tables");
            } catch (SQLException e) {
                // Any failing CREATE aborts the rest; tables created before the failure stay, and
                // running again skips them because of IF NOT EXISTS.
                throw new RuntimeException("(PostgreSqlStorage) (1) Statement error while loading the tables: ", e);
            }
        } catch (SQLException e) {
            // Also reached when getConnection fails, so a database that cannot be reached at
            // startup surfaces here and makes the constructor fail.
            throw new RuntimeException("(PostgreSqlStorage) Connection error while loading the tables: ", e);
        }
    }

    /**
     * Writes a player's state with three kinds of upsert on one connection in autocommit mode, so
     * each statement commits on its own; if a later statement fails, the earlier writes stay in
     * the database.
     */
    @Override
    public CompletableFuture<Void> savePlayerData(PlayerData playerData) {
        // runAsync without an executor runs the blocking JDBC work on the common ForkJoinPool, off
        // the calling thread; callers learn the outcome only through the returned future.
        return CompletableFuture.runAsync(() -> {
            try (Connection con = dataSource.getConnection()) {
                // ON CONFLICT turns the insert into an update when the player already has a row,
                // and excluded refers to the row that was offered, so the stored gem count is
                // overwritten with the current value rather than added to it.
                try (PreparedStatement statement = con.prepareStatement("INSERT INTO player_gems (player_uuid, gems) VALUES (?, ?) " + "ON CONFLICT(player_uuid) DO UPDATE SET gems = excluded.gems")) {
                    statement.setString(1, playerData.getPlayerUuid().toString());
                    statement.setInt(2, playerData.getGems());
                    statement.executeUpdate();
                } catch (SQLException e) {
                    throw new RuntimeException("(PostgreSqlStorage) (1) Statement error while saving the PlayerData: " + playerData, e);
                }

                // Only case ids present in the in-memory map are upserted, one statement per
                // entry. A row whose case id is no longer in the map is neither deleted nor
                // zeroed, so it keeps its old amount. An empty map writes no rows here.
                for (Map.Entry<String, Integer> entry : playerData.getCasesMap().entrySet()) {
                    try (PreparedStatement statement = con.prepareStatement("INSERT INTO player_cases (player_uuid, case_id, amount) VALUES (?, ?, ?) " + "ON CONFLICT(player_uuid, case_id) DO UPDATE SET amount = excluded.amount")) {
                        statement.setString(1, playerData.getPlayerUuid().toString());
                        statement.setString(2, entry.getKey());
                        statement.setInt(3, entry.getValue());
                        statement.executeUpdate();
                    } catch (SQLException e) {
                        throw new RuntimeException("(PostgreSqlStorage) (2) Statement error while saving the PlayerData: " + playerData, e);
                    }
                }

                // Stores the player's personal open count as an absolute value, which keeps saves
                // idempotent: saving the same PlayerData twice leaves the same number.
                try (PreparedStatement statement = con.prepareStatement("INSERT INTO player_case_statistics (player_uuid, total_opened) VALUES (?, ?) " + "ON CONFLICT(player_uuid) DO UPDATE SET total_opened = excluded.total_opened")) {
                    statement.setString(1, playerData.getPlayerUuid().toString());
                    statement.setInt(2, playerData.getCasesOpened());
                    statement.executeUpdate();
                } catch (SQLException e) {
                    throw new RuntimeException("(PostgreSqlStorage) (3) Statement error while saving the PlayerData: " + playerData, e);
                }
            } catch (SQLException e) {
                // Reached when the connection cannot be obtained or closed; the RuntimeExceptions
                // thrown by the inner catches pass through this catch unchanged, since it only
                // catches SQLException.
                throw new RuntimeException("(PostgreSqlStorage) Connection error while saving PlayerData: " + playerData, e);
            }
        }).exceptionally(ex -> {
            // Every async method ends with the same handler: it logs the full stack trace through
            // the plugin's debug output, so a failure is visible even if no caller ever inspects
            // the future.
            Debug.error(TextFormatUtil.stackTraceToString(ex));
            // Rethrowing keeps the returned future failed; if the handler returned a value
            // instead, the failure would turn into a normal completion with null.
            throw new CompletionException(ex);
        });
    }

    /**
     * Reads the three player tables one after another on one connection and builds a PlayerData
     * from them. A player with no rows anywhere gets 0 gems, 0 opened cases and an empty map, so
     * new and stored players are handled the same way.
     */
    @Override
    public CompletableFuture<PlayerData> loadPlayerData(UUID uuid) {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection con = dataSource.getConnection()) {
                // Stays 0 when the player has no player_gems row, because the following query then
                // returns no row and the assignment is skipped.
                int gems = 0;

                try (PreparedStatement statement = con.prepareStatement("SELECT gems FROM player_gems WHERE player_uuid = ?")) {
                    statement.setString(1, uuid.toString());

                    try (ResultSet resultSet = statement.executeQuery()) {
                        if (resultSet.next()) {
                            gems = resultSet.getInt("gems");
                        }
                    } catch (SQLException e) {
                        throw new RuntimeException("(PostgreSqlStorage) (1) ResultSet error while loading PlayerData with the uuid: " + uuid, e);
                    }
                } catch (SQLException e) {
                    throw new RuntimeException("(PostgreSqlStorage) (1) Statement error while loading PlayerData with the uuid: " + uuid, e);
                }

                // Filled with one entry per player_cases row; because case_id is part of the
                // primary key, each key appears at most once for a player.
                Map<String, Integer> cases = new HashMap<>();

                try (PreparedStatement statement = con.prepareStatement("SELECT case_id, amount FROM player_cases WHERE player_uuid = ?")) {
                    statement.setString(1, uuid.toString());

                    try (ResultSet resultSet = statement.executeQuery()) {
                        while (resultSet.next()) {
                            cases.put(resultSet.getString("case_id"), resultSet.getInt("amount"));
                        }
                    } catch (SQLException e) {
                        throw new RuntimeException("(PostgreSqlStorage) (2) ResultSet error while loading PlayerData with the uuid: " + uuid, e);
                    }
                } catch (SQLException e) {
                    throw new RuntimeException("(PostgreSqlStorage) (2) Statement error while loading PlayerData with the uuid: " + uuid, e);
                }

                // Stays 0 when the player has no statistics row, in the same way as gems above.
                int totalOpened = 0;

                try (PreparedStatement statement = con.prepareStatement("SELECT total_opened FROM player_case_statistics WHERE player_uuid = ?")) {
                    statement.setString(1, uuid.toString());

                    try (ResultSet resultSet = statement.executeQuery()) {
                        if (resultSet.next()) {
                            totalOpened = resultSet.getInt("total_opened");
                        }
                    } catch (SQLException e) {
                        throw new RuntimeException("(PostgreSqlStorage) (3) ResultSet error while loading PlayerData with the uuid: " + uuid, e);
                    }
                } catch (SQLException e) {
                    throw new RuntimeException("(PostgreSqlStorage) (3) Statement error while loading PlayerData with the uuid: " + uuid, e);
                }

                // The three reads run outside a transaction, so a save running at the same time
                // may already show in one table and not yet in another.
                return new PlayerData(uuid, gems, totalOpened, cases);
            } catch (SQLException e) {
                throw new RuntimeException("(PostgreSqlStorage) Connection error while loading PlayerData with the uuid: " + uuid, e);
            }
        }).exceptionally(ex -> {
            Debug.error(TextFormatUtil.stackTraceToString(ex));
            throw new CompletionException(ex);
        });
    }

    /**
     * Returns the number of cases opened by all players together, taken from the database rather
     * than from players loaded in memory.
     */
    @Override
    public CompletableFuture<Integer> loadTotalCasesOpened() {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection con = dataSource.getConnection()) {
                // SUM over an empty table yields one row holding SQL NULL, and getInt returns 0
                // for NULL, so with no statistics rows the result is 0. With two players at 3 and
                // 5 opens it is 8.
                try (PreparedStatement statement = con.prepareStatement("SELECT SUM(total_opened) AS total FROM player_case_statistics")) {
                    try (ResultSet resultSet = statement.executeQuery()) {
                        // The inner ResultSet try has no catch of its own, so a failure while
                        // reading is reported by the statement catch below.
                        if (resultSet.next()) {
                            return resultSet.getInt("total");
                        } else {
                            return 0;
                        }
                    }
                } catch (SQLException e) {
                    throw new RuntimeException("(PostgreSqlStorage) (1) Statement error while loading total opened cases statistic", e);
                }
            } catch (SQLException e) {
                throw new RuntimeException("(PostgreSqlStorage) Connection error while loading total opened cases statistic", e);
            }
        }).exceptionally(ex -> {
            Debug.error(TextFormatUtil.stackTraceToString(ex));
            throw new CompletionException(ex);
        });
    }

    /**
     * Saves a case in two phases: an upsert of the case row in autocommit mode, then a full
     * replacement of its rewards in one transaction. The case row is therefore committed even if
     * the reward phase later fails.
     */
    @Override
    public CompletableFuture<Void> saveCase(CaseImpl crate) {
        return CompletableFuture.runAsync(() -> {
            try (Connection con = dataSource.getConnection()) {
                // Updates every column except the key when the case id already exists, so saving
                // an edited case overwrites its name, item, price, glow flag and permission.
                try (PreparedStatement statement = con.prepareStatement("INSERT INTO cases (case_id, display_name, item_stack, price, with_glowing, permission) VALUES (?, ?, ?, ?, ?, ?) " + "ON CONFLICT(case_id) DO UPDATE SET display_name = excluded.display_name, item_stack = excluded.item_stack, " + "price = excluded.price, with_glowing = excluded.with_glowing, permission = excluded.permission")) {
                    statement.setString(1, crate.getCaseId());
                    statement.setString(2, crate.getDisplayName());
                    statement.setString(3, crate.getItemStackBase64());
                    statement.setInt(4, crate.getPrice());
                    statement.setBoolean(5, crate.isWithGlowing());
                    // permission is the only nullable column in cases, so a case without a
                    // permission is stored as NULL and comes back as null.
                    statement.setString(6, crate.getPermission());
                    statement.executeUpdate();
                } catch (SQLException e) {
                    throw new RuntimeException("(PostgreSqlStorage) (1) Statement error while saving case with ID: " + crate.getCaseId(), e);
                }

                // Rewards are replaced as a whole: every row of this case is deleted and each
                // current reward is inserted again, so a reward removed from the case also leaves
                // the table. The delete and the inserts form one transaction, so a failure inside
                // the loop below leaves the old rewards: the pool rolls back a connection closed
                // uncommitted.
                con.setAutoCommit(false);
                // Must run before the inserts: because reward_index and case_id form the primary
                // key, inserting a reward whose index is still stored would violate the key and
                // fail.
                try (PreparedStatement deleteStatement = con.prepareStatement("DELETE FROM case_rewards WHERE case_id = ?")) {
                    deleteStatement.setString(1, crate.getCaseId());
                    deleteStatement.executeUpdate();
                } catch (SQLException e) {
                    throw new RuntimeException("(PostgreSqlStorage) (2) Statement error while saving case with ID: " + crate.getCaseId(), e);
                }

                // The rewards are written in list order, with each row carrying the reward's own
                // index rather than its position in the list.
                for (CaseReward reward : crate.getRewards()) {
                    try (PreparedStatement statement = con.prepareStatement("INSERT INTO case_rewards (reward_index, case_id, reward_type, chance, item_stack, " + "money_amount, gems_amount, permission, duration, duration_unit, command, with_broadcast_message, " + "limited, max_draws, remaining_draws) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
                        // The index stored here is what the load methods sort by and use as the
                        // list position, so indexes must run 0, 1, 2 and so on for a case to load
                        // again.
                        statement.setInt(1, reward.getIndex());
                        statement.setString(2, crate.getCaseId());
                        // The enum's text form is stored, and the load methods compare it in lower
                        // case against money, gems, permission and command; any other stored text
                        // loads as an item reward.
                        statement.setString(3, reward.getType().toString());
                        statement.setDouble(4, reward.getChance());
                        statement.setString(5, reward.getItemStackBase64());
                        // Parameters 1 to 5 and 12 to 15 are common to all types and are set
                        // before the switch, which sets only the type-specific columns 6 to 11.
                        statement.setBoolean(12, reward.isWithBroadcastMessage());
                        statement.setBoolean(13, reward.isLimited());
                        statement.setInt(14, reward.getMaxDraws());
                        statement.setInt(15, reward.getRemainingDraws());

                        // Each branch must set all six parameters 6 to 11, because every one of
                        // those columns is NOT NULL and the statement cannot run with a parameter
                        // unset. Columns a type does not use get 0 or "0".
                        switch (reward.getType()) {
                            case MONEY -> {
                                statement.setDouble(6, reward.getMoneyAmount());
                                statement.setInt(7, 0);
                                // For example, a gems reward worth 50 is stored as money 0, gems
                                // 50, permission "0", duration 0, unit "0" and command "0"; on
                                // load only the gems column is read back for that type.
                                statement.setString(8, "0");
                                statement.setLong(9, 0);
                                statement.setString(10, "0");
                                statement.setString(11, "0");
                            }
                            case GEMS -> {
                                statement.setDouble(6, 0);
                                statement.setInt(7, reward.getGemsAmount());
                                statement.setString(8, "0");
                                statement.setLong(9, 0);
                                statement.setString(10, "0");
                                statement.setString(11, "0");
                            }
                            case PERMISSION -> {
                                // The permission and its duration are read from the concrete
                                // PermissionCaseReward, so every reward of type PERMISSION must be
                                // an instance of that class, or this cast throws
                                // ClassCastException.
                                PermissionCaseReward permissionReward = (PermissionCaseReward) reward;

                                statement.setDouble(6, 0);
                                statement.setInt(7, 0);
                                statement.setString(8, permissionReward.getPermission());
                                // The duration is stored raw together with the unit's enum name,
                                // and loading turns the name back with DurationUnit.valueOf, so
                                // renaming an enum constant would stop stored rows from loading.
                                statement.setLong(9, permissionReward.getRawPermissionDuration());
                                statement.setString(10, permissionReward.getPermissionDurationUnit().name());
                                statement.setString(11, "0");
                            }
                            case ITEM -> {
                                statement.setDouble(6, 0);
                                statement.setInt(7, 0);
                                statement.setString(8, "0");
                                statement.setLong(9, 0);
                                statement.setString(10, "0");
                                statement.setString(11, "0");
                            }
                            case COMMAND -> {
                                statement.setDouble(6, 0);
                                statement.setInt(7, 0);
                                statement.setString(8, "0");
                                statement.setLong(9, 0);
                                statement.setString(10, "0");
                                // The command column is VARCHAR(255), so a longer command makes
                                // the insert fail and the reward transaction is not committed.
                                statement.setString(11, reward.getCommand());
                            }
                        }

                        statement.executeUpdate();
                    } catch (SQLException e) {
                        throw new RuntimeException("(PostgreSqlStorage) (3) Statement error while saving case with ID: " + crate.getCaseId(), e);
                    }
                }
                // Only this commit makes the delete and all inserts visible together; it is
                // reached only if every insert succeeded.
                con.commit();
            } catch (SQLException e) {
                throw new RuntimeException("(PostgreSqlStorage) Connection error while saving case with ID: " + crate.getCaseId(), e);
            }
        }).exceptionally(ex -> {
            Debug.error(TextFormatUtil.stackTraceToString(ex));
            throw new CompletionException(ex);
        });
    }

    /**
     * Loads every case ordered by case id, and for each case runs a separate query for its rewards
     * on the same connection while the outer result set is still open. An empty cases table gives
     * an empty list, not null.
     */
    @Override
    public CompletableFuture<List<CaseImpl>> loadAllCases() {
        return CompletableFuture.supplyAsync(() -> {
            List<CaseImpl> crates = new ArrayList<>();

            try (Connection con = dataSource.getConnection()) {
                // ORDER BY case_id fixes the order of the returned list, so callers see cases
                // sorted by id.
                try (PreparedStatement statement = con.prepareStatement("SELECT case_id, display_name, item_stack, price, with_glowing, permission FROM cases ORDER BY case_id")) {
                    try (ResultSet resultSet = statement.executeQuery()) {
                        while (resultSet.next()) {
                            String caseId = resultSet.getString("case_id");
                            String displayName = resultSet.getString("display_name");
                            // Decoding happens while the rows are read; if one stored item cannot
                            // be decoded, the exception ends the whole load.
                            ItemStack itemStack = Base64ItemStackConverter.decode(resultSet.getString("item_stack"));
                            int price = resultSet.getInt("price");
                            boolean withGlowing = resultSet.getBoolean("with_glowing");
                            String permission = resultSet.getString("permission");

                            List<CaseRewardImpl> rewards = new ArrayList<>();

                            // The reward query runs once per case, so loading n cases takes n plus
                            // one queries.
                            try (PreparedStatement rewardStatement = con.prepareStatement("SELECT * FROM case_rewards WHERE case_id = ? ORDER BY reward_index ASC")) {
                                rewardStatement.setString(1, caseId);

                                try (ResultSet rewardResultSet = rewardStatement.executeQuery()) {
                                    while (rewardResultSet.next()) {
                                        double chance = rewardResultSet.getDouble("chance");
                                        ItemStack rewardItemStack = Base64ItemStackConverter.decode(rewardResultSet.getString("item_stack"));
                                        boolean withBroadcastMessage = rewardResultSet.getBoolean("with_broadcast_message");
                                        boolean limited = rewardResultSet.getBoolean("limited");
                                        int maxDraws = rewardResultSet.getInt("max_draws");
                                        int remainingDraws = rewardResultSet.getInt("remaining_draws");

                                        // The same mapping from reward_type to reward class
                                        // appears in loadAllCases, loadCase and
                                        // loadCaseByRawDisplayName, so a new reward type or column
                                        // has to be added in all three. Lower-casing makes MONEY,
                                        // Money and money equivalent.
                                        CaseRewardImpl reward = switch (rewardResultSet.getString("reward_type").toLowerCase()) {
                                            case "money" ->
                                                    new MoneyCaseReward(chance, rewardItemStack, withBroadcastMessage, limited, maxDraws, remainingDraws, rewardResultSet.getDouble("money_amount"));
                                            case "gems" ->
                                                    new GemsCaseReward(chance, rewardItemStack, withBroadcastMessage, limited, maxDraws, remainingDraws, rewardResultSet.getInt("gems_amount"));
                                            case "permission" ->
                                                    new PermissionCaseReward(chance, rewardItemStack, withBroadcastMessage, limited, maxDraws, remainingDraws, rewardResultSet.getString("permission"), rewardResultSet.getLong("duration"), DurationUnit.valueOf(rewardResultSet.getString("duration_unit")));
                                            case "command" ->
                                                    new CommandCaseReward(chance, rewardItemStack, withBroadcastMessage, limited, maxDraws, remainingDraws, rewardResultSet.getString("command"));
                                            // ITEM rows, and any type not matched above, load as
                                            // an item reward using only the shared columns.
                                            default ->
                                                    new ItemCaseReward(chance, rewardItemStack, withBroadcastMessage, limited, maxDraws, remainingDraws);
                                        };

                                        int rewardIndex = rewardResultSet.getInt("reward_index");

                                        reward.setIndex(rewardIndex);
                                        // List.add(index, element) requires the index to be at
                                        // most the current size. With rows sorted by reward_index,
                                        // the stored indexes 0, 1, 2 are appended at positions 0,
                                        // 1, 2; with indexes 0 and 2 the second add targets
                                        // position 2 in a one-element list and throws
                                        // IndexOutOfBoundsException.
                                        rewards.add(rewardIndex, reward);
                                    }
                                } catch (SQLException e) {
                                    throw new RuntimeException("(PostgreSqlStorage) (2) ResultSet error while loading case rewards for case ID '" + caseId + "': ", e);
                                }
                            } catch (SQLException e) {
                                throw new RuntimeException("(PostgreSqlStorage) (2) Statement error while loading case rewards for case ID '" + caseId + "': ", e);
                            }

                            // Each case is created only after all of its rewards are read, so a
                            // case always receives its complete reward list.
                            crates.add(new CaseImpl(caseId, displayName, itemStack, price, withGlowing, permission, rewards));
                        }
                    } catch (SQLException e) {
                        throw new RuntimeException("(PostgreSqlStorage) (1) ResultSet error while loading all cases: ", e);
                    }
                } catch (SQLException e) {
                    throw new RuntimeException("(PostgreSqlStorage) (1) Statement error while loading all cases: ", e);
                }
            } catch (SQLException e) {
                throw new RuntimeException("(PostgreSqlStorage) Connection error while loading all cases: ", e);
            }

            return crates;
        }).exceptionally(
                ex -> {
                    Debug.error(TextFormatUtil.stackTraceToString(ex));
                    throw new CompletionException(ex);
                }
        );
    }

    /**
     * Returns just the ids of all stored cases, without decoding items or loading rewards.
     */
    @Override
    public CompletableFuture<List<String>> loadAllCaseIds() {
        return CompletableFuture.supplyAsync(() -> {
            List<String> caseIds = new ArrayList<>();

            try (Connection con = dataSource.getConnection()) {
                // There is no ORDER BY, so the ids come in whatever order the database returns
                // them.
                try (PreparedStatement statement = con.prepareStatement("SELECT case_id FROM cases")) {
                    try (ResultSet resultSet = statement.executeQuery()) {
                        while (resultSet.next()) {
                            caseIds.add(resultSet.getString("case_id"));
                        }
                    } catch (SQLException e) {
                        throw new RuntimeException("(PostgreSqlStorage) (1) ResultSet error while loading all case ids: ", e);
                    }
                } catch (SQLException e) {
                    throw new RuntimeException("(PostgreSqlStorage) (1) Statement error while loading all case ids: ", e);
                }
            } catch (SQLException e) {
                throw new RuntimeException("(PostgreSqlStorage) Connection error while loading all case ids: ", e);
            }

            return caseIds;
        }).exceptionally(
                ex -> {
                    Debug.error(TextFormatUtil.stackTraceToString(ex));
                    throw new CompletionException(ex);
                }
        );
    }

    /**
     * Loads one case and its rewards by id on one connection. When no case row matches, the future
     * completes normally with null rather than failing.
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
                        // Returning here skips the reward query; try-with-resources still closes
                        // the result set, statement and connection.
                        if (!resultSet.next()) {
                            return null;
                        }

                        displayName = resultSet.getString("display_name");
                        itemStack = Base64ItemStackConverter.decode(resultSet.getString("item_stack"));
                        price = resultSet.getInt("price");
                        withGlowing = resultSet.getBoolean("with_glowing");
                        permission = resultSet.getString("permission");
                    } catch (SQLException e) {
                        throw new RuntimeException("(PostgreSqlStorage) (1) ResultSet error Error loading case with ID: " + caseId, e);
                    }
                } catch (SQLException e) {
                    throw new RuntimeException("(PostgreSqlStorage) (1) Statement error while loading case with ID: " + caseId, e);
                }

                List<CaseRewardImpl> rewards = new ArrayList<>();

                // Rewards are read the same way as in loadAllCases, sorted by reward_index so each
                // one can be added at its stored position.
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

                            CaseRewardImpl reward = switch (resultSet.getString("reward_type").toLowerCase()) {
                                case "money" ->
                                        new MoneyCaseReward(chance, rewardItemStack, withBroadcastMessage, limited, maxDraws, remainingDraws, resultSet.getDouble("money_amount"));
                                case "gems" ->
                                        new GemsCaseReward(chance, rewardItemStack, withBroadcastMessage, limited, maxDraws, remainingDraws, resultSet.getInt("gems_amount"));
                                case "permission" ->
                                        new PermissionCaseReward(chance, rewardItemStack, withBroadcastMessage, limited, maxDraws, remainingDraws, resultSet.getString("permission"), resultSet.getLong("duration"), DurationUnit.valueOf(resultSet.getString("duration_unit")));
                                case "command" ->
                                        new CommandCaseReward(chance, rewardItemStack, withBroadcastMessage, limited, maxDraws, remainingDraws, resultSet.getString("command"));
                                default ->
                                        new ItemCaseReward(chance, rewardItemStack, withBroadcastMessage, limited, maxDraws, remainingDraws);
                            };

                            int rewardIndex = resultSet.getInt("reward_index");
                            reward.setIndex(rewardIndex);
                            // The same gap-free index rule holds here: a stored index larger than
                            // the current list size throws IndexOutOfBoundsException.
                            rewards.add(rewardIndex, reward);
                        }
                    } catch (SQLException e) {
                        throw new RuntimeException("(PostgreSqlStorage) (2) ResultSet error while loading case with ID: " + caseId, e);
                    }
                } catch (SQLException e) {
                    throw new RuntimeException("(PostgreSqlStorage) (2) Statement error while loading case with ID: " + caseId, e);
                }

                // The case id passed in is used as given, since the row matched it exactly.
                return new CaseImpl(caseId, displayName, itemStack, price, withGlowing, permission, rewards);
            } catch (SQLException e) {
                throw new RuntimeException("(PostgreSqlStorage) Connection error while loading case with ID: " + caseId, e);
            }
        }).exceptionally(
                ex -> {
                    Debug.error(TextFormatUtil.stackTraceToString(ex));
                    throw new CompletionException(ex);
                }
        );
    }
    /**
     * Finds the first case whose display name, with its angle-bracket tags removed, equals the
     * given text ignoring case, and then loads its rewards. If no case matches, the future
     * completes with null.
     */
    @Override
    public CompletableFuture<CaseImpl> loadCaseByRawDisplayName(String rawDisplayName) {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection con = dataSource.getConnection()) {
                // Every case row is read and compared in Java, because the match is made on the
                // stripped name and cannot be expressed as a plain equality in SQL.
                try (PreparedStatement statement = con.prepareStatement("SELECT * FROM cases")) {
                    try (ResultSet resultSet = statement.executeQuery()) {
                        while (resultSet.next()) {
                            String caseId = resultSet.getString("case_id");
                            String displayName = resultSet.getString("display_name");
                            // The regex removes every span from < to the next >, so <gold>Epic
                            // <bold>Case becomes Epic Case and matches epic case. Text outside
                            // brackets, including spaces, is kept.
                            String strippedName = displayName.replaceAll("<[^>]+>", "");

                            // Rows that do not match are skipped before their item is decoded, so
                            // only the matching case pays for decoding and reward loading.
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

                                        CaseRewardImpl reward = switch (rewardSet.getString("reward_type").toLowerCase()) {
                                            case "money" ->
                                                    new MoneyCaseReward(chance, rewardItemStack, withBroadcastMessage, limited, maxDraws, remainingDraws, rewardSet.getDouble("money_amount"));
                                            case "gems" ->
                                                    new GemsCaseReward(chance, rewardItemStack, withBroadcastMessage, limited, maxDraws, remainingDraws, rewardSet.getInt("gems_amount"));
                                            case "permission" ->
                                                    new PermissionCaseReward(chance, rewardItemStack, withBroadcastMessage, limited, maxDraws, remainingDraws, rewardSet.getString("permission"), rewardSet.getLong("duration"), DurationUnit.valueOf(rewardSet.getString("duration_unit")));
                                            case "command" ->
                                                    new CommandCaseReward(chance, rewardItemStack, withBroadcastMessage, limited, maxDraws, remainingDraws, rewardSet.getString("command"));
                                            default ->
                                                    new ItemCaseReward(chance, rewardItemStack, withBroadcastMessage, limited, maxDraws, remainingDraws);
                                        };
                                        int rewardIndex = rewardSet.getInt("reward_index");
                                        reward.setIndex(rewardIndex);
                                        rewards.add(rewardIndex, reward);
                                    }
                                } catch (SQLException e) {
                                    throw new RuntimeException("(PostgreSqlStorage) (2) ResultSet error while loading case by raw display name: " + rawDisplayName, e);
                                }
                            } catch (SQLException e) {
                                throw new RuntimeException("(PostgreSqlStorage) (2) Statement error while loading case by raw display name: " + rawDisplayName, e);
                            }
                            // Returns on the first match; SELECT * FROM cases has no ORDER BY, so
                            // when two cases strip to the same name, which one is returned depends
                            // on the order the database returns the rows.
                            return new CaseImpl(caseId, displayName, itemStack, price, withGlowing, permission, rewards);
                        }
                    } catch (SQLException e) {
                        throw new RuntimeException("(PostgreSqlStorage) (1) ResultSet error while loading case by raw display name: " + rawDisplayName, e);
                    }
                } catch (SQLException e) {
                    throw new RuntimeException("(PostgreSqlStorage) (1) Statement error while loading case by raw display name: " + rawDisplayName, e);
                }
            } catch (SQLException e) {
                throw new RuntimeException("(PostgreSqlStorage) Connection error while loading case by raw display name: " + rawDisplayName, e);
            }

            // Reached only when the loop ends with no match, including when the cases table is
            // empty.
            return null;
        }).exceptionally(
                ex -> {
                    Debug.error(TextFormatUtil.stackTraceToString(ex));
                    throw new CompletionException(ex);
                }
        );
    }

    /**
     * Deletes the case row; the ON DELETE CASCADE on case_rewards removes its rewards in the same
     * statement. Deleting an id that does not exist changes nothing and does not fail.
     */
    @Override
    public CompletableFuture<Void> deleteCase(String caseId) {
        return CompletableFuture.runAsync(() -> {
            try (Connection con = dataSource.getConnection()) {
                // player_cases and case_blocks have no foreign key to cases, so rows that refer to
                // the deleted id stay in those tables.
                try (PreparedStatement statement = con.prepareStatement("DELETE FROM cases WHERE case_id = ?")) {
                    statement.setString(1, caseId);
                    statement.executeUpdate();
                } catch (SQLException e) {
                    throw new RuntimeException("(PostgreSqlStorage) (1) Statement error while deleting case with ID: " + caseId, e);
                }
            } catch (SQLException e) {
                throw new RuntimeException("(PostgreSqlStorage) Connection error while deleting case with ID: " + caseId, e);
            }
        }).exceptionally(
                ex -> {
                    Debug.error(TextFormatUtil.stackTraceToString(ex));
                    throw new CompletionException(ex);
                }
        );
    }

    /**
     * Loads the case blocks of one world for this server only, as given by the configured server
     * id, and rebuilds each block's location, owner, hologram lines and particles. A world without
     * blocks gives an empty set.
     */
    @Override
    public CompletableFuture<HashSet<CaseBlock>> loadAllCaseBlocks(String world) {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection con = dataSource.getConnection()) {
                 // SERVER_ID scopes the query, so blocks saved by another server that shares the
                 // database are not returned.
                 try (PreparedStatement statement = con.prepareStatement("SELECT * FROM case_blocks WHERE server_id = ? AND world = ?")) {
                     statement.setString(1, StorageConfigValues.SERVER_ID);
                     statement.setString(2, world);

                     try (ResultSet resultSet = statement.executeQuery()) {
                         HashSet<CaseBlock> caseBlocks = new HashSet<>();

                         while (resultSet.next()) {
                             // mobile_uuid and particles are nullable, so both are read as strings
                             // first and converted only when present; a null column yields a null
                             // owner or null particles.
                             String mobileCaseOwnerUuid = resultSet.getString("mobile_uuid");
                             String particles = resultSet.getString("particles");

                             // The world is looked up by name through Bukkit for each row.
                             // Hologram lines are stored by saveCaseBlock as one string joined
                             // with newlines and split again here, so the lines Top and Bottom
                             // round-trip through Top\nBottom. Particle.valueOf throws for a name
                             // that matches no constant, which fails the whole load.
                             caseBlocks.add(new CaseBlock(new Location(
                                     Bukkit.getWorld(world),
                                     resultSet.getDouble("pos_x"),
                                     resultSet.getDouble("pos_y"),
                                     resultSet.getDouble("pos_z")
                             ),
                                     resultSet.getString("case_id"),
                                     resultSet.getBoolean("mobile"),
                                     (mobileCaseOwnerUuid != null) ? UUID.fromString(mobileCaseOwnerUuid) : null,
                                     resultSet.getBoolean("with_hologram"),
                                     Arrays.asList(resultSet.getString("hologram").split("\n")),
                                     resultSet.getBoolean("with_particles"),
                                     (particles != null) ? Particle.valueOf(particles) : null
                             ));
                         }

                         // The set is returned from inside the try, so the result set, statement
                         // and connection are closed before the future completes.
                         return caseBlocks;
                     } catch (SQLException e) {
                         throw new RuntimeException("(PostgreSqlStorage) (1) ResultSet error while loading all case blocks in the world: " + world, e);
                     }
                 } catch (SQLException e) {
                     throw new RuntimeException("(PostgreSqlStorage) (1) Statement error while loading all case blocks in the world: " + world, e);
                 }
            } catch (SQLException e) {
                throw new RuntimeException("(PostgreSqlStorage) Connection error while loading all case blocks in the world: " + world, e);
            }
        }).exceptionally(
                ex -> {
                    Debug.error(TextFormatUtil.stackTraceToString(ex));
                    throw new CompletionException(ex);
                }
        );
    }

    /**
     * Inserts or updates one case block under this server's id at the block's position, storing
     * all its settings in one upsert.
     */
    @Override
    public CompletableFuture<Void> saveCaseBlock(CaseBlock caseBlock) {
        return CompletableFuture.runAsync(() -> {
            try (Connection con = dataSource.getConnection()) {
                 // The conflict target is the whole primary key, so saving a block at an existing
                 // position replaces every other column of that row.
                 try (PreparedStatement statement = con.prepareStatement("INSERT INTO case_blocks (server_id, world, pos_x, pos_y, pos_z, case_id, mobile, mobile_uuid, with_hologram, hologram, " + "with_particles, particles) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ON CONFLICT(server_id, world, " + "pos_x, pos_y, pos_z) DO UPDATE SET case_id = excluded.case_id, mobile = excluded.mobile, mobile_uuid = " + "excluded.mobile_uuid, with_hologram = excluded.with_hologram, hologram = excluded.hologram, with_particles = excluded.with_particles, particles = excluded.particles")) {
                     // The position comes from the block, not from any stored location, so it has
                     // the same coordinates that deleteCaseBlock later uses to find the row.
                     Location loc = caseBlock.getBlock().getLocation();
                     World world = loc.getWorld();

                     // This RuntimeException is not an SQLException, so it passes the catch below
                     // unchanged and reaches the exceptionally handler with its own message.
                     if (world == null) {
                         throw new RuntimeException("(PostgreSqlStorage) (1) Statement error while saving a case block: " + "world is null");
                     }

                     statement.setString(1, StorageConfigValues.SERVER_ID);
                     statement.setString(2, world.getName());
                     statement.setDouble(3, loc.getX());
                     statement.setDouble(4, loc.getY());
                     statement.setDouble(5, loc.getZ());
                     statement.setString(6, caseBlock.getCaseId());
                     // mobile is stored as the inverse of the solid flag, and loadAllCaseBlocks
                     // passes that stored value straight to the CaseBlock constructor.
                     statement.setBoolean(7, !caseBlock.isSolidCaseBlock());
                     statement.setString(8, (caseBlock.getBlockOwnerUuid() != null) ? caseBlock.getBlockOwnerUuid().toString() : null);
                     statement.setBoolean(9, caseBlock.isWithHologram());
                     // Lines are joined with a newline, the separator that loadAllCaseBlocks
                     // splits on when it reads the row back.
                     statement.setString(10, String.join("\n", caseBlock.getHologramContent()));
                     statement.setBoolean(11, caseBlock.isWithParticles());
                     // Particles are stored by enum name, or as NULL when the block has none.
                     statement.setString(12, (caseBlock.getParticles() != null) ? caseBlock.getParticles().name() : null);
                     statement.executeUpdate();
                 } catch (SQLException e) {
                     throw new RuntimeException("(PostgreSqlStorage) (1) Statement error while saving a case block: ", e);
                 }
            } catch (SQLException e) {
                throw new RuntimeException("(PostgreSqlStorage) Connection error while saving a case block: ", e);
            }
        }).exceptionally(
                ex -> {
                    Debug.error(TextFormatUtil.stackTraceToString(ex));
                    throw new CompletionException(ex);
                }
        );
    }

    /**
     * Deletes the row for this server, the block's world and its exact coordinates; when no row
     * matches, nothing is deleted and the future still completes normally.
     */
    @Override
    public CompletableFuture<Void> deleteCaseBlock(CaseBlock caseBlock) {
        return CompletableFuture.runAsync(() -> {
            try (Connection con = dataSource.getConnection()) {
                 // The coordinates are compared as DOUBLE PRECISION for exact equality, so only a
                 // row saved from the same block location matches.
                 try (PreparedStatement statement = con.prepareStatement("DELETE FROM case_blocks WHERE server_id = ? AND world = ? AND pos_x = ? AND pos_y = ? AND pos_z = ?")) {
                     Location loc = caseBlock.getBlock().getLocation();
                     World world = loc.getWorld();

                     if (world == null) {
                         throw new RuntimeException("(PostgreSqlStorage) (1) Statement error while deleting a case block: " + "world is null");
                     }

                     statement.setString(1, StorageConfigValues.SERVER_ID);
                     statement.setString(2, world.getName());
                     statement.setDouble(3, loc.getX());
                     statement.setDouble(4, loc.getY());
                     statement.setDouble(5, loc.getZ());
                     statement.executeUpdate();
                 } catch (SQLException e) {
                     throw new RuntimeException("(PostgreSqlStorage) (1) Statement error while deleting a case block: ", e);
                 }
            } catch (SQLException e) {
                throw new RuntimeException("(PostgreSqlStorage) Connection error while deleting a case block: ", e);
            }
        }).exceptionally(
                ex -> {
                    Debug.error(TextFormatUtil.stackTraceToString(ex));
                    throw new CompletionException(ex);
                }
        );
    }

    /**
     * Closes the pool and its connections; operations issued after this fail when they try to get
     * a connection, so it belongs at the end of the storage's life.
     */
    @Override
    public void closeConnections() {
        dataSource.close();
    }
}
