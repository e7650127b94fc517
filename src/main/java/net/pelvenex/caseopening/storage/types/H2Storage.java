/*
 * Keeps cases with their rewards, per-player gems, case counts and opening totals, and placed case
 * blocks in an embedded H2 database file, reached through a HikariCP connection pool. The
 * constructor builds the pool from the storage config values and creates any missing tables at
 * once, closing the pool again if that fails. Every other operation runs inside an async
 * CompletableFuture, borrows its own pooled connection and returns it through try-with-resources.
 * SQL errors are rethrown as RuntimeExceptions carrying the offending id, logged by Debug, and
 * leave the returned future completed exceptionally. Writes are MySQL-style upserts, which the
 * MySQL compatibility mode in the JDBC URL makes H2 accept.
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
 * Implements Storage on one pool shared by all callers; no other mutable state is kept, so
 * concurrent futures only contend for pooled connections.
 */
public class H2Storage implements Storage {

    /**
     * Created once in the constructor and closed only by closeConnections or a failed table setup;
     * every method borrows a connection from it per call.
     */
    private final HikariDataSource dataSource;

    public H2Storage() {
        final HikariConfig config = new HikariConfig();
        Debug.info("(H2Storage) Loading the H2 storage method...");
        // The relative path is resolved against the server's working directory; MODE=MySQL is what
        // lets the ON DUPLICATE KEY UPDATE and VALUES(column) syntax used by the save methods run
        // on H2, and AUTO_SERVER lets more than one process open the same file.
        config.setJdbcUrl("jdbc:h2:./plugins/CaseOpening/storage/database.h2.db;AUTO_SERVER=TRUE;FILE_LOCK=SOCKET;MODE=MySQL");
        config.setUsername(StorageConfigValues.H2_USERNAME);
        config.setPassword(StorageConfigValues.H2_PASSWORD);
        config.setDriverClassName("org.h2.Driver");
        // Clamped so the pool keeps at least one connection: a configured value of 0 or -3 gives a
        // pool size of 1, while 10 stays 10.
        config.setMaximumPoolSize(Math.max(StorageConfigValues.MAX_CONNECTIONS, 1));
        config.setPoolName("CaseOpening-DB-Pool");
        // When advanced settings are disabled none of these setters run and HikariCP's own
        // defaults apply to timeouts, idle counts and leak detection.
        if (StorageConfigValues.ADVANCED_SETTINGS_ENABLED) {
            config.setMinimumIdle(StorageConfigValues.ADVANCED_SETTINGS_MIN_IDLE);
            config.setIdleTimeout(StorageConfigValues.ADVANCED_SETTINGS_IDLE_TIMEOUT);
            config.setMaxLifetime(StorageConfigValues.ADVANCED_SETTINGS_MAX_LIFETIME);
            config.setConnectionTimeout(StorageConfigValues.ADVANCED_SETTINGS_CONNECTION_TIMEOUT);
            config.setConnectionTestQuery(StorageConfigValues.ADVANCED_SETTINGS_CONNECTION_TEST_QUERY);
            config.setValidationTimeout(StorageConfigValues.ADVANCED_SETTINGS_VALIDATION_TIMEOUT);
            config.setLeakDetectionThreshold(StorageConfigValues.ADVANCED_SETTINGS_LEAK_DETECTION_THRESHOLD);
            // These three entries are handed to the driver as data source properties rather than
            // pool settings.
            config.addDataSourceProperty("cachePrepStmts", StorageConfigValues.ADVANCED_SETTINGS_CACHE_PREPARED_STATEMENTS);
            config.addDataSourceProperty("prepStmtCacheSize", StorageConfigValues.ADVANCED_SETTINGS_PREPARED_STATEMENTS_CACHE);
            config.addDataSourceProperty("prepStmtCacheSqlLimit", StorageConfigValues.ADVANCED_SETTINGS_PREPARED_STATEMENTS_CACHE_SQL_LIMIT);
        }
        // Constructing the data source starts the pool immediately, so tables can be created on
        // the next line without further setup.
        this.dataSource = new HikariDataSource(config);
        try {
            // createTables reports every SQL failure as a RuntimeException, so this catch covers
            // both connection and statement errors.
            createTables();
        } catch (RuntimeException e) {
            // The started pool is closed again, so its connections and housekeeping thread stop.
            dataSource.close();
            // The original exception is rethrown so the caller still learns why the storage could
            // not be loaded.
            throw e;
        }
    }

    /**
     * Runs synchronously on the calling thread, unlike the other operations; every statement uses
     * IF NOT EXISTS, so repeated starts leave existing tables and their rows untouched, even if
     * their columns differ from these definitions.
     */
    @Override
    public void createTables() {
        try (Connection con = dataSource.getConnection()) {
            try (Statement statement = con.createStatement()) {
                // case_id is limited to 16 characters and is the key every other case table refers
                // to; permission is the only nullable column here.
                statement.execute("CREATE TABLE IF NOT EXISTS cases (" + "case_id VARCHAR(16) PRIMARY KEY, " + "display_name VARCHAR(128) NOT NULL, " + "item_stack TEXT NOT NULL, " + "price INT NOT NULL, " + "with_glowing BOOLEAN NOT NULL, " + "permission VARCHAR(255)" + ");");

                // Every type-specific column is NOT NULL, which is why saveCase writes placeholder
                // values for columns a reward type does not use; the cascade removes a case's
                // rewards when deleteCase removes its row.
                statement.execute("CREATE TABLE IF NOT EXISTS case_rewards (" + "reward_index INT NOT NULL, " + "case_id VARCHAR(16) NOT NULL, " + "reward_type VARCHAR(10) NOT NULL, " + "chance DOUBLE NOT NULL, " + "item_stack TEXT NOT NULL, " + "money_amount DOUBLE NOT NULL, " + "gems_amount INT NOT NULL, " + "permission VARCHAR(255) NOT NULL, " + "duration BIGINT NOT NULL, " + "duration_unit VARCHAR(8) NOT NULL, " + "command VARCHAR(255) NOT NULL, " + "with_broadcast_message BOOLEAN NOT NULL, " + "limited BOOLEAN NOT NULL, " + "max_draws INT NOT NULL, " + "remaining_draws INT NOT NULL, " + "PRIMARY KEY (reward_index, case_id), " + "FOREIGN KEY (case_id) REFERENCES cases(case_id) ON DELETE CASCADE" + ");");

                // UUIDs are stored in their 36-character textual form, the same form UUID.toString
                // produces in the save methods.
                statement.execute("CREATE TABLE IF NOT EXISTS player_gems (" + "player_uuid VARCHAR(36) PRIMARY KEY, " + "gems INT NOT NULL" + ");");

                // One row per player and case id, so the primary key makes each upsert in
                // savePlayerData replace the amount instead of adding a second row.
                statement.execute("CREATE TABLE IF NOT EXISTS player_cases (" + "player_uuid VARCHAR(36) NOT NULL, " + "case_id VARCHAR(16) NOT NULL, " + "amount INT NOT NULL, " + "PRIMARY KEY (player_uuid, case_id)" + ");");

                statement.execute("CREATE TABLE IF NOT EXISTS player_case_statistics (" + "player_uuid VARCHAR(36) PRIMARY KEY, " + "total_opened INT NOT NULL" + ");");

                // Rows are keyed by server id, world name and exact coordinates, so rows from
                // several servers can sit in one table while each server only reads and deletes
                // its own through SERVER_ID.
                statement.execute("CREATE TABLE IF NOT EXISTS case_blocks (" + "server_id TEXT NOT NULL, " + "world TEXT NOT NULL, " + "pos_x DOUBLE NOT NULL, " + "pos_y DOUBLE NOT NULL, " + "pos_z DOUBLE NOT NULL, " + "case_id VARCHAR(16), " + "mobile BOOLEAN NOT NULL, " + "mobile_uuid VARCHAR(36), " + "with_hologram BOOLEAN NOT NULL, " + "hologram TEXT, " + "with_particles BOOLEAN NOT NULL, " + "particles VARCHAR(64), " + "PRIMARY KEY (server_id, world, pos_x, pos_y, pos_z)" + ");");
                Debug.info("(H2Storage) Created missing database tables");
            } catch (SQLException e) {
                // The inner catch reports statement failures; the outer one below covers getting
                // or closing the connection.
                throw new RuntimeException("(H2Storage) (1) Statement error while loading the tables: ", e);
            }
        } catch (SQLException e) {
            throw new RuntimeException("(H2Storage) Connection error while loading the tables: ", e);
        }
    }

    /**
     * The three writes share one connection in auto-commit mode, so each upsert commits on its own
     * and an error part way through keeps the rows written before it.
     */
    @Override
    public CompletableFuture<Void> savePlayerData(PlayerData playerData) {
        // Without an executor argument runAsync uses the common ForkJoinPool, so the database work
        // never runs on the caller's thread.
        return CompletableFuture.runAsync(() -> {
            try (Connection con = dataSource.getConnection()) {
                // VALUES(gems) refers to the value this insert tried to write, so an existing row
                // takes the new total rather than adding to it.
                try (PreparedStatement statement = con.prepareStatement("INSERT INTO player_gems (player_uuid, gems) VALUES (?, ?) ON DUPLICATE KEY UPDATE gems = VALUES(gems)")) {
                    statement.setString(1, playerData.getPlayerUuid().toString());
                    statement.setInt(2, playerData.getGems());
                    statement.executeUpdate();
                } catch (SQLException e) {
                    throw new RuntimeException("(H2Storage) (1) Statement error while saving the PlayerData: " + playerData, e);
                }
                // Only case ids present in the map are written; a row for an id no longer in the
                // map stays as it was, since nothing here deletes from player_cases.
                for (Map.Entry<String, Integer> entry : playerData.getCasesMap().entrySet()) {
                    // A fresh statement is prepared for each map entry; an empty map simply writes
                    // no player_cases rows.
                    try (PreparedStatement statement = con.prepareStatement("INSERT INTO player_cases (player_uuid, case_id, amount) VALUES (?, ?, ?) ON DUPLICATE KEY UPDATE amount = VALUES(amount)")) {
                        statement.setString(1, playerData.getPlayerUuid().toString());
                        statement.setString(2, entry.getKey());
                        statement.setInt(3, entry.getValue());
                        statement.executeUpdate();
                    } catch (SQLException e) {
                        throw new RuntimeException("(H2Storage) (2) Statement error while saving the PlayerData: " + playerData, e);
                    }
                }
                try (PreparedStatement statement = con.prepareStatement("INSERT INTO player_case_statistics (player_uuid, total_opened) VALUES (?, ?) ON DUPLICATE KEY UPDATE total_opened = VALUES(total_opened)")) {
                    statement.setString(1, playerData.getPlayerUuid().toString());
                    // Stores the running count of opened cases that loadTotalCasesOpened later
                    // sums over all players.
                    statement.setInt(2, playerData.getCasesOpened());
                    statement.executeUpdate();
                } catch (SQLException e) {
                    throw new RuntimeException("(H2Storage) (3) Statement error while saving the PlayerData: " + playerData, e);
                }
            } catch (SQLException e) {
                throw new RuntimeException("(H2Storage) Connection error while saving PlayerData: " + playerData, e);
            }
        }).exceptionally(ex -> {
            Debug.error(TextFormatUtil.stackTraceToString(ex));
            throw new CompletionException(ex);
        });
    }

    /**
     * A UUID with no stored rows yields a PlayerData with 0 gems, 0 opened cases and an empty case
     * map rather than null, because each query keeps its default when no row comes back.
     */
    @Override
    public CompletableFuture<PlayerData> loadPlayerData(UUID uuid) {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection con = dataSource.getConnection()) {
                // Stays 0 when the player has no player_gems row.
                int gems = 0;
                try (PreparedStatement statement = con.prepareStatement("SELECT gems FROM player_gems WHERE player_uuid = ?")) {
                    statement.setString(1, uuid.toString());
                    try (ResultSet resultSet = statement.executeQuery()) {
                        if (resultSet.next()) {
                            gems = resultSet.getInt("gems");
                        }
                    } catch (SQLException e) {
                        throw new RuntimeException("(H2Storage) (1) ResultSet error while loading PlayerData with the uuid: " + uuid, e);
                    }
                } catch (SQLException e) {
                    throw new RuntimeException("(H2Storage) (1) Statement error while loading PlayerData with the uuid: " + uuid, e);
                }
                // Filled from every player_cases row of this player, so the map mirrors exactly
                // what savePlayerData has written so far.
                Map<String, Integer> cases = new HashMap<>();
                try (PreparedStatement statement = con.prepareStatement("SELECT case_id, amount FROM player_cases WHERE player_uuid = ?")) {
                    statement.setString(1, uuid.toString());
                    try (ResultSet resultSet = statement.executeQuery()) {
                        while (resultSet.next()) {
                            cases.put(resultSet.getString("case_id"), resultSet.getInt("amount"));
                        }
                    } catch (SQLException e) {
                        throw new RuntimeException("(H2Storage) (2) ResultSet error while loading PlayerData with the uuid: " + uuid, e);
                    }
                } catch (SQLException e) {
                    throw new RuntimeException("(H2Storage) (2) Statement error while loading PlayerData with the uuid: " + uuid, e);
                }
                // Stays 0 when the player has no statistics row.
                int totalOpened = 0;
                try (PreparedStatement statement = con.prepareStatement("SELECT total_opened FROM player_case_statistics WHERE player_uuid = ?")) {
                    statement.setString(1, uuid.toString());
                    try (ResultSet resultSet = statement.executeQuery()) {
                        if (resultSet.next()) {
                            totalOpened = resultSet.getInt("total_opened");
                        }
                    } catch (SQLException e) {
                        throw new RuntimeException("(H2Storage) (3) ResultSet error while loading PlayerData with the uuid: " + uuid, e);
                    }
                } catch (SQLException e) {
                    throw new RuntimeException("(H2Storage) (3) Statement error while loading PlayerData with the uuid: " + uuid, e);
                }
                return new PlayerData(uuid, gems, totalOpened, cases);
            } catch (SQLException e) {
                throw new RuntimeException("(H2Storage) Connection error while loading PlayerData with the uuid: " + uuid, e);
            }
        }).exceptionally(ex -> {
            Debug.error(TextFormatUtil.stackTraceToString(ex));
            throw new CompletionException(ex);
        });
    }

    /**
     * Sums total_opened over all players, for example rows of 3 and 5 give 8.
     */
    @Override
    public CompletableFuture<Integer> loadTotalCasesOpened() {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection con = dataSource.getConnection()) {
                try (PreparedStatement statement = con.prepareStatement("SELECT SUM(total_opened) AS total FROM player_case_statistics");
                     ResultSet resultSet = statement.executeQuery()
                ) {
                    // SUM always yields one row, and on an empty table its value is SQL NULL,
                    // which JDBC getInt returns as 0, so an empty table also gives 0.
                    if (!resultSet.next()) return 0;
                    return resultSet.getInt("total");
                } catch (SQLException e) {
                    throw new RuntimeException("(H2Storage) (1) Statement error while loading total opened cases statistic", e);
                }
            } catch (SQLException e) {
                throw new RuntimeException("(H2Storage) Connection error while loading total opened cases statistic", e);
            }
        }).exceptionally(ex -> {
            Debug.error(TextFormatUtil.stackTraceToString(ex));
            throw new CompletionException(ex);
        });
    }

    /**
     * The case row is upserted first in auto-commit mode, so it is committed even if replacing the
     * rewards later fails.
     */
    @Override
    public CompletableFuture<Void> saveCase(CaseImpl crate) {
        return CompletableFuture.runAsync(() -> {
            try (Connection con = dataSource.getConnection()) {
                // Upserts by case_id: a new id inserts a row, an existing id has every other
                // column overwritten.
                try (PreparedStatement statement = con.prepareStatement("INSERT INTO cases (case_id, display_name, item_stack, price, with_glowing, permission) " + "VALUES (?, ?, ?, ?, ?, ?) ON DUPLICATE KEY UPDATE display_name = VALUES(display_name), item_stack = VALUES(item_stack), price = VALUES(price), with_glowing = VALUES(with_glowing), permission = VALUES(permission)")) {
                    statement.setString(1, crate.getCaseId());
                    statement.setString(2, crate.getDisplayName());
                    statement.setString(3, crate.getItemStackBase64());
                    statement.setInt(4, crate.getPrice());
                    statement.setBoolean(5, crate.isWithGlowing());
                    statement.setString(6, crate.getPermission());
                    statement.executeUpdate();
                } catch (SQLException e) {
                    throw new RuntimeException("(H2Storage) (1) Statement error while saving case with ID: " + crate.getCaseId(), e);
                }
                // The delete and the inserts below form one transaction, so a failing insert
                // leaves the old rewards: the pool rolls back a connection closed uncommitted.
                con.setAutoCommit(false);
                // Removing all old rewards first means rewards dropped from the case disappear
                // from the table instead of lingering under unused indexes.
                try (PreparedStatement deleteStatement = con.prepareStatement("DELETE FROM case_rewards WHERE case_id = ?")) {
                    deleteStatement.setString(1, crate.getCaseId());
                    deleteStatement.executeUpdate();
                } catch (SQLException e) {
                    throw new RuntimeException("(H2Storage) (2) Statement error while saving case with ID: " + crate.getCaseId(), e);
                }
                // Each reward is written under its own index; two rewards of one case with the
                // same index break the primary key, the insert fails and the whole reward
                // transaction is discarded.
                for (CaseReward reward : crate.getRewards()) {
                    try (PreparedStatement statement = con.prepareStatement("INSERT INTO case_rewards (reward_index, case_id, reward_type, chance, item_stack, " + "money_amount, gems_amount, permission, duration, duration_unit, command, with_broadcast_message, limited, max_draws, remaining_draws) " + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
                        statement.setInt(1, reward.getIndex());
                        statement.setString(2, crate.getCaseId());
                        // The stored type text is later lowercased and matched against money,
                        // gems, permission and command by the loaders, and must fit the ten
                        // characters of reward_type.
                        statement.setString(3, reward.getType().toString());

                        statement.setDouble(4, reward.getChance());
                        statement.setString(5, reward.getItemStackBase64());

                        // Parameters 12 to 15 are common to all reward types and bound here, while
                        // 6 to 11 are bound per type below, so each branch sets all six to leave
                        // no placeholder unbound.
                        statement.setBoolean(12, reward.isWithBroadcastMessage());
                        statement.setBoolean(13, reward.isLimited());
                        statement.setInt(14, reward.getMaxDraws());
                        statement.setInt(15, reward.getRemainingDraws());

                        // Columns not used by the reward type are filled with placeholder values
                        switch (reward.getType()) {
                            case MONEY -> {
                                statement.setDouble(6, reward.getMoneyAmount());
                                statement.setInt(7, 0);
                                statement.setString(8, "0");
                                statement.setLong(9, 0L);
                                statement.setString(10, "0");
                                statement.setString(11, "0");
                            }
                            case GEMS -> {
                                statement.setDouble(6, 0.0D);
                                statement.setInt(7, reward.getGemsAmount());
                                statement.setString(8, "0");
                                statement.setLong(9, 0L);
                                statement.setString(10, "0");
                                statement.setString(11, "0");
                            }
                            case PERMISSION -> {
                                // Casts because only the permission reward exposes the raw
                                // duration and its unit; a PERMISSION-typed reward of another
                                // class would throw ClassCastException and fail the future.
                                PermissionCaseReward permissionReward = (PermissionCaseReward) reward;
                                statement.setDouble(6, 0.0D);
                                statement.setInt(7, 0);
                                statement.setString(8, permissionReward.getPermission());
                                statement.setLong(9, permissionReward.getRawPermissionDuration());
                                // The enum name is stored so the loaders can restore it with
                                // DurationUnit.valueOf.
                                statement.setString(10, permissionReward.getPermissionDurationUnit().name());
                                statement.setString(11, "0");
                            }
                            case ITEM -> {
                                statement.setDouble(6, 0.0D);
                                statement.setInt(7, 0);
                                statement.setString(8, "0");
                                statement.setLong(9, 0L);
                                statement.setString(10, "0");
                                statement.setString(11, "0");
                            }
                            case COMMAND -> {
                                statement.setDouble(6, 0.0D);
                                statement.setInt(7, 0);
                                statement.setString(8, "0");
                                statement.setLong(9, 0L);
                                statement.setString(10, "0");
                                statement.setString(11, reward.getCommand());
                            }
                        }
                        statement.executeUpdate();
                    } catch (SQLException e) {
                        throw new RuntimeException("(H2Storage) (3) Statement error while saving case with ID: " + crate.getCaseId(), e);
                    }
                }
                // Commits the delete and all inserts together; only from here on do readers see
                // the new reward list.
                con.commit();
            } catch (SQLException e) {
                throw new RuntimeException("(H2Storage) Connection error while saving case with ID: " + crate.getCaseId(), e);
            }
        }).exceptionally(ex -> {
            Debug.error(TextFormatUtil.stackTraceToString(ex));
            throw new CompletionException(ex);
        });
    }

    /**
     * Builds every case with its rewards on one connection, issuing one reward query per case
     * while the outer result set is still open.
     */
    @Override
    public CompletableFuture<List<CaseImpl>> loadAllCases() {
        return CompletableFuture.supplyAsync(() -> {
            List<CaseImpl> crates = new ArrayList<>();

            try (Connection con = dataSource.getConnection()) {
                // Sorted by case_id, so the returned list is in ascending id order.
                try (PreparedStatement statement = con.prepareStatement("SELECT case_id, display_name, item_stack, price, with_glowing, permission FROM cases ORDER BY case_id")) {
                    try (ResultSet resultSet = statement.executeQuery()) {
                        while (resultSet.next()) {
                            String caseId = resultSet.getString("case_id");
                            String displayName = resultSet.getString("display_name");
                            // The item is stored as Base64 text and decoded back into an ItemStack
                            // for every case row.
                            ItemStack itemStack = Base64ItemStackConverter.decode(resultSet.getString("item_stack"));
                            int price = resultSet.getInt("price");
                            boolean withGlowing = resultSet.getBoolean("with_glowing");
                            String permission = resultSet.getString("permission");

                            List<CaseRewardImpl> rewards = new ArrayList<>();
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
                                        // Any type text other than the four named ones, including
                                        // item, becomes an ItemCaseReward, which uses only the
                                        // common columns.
                                        CaseRewardImpl reward = switch (rewardResultSet.getString("reward_type").toLowerCase()) {
                                            case "money" -> new MoneyCaseReward(chance, rewardItemStack, withBroadcastMessage, limited, maxDraws, remainingDraws, rewardResultSet.getDouble("money_amount"));
                                            case "gems" -> new GemsCaseReward(chance, rewardItemStack, withBroadcastMessage, limited, maxDraws, remainingDraws, rewardResultSet.getInt("gems_amount"));
                                            // Reads the permission, raw duration and unit that
                                            // saveCase stored only for permission rewards; valueOf
                                            // throws if the stored unit name matches no
                                            // DurationUnit constant.
                                            case "permission" -> new PermissionCaseReward(chance, rewardItemStack, withBroadcastMessage, limited, maxDraws, remainingDraws, rewardResultSet.getString("permission"), rewardResultSet.getLong("duration"), DurationUnit.valueOf(rewardResultSet.getString("duration_unit")));
                                            case "command" -> new CommandCaseReward(chance, rewardItemStack, withBroadcastMessage, limited, maxDraws, remainingDraws, rewardResultSet.getString("command"));
                                            default -> new ItemCaseReward(chance, rewardItemStack, withBroadcastMessage, limited, maxDraws, remainingDraws);
                                        };
                                        int rewardIndex = rewardResultSet.getInt("reward_index");
                                        reward.setIndex(rewardIndex);
                                        // Rows arrive in ascending index order and each is
                                        // inserted at its index, so indexes must run 0, 1, 2
                                        // without gaps: after index 0 the list has size 1, and a
                                        // next index of 2 makes add(2, reward) throw
                                        // IndexOutOfBoundsException.
                                        rewards.add(rewardIndex, reward);
                                    }
                                } catch (SQLException e) {
                                    throw new RuntimeException("(H2Storage) (2) ResultSet error while loading case rewards for case ID '" + caseId + "': ", e);
                                }
                            } catch (SQLException e) {
                                throw new RuntimeException("(H2Storage) (2) Statement error while loading case rewards for case ID '" + caseId + "': ", e);
                            }
                            // A case with no reward rows is still returned, with an empty reward
                            // list.
                            crates.add(new CaseImpl(caseId, displayName, itemStack, price, withGlowing, permission, rewards));
                        }
                    } catch (SQLException e) {
                        throw new RuntimeException("(H2Storage) (1) ResultSet error while loading all cases: ", e);
                    }
                } catch (SQLException e) {
                    throw new RuntimeException("(H2Storage) (1) Statement error while loading all cases: ", e);
                }
            } catch (SQLException e) {
                throw new RuntimeException("(H2Storage) Connection error while loading all cases: ", e);
            }
            return crates;
        }).exceptionally(ex -> {
            Debug.error(TextFormatUtil.stackTraceToString(ex));
            throw new CompletionException(ex);
        });
    }

    /**
     * Only reads the ids; with no ORDER BY the list follows whatever order the database returns.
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
                        throw new RuntimeException("(H2Storage) (1) ResultSet error while loading all case ids: ", e);
                    }
                    // Returning inside the try closes the result set and statement before the
                    // connection is released.
                    return caseIds;
                } catch (SQLException e) {
                    throw new RuntimeException("(H2Storage) (1) Statement error while loading all case ids: ", e);
                }
            } catch (SQLException e) {
                throw new RuntimeException("(H2Storage) Connection error while loading all case ids: ", e);
            }
        }).exceptionally(ex -> {
            Debug.error(TextFormatUtil.stackTraceToString(ex));
            throw new CompletionException(ex);
        });
    }

    /**
     * Completes with null when no case row has this id, without querying rewards.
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
                        // Returning null here still closes the result set, statement and
                        // connection through their try-with-resources blocks.
                        if (!resultSet.next()) return null;
                        displayName = resultSet.getString("display_name");
                        itemStack = Base64ItemStackConverter.decode(resultSet.getString("item_stack"));
                        price = resultSet.getInt("price");
                        withGlowing = resultSet.getBoolean("with_glowing");
                        permission = resultSet.getString("permission");
                    } catch (SQLException e) {
                        throw new RuntimeException("(H2Storage) (1) ResultSet error Error loading case with ID: " + caseId, e);
                    }
                } catch (SQLException e) {
                    throw new RuntimeException("(H2Storage) (1) Statement error while loading case with ID: " + caseId, e);
                }
                // Rebuilt the same way as in loadAllCases, with the same requirement that reward
                // indexes run without gaps from 0.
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
                            CaseRewardImpl reward = switch (resultSet.getString("reward_type").toLowerCase()) {
                                case "money" -> new MoneyCaseReward(chance, rewardItemStack, withBroadcastMessage, limited, maxDraws, remainingDraws, resultSet.getDouble("money_amount"));
                                case "gems" -> new GemsCaseReward(chance, rewardItemStack, withBroadcastMessage, limited, maxDraws, remainingDraws, resultSet.getInt("gems_amount"));
                                case "permission" -> new PermissionCaseReward(chance, rewardItemStack, withBroadcastMessage, limited, maxDraws, remainingDraws, resultSet.getString("permission"), resultSet.getLong("duration"), DurationUnit.valueOf(resultSet.getString("duration_unit")));
                                case "command" -> new CommandCaseReward(chance, rewardItemStack, withBroadcastMessage, limited, maxDraws, remainingDraws, resultSet.getString("command"));
                                default -> new ItemCaseReward(chance, rewardItemStack, withBroadcastMessage, limited, maxDraws, remainingDraws);
                            };
                            int rewardIndex = resultSet.getInt("reward_index");
                            reward.setIndex(rewardIndex);
                            // A gap in the stored indexes makes this insertion throw and fails the
                            // whole lookup.
                            rewards.add(rewardIndex, reward);
                        }
                    } catch (SQLException e) {
                        throw new RuntimeException("(H2Storage) (2) ResultSet error while loading case with ID: " + caseId, e);
                    }
                } catch (SQLException e) {
                    throw new RuntimeException("(H2Storage) (2) Statement error while loading case with ID: " + caseId, e);
                }
                // Combines the case columns read first with the rewards read on the same
                // connection.
                return new CaseImpl(caseId, displayName, itemStack, price, withGlowing, permission, rewards);
            } catch (SQLException e) {
                throw new RuntimeException("(H2Storage) Connection error while loading case with ID: " + caseId, e);
            }
        }).exceptionally(ex -> {
            Debug.error(TextFormatUtil.stackTraceToString(ex));
            throw new CompletionException(ex);
        });
    }

    /**
     * Scans the whole cases table and returns the first case whose display name, stripped of tags,
     * equals the argument ignoring case; no match gives null.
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
                            // Compare without formatting tags
                            String strippedName = displayName.replaceAll("<[^>]+>", "");
                            // For example a stored name of <gold>Epic Case</gold> is stripped to
                            // Epic Case and matches an argument of epic case.
                            if (!strippedName.equalsIgnoreCase(rawDisplayName)) continue;
                            ItemStack itemStack = Base64ItemStackConverter.decode(resultSet.getString("item_stack"));
                            int price = resultSet.getInt("price");
                            boolean withGlowing = resultSet.getBoolean("with_glowing");
                            String permission = resultSet.getString("permission");
                            // Rewards are only loaded for the matching case, so rows that do not
                            // match cost no reward query.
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
                                            case "money" -> new MoneyCaseReward(chance, rewardItemStack, withBroadcastMessage, limited, maxDraws, remainingDraws, rewardSet.getDouble("money_amount"));
                                            case "gems" -> new GemsCaseReward(chance, rewardItemStack, withBroadcastMessage, limited, maxDraws, remainingDraws, rewardSet.getInt("gems_amount"));
                                            case "permission" -> new PermissionCaseReward(chance, rewardItemStack, withBroadcastMessage, limited, maxDraws, remainingDraws, rewardSet.getString("permission"), rewardSet.getLong("duration"), DurationUnit.valueOf(rewardSet.getString("duration_unit")));
                                            case "command" -> new CommandCaseReward(chance, rewardItemStack, withBroadcastMessage, limited, maxDraws, remainingDraws, rewardSet.getString("command"));
                                            default -> new ItemCaseReward(chance, rewardItemStack, withBroadcastMessage, limited, maxDraws, remainingDraws);
                                        };
                                        int rewardIndex = rewardSet.getInt("reward_index");
                                        reward.setIndex(rewardIndex);
                                        rewards.add(rewardIndex, reward);
                                    }
                                } catch (SQLException e) {
                                    throw new RuntimeException("(H2Storage) (2) ResultSet error while loading case by raw display name: " + rawDisplayName, e);
                                }
                            } catch (SQLException e) {
                                throw new RuntimeException("(H2Storage) (2) Statement error while loading case by raw display name: " + rawDisplayName, e);
                            }
                            // Returning on the first match ends the scan; with no ORDER BY, which
                            // of several cases with equal stripped names wins depends on the
                            // database's row order.
                            return new CaseImpl(caseId, displayName, itemStack, price, withGlowing, permission, rewards);
                        }
                    } catch (SQLException e) {
                        throw new RuntimeException("(H2Storage) (1) ResultSet error while loading case by raw display name: " + rawDisplayName, e);
                    }
                    // Reached only when the scan finished without any matching name.
                    return null;
                } catch (SQLException e) {
                    throw new RuntimeException("(H2Storage) (1) Statement error while loading case by raw display name: " + rawDisplayName, e);
                }
            } catch (SQLException e) {
                throw new RuntimeException("(H2Storage) Connection error while loading case by raw display name: " + rawDisplayName, e);
            }
        }).exceptionally(ex -> {
            Debug.error(TextFormatUtil.stackTraceToString(ex));
            throw new CompletionException(ex);
        });
    }

    /**
     * Removing the case row also removes its rewards through the cascade on case_rewards;
     * player_cases has no foreign key, so players' stored amounts for this id stay.
     */
    @Override
    public CompletableFuture<Void> deleteCase(String caseId) {
        return CompletableFuture.runAsync(() -> {
            try (Connection con = dataSource.getConnection()) {
                try (PreparedStatement statement = con.prepareStatement("DELETE FROM cases WHERE case_id = ?")) {
                    statement.setString(1, caseId);
                    // An id with no row affects zero rows and the future completes normally.
                    statement.executeUpdate();
                } catch (SQLException e) {
                    throw new RuntimeException("(H2Storage) (1) Statement error while deleting case with ID: " + caseId, e);
                }
            } catch (SQLException e) {
                throw new RuntimeException("(H2Storage) Connection error while deleting case with ID: " + caseId, e);
            }
        }).exceptionally(ex -> {
            Debug.error(TextFormatUtil.stackTraceToString(ex));
            throw new CompletionException(ex);
        });
    }

    /**
     * Returns only blocks saved under this server's SERVER_ID in the named world, as a set with no
     * guaranteed order.
     */
    @Override
    public CompletableFuture<HashSet<CaseBlock>> loadAllCaseBlocks(String world) {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection con = dataSource.getConnection()) {
                try (PreparedStatement statement = con.prepareStatement("SELECT * FROM case_blocks WHERE server_id = ? AND world = ?")) {
                    statement.setString(1, StorageConfigValues.SERVER_ID);
                    statement.setString(2, world);
                    try (ResultSet resultSet = statement.executeQuery()) {
                        HashSet<CaseBlock> caseBlocks = new HashSet<>();
                        while (resultSet.next()) {
                            String mobileCaseOwnerUuid = resultSet.getString("mobile_uuid");
                            String particles = resultSet.getString("particles");
                            // Bukkit.getWorld returns null for a world that is not loaded, so
                            // locations then carry no world; the hologram text is split at
                            // newlines, undoing the join in saveCaseBlock, and particle names are
                            // restored with Particle.valueOf.
                            caseBlocks.add(new CaseBlock(new Location(Bukkit.getWorld(world), resultSet.getDouble("pos_x"), resultSet.getDouble("pos_y"), resultSet.getDouble("pos_z")), resultSet.getString("case_id"), resultSet.getBoolean("mobile"), mobileCaseOwnerUuid != null ? UUID.fromString(mobileCaseOwnerUuid) : null, resultSet.getBoolean("with_hologram"), Arrays.asList(resultSet.getString("hologram").split("\n")), resultSet.getBoolean("with_particles"), particles != null ? Particle.valueOf(particles) : null));
                        }
                        // An empty set, not null, is returned when the world has no stored blocks.
                        return caseBlocks;
                    } catch (SQLException e) {
                        throw new RuntimeException("(H2Storage) (1) ResultSet error while loading all case blocks in the world: " + world, e);
                    }
                } catch (SQLException e) {
                    throw new RuntimeException("(H2Storage) (1) Statement error while loading all case blocks in the world: " + world, e);
                }
            } catch (SQLException e) {
                throw new RuntimeException("(H2Storage) Connection error while loading all case blocks in the world: " + world, e);
            }
        }).exceptionally(ex -> {
            Debug.error(TextFormatUtil.stackTraceToString(ex));
            throw new CompletionException(ex);
        });
    }

    /**
     * Upserts the block under this server id, its world name and its coordinates; saving a block
     * at an already stored position replaces that row's case and display settings.
     */
    @Override
    public CompletableFuture<Void> saveCaseBlock(CaseBlock caseBlock) {
        return CompletableFuture.runAsync(() -> {
            try (Connection con = dataSource.getConnection()) {
                try (PreparedStatement statement = con.prepareStatement("INSERT INTO case_blocks (" + "server_id, world, pos_x, pos_y, pos_z, " + "case_id, mobile, mobile_uuid, " + "with_hologram, hologram, with_particles, particles" + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ON DUPLICATE KEY UPDATE case_id = VALUES(case_id), mobile = VALUES(mobile), mobile_uuid = VALUES(mobile_uuid), " + "with_hologram = VALUES(with_hologram), hologram = VALUES(hologram), with_particles = VALUES(with_particles), particles = VALUES(particles)")) {
                    // A block's location holds whole block coordinates, so the same block always
                    // produces the same key values for saving and deleting.
                    Location loc = caseBlock.getBlock().getLocation();
                    World world = loc.getWorld();
                    // The world check throws a RuntimeException that the SQLException catches let
                    // pass, so it reaches the exceptionally handler unchanged and fails the
                    // future.
                    if (world == null)
                        throw new RuntimeException("(H2Storage) (1) Statement error while saving a case block: world is null");
                    statement.setString(1, StorageConfigValues.SERVER_ID);
                    statement.setString(2, world.getName());
                    statement.setDouble(3, loc.getX());
                    statement.setDouble(4, loc.getY());
                    statement.setDouble(5, loc.getZ());
                    statement.setString(6, caseBlock.getCaseId());
                    // A case block that is not solid is stored as mobile
                    statement.setBoolean(7, !caseBlock.isSolidCaseBlock());
                    // A block without an owner stores SQL NULL, which loadAllCaseBlocks turns back
                    // into a null UUID.
                    statement.setString(8, caseBlock.getBlockOwnerUuid() != null ? caseBlock.getBlockOwnerUuid().toString() : null);
                    statement.setBoolean(9, caseBlock.isWithHologram());
                    // Hologram lines are joined with newlines into one text column; an empty list
                    // is stored as an empty string, which loading splits into one empty line.
                    statement.setString(10, String.join("\n", caseBlock.getHologramContent()));
                    statement.setBoolean(11, caseBlock.isWithParticles());
                    // The particle's enum name is stored, or NULL when the block has none.
                    statement.setString(12, caseBlock.getParticles() != null ? caseBlock.getParticles().name() : null);
                    statement.executeUpdate();
                } catch (SQLException e) {
                    throw new RuntimeException("(H2Storage) (1) Statement error while saving a case block: ", e);
                }
            } catch (SQLException e) {
                throw new RuntimeException("(H2Storage) Connection error while saving a case block: ", e);
            }
        }).exceptionally(ex -> {
            Debug.error(TextFormatUtil.stackTraceToString(ex));
            throw new CompletionException(ex);
        });
    }

    /**
     * Deletes by the same five-part key that saveCaseBlock writes; a block that was never saved
     * affects zero rows and still completes normally.
     */
    @Override
    public CompletableFuture<Void> deleteCaseBlock(CaseBlock caseBlock) {
        return CompletableFuture.runAsync(() -> {
            try (Connection con = dataSource.getConnection()) {
                // Coordinates are compared as exact doubles, which matches because both methods
                // take them from the block's location.
                try (PreparedStatement statement = con.prepareStatement("DELETE FROM case_blocks WHERE server_id = ? AND world = ? AND pos_x = ? AND pos_y = ? AND pos_z = ?")) {
                    Location loc = caseBlock.getBlock().getLocation();
                    World world = loc.getWorld();
                    if (world == null)
                        throw new RuntimeException("(H2Storage) (1) Statement error while deleting a case block: world is null");
                    statement.setString(1, StorageConfigValues.SERVER_ID);
                    statement.setString(2, world.getName());
                    statement.setDouble(3, loc.getX());
                    statement.setDouble(4, loc.getY());
                    statement.setDouble(5, loc.getZ());
                    statement.executeUpdate();
                } catch (SQLException e) {
                    throw new RuntimeException("(H2Storage) (1) Statement error while deleting a case block: ", e);
                }
            } catch (SQLException e) {
                throw new RuntimeException("(H2Storage) Connection error while deleting a case block: ", e);
            }
        }).exceptionally(ex -> {
            Debug.error(TextFormatUtil.stackTraceToString(ex));
            throw new CompletionException(ex);
        });
    }

    /**
     * Shuts the pool down; any operation started afterwards fails to get a connection, so its
     * future completes exceptionally.
     */
    @Override
    public void closeConnections() {
        // Closing also ends the pool's housekeeping thread, so this belongs at shutdown after
        // pending futures have finished.
        this.dataSource.close();
    }
}
