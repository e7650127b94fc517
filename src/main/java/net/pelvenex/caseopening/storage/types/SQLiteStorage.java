/*
 * Keeps players' gem balances, per-case key counts and opened totals, case definitions with their
 * rewards, and placed case blocks in a local SQLite database. The constructor builds the
 * connection pool and then creates the tables, closing the pool again if that fails, so a
 * constructed instance is ready to use. Every public method except table creation and shutdown
 * returns a future. Its task borrows a connection, runs plain or upsert statements, and maps rows
 * to or from the domain objects; on failure it logs the stack trace and completes exceptionally.
 * The three case loaders share one row-to-reward mapping keyed on the stored reward type, which
 * mirrors how saveCase fills each type's columns.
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
 * Storage backed by one SQLite file, reached through a Hikari pool. Every async method runs on the
 * common fork-join pool, takes its own connection and returns it before the future completes.
 * Apart from a case's rewards, statements are not grouped into transactions, so each one commits
 * by itself and a failure partway leaves the earlier writes in place.
 */
@SuppressWarnings({"SqlResolve", "SqlNoDataSourceInspection"})
public class SQLiteStorage implements Storage {
    // Pool shared by every method; it is created once in the constructor and ended only by
    // closeConnections, after which no method can borrow a connection.
    private final HikariDataSource dataSource;

    // Builds the pool, then the schema. A failure in either step escapes as an exception, so
    // callers never receive a half-initialised storage.
    public SQLiteStorage() {
        HikariConfig config = new HikariConfig();

        Debug.info("(SQLiteStorage) Loading the SQLite storage method...");

        // WAL lets readers run while one writer commits. busy_timeout makes a statement wait up to
        // 5000 ms on a locked file instead of failing at once. foreign_keys=on is needed for the
        // ON DELETE CASCADE on case_rewards, because SQLite leaves foreign keys off on a
        // connection unless asked.
        config.setJdbcUrl("jdbc:sqlite:./plugins/CaseOpening/storage/database.sqlite?journal_mode=WAL&busy_timeout=5000&foreign_keys=on");
        config.setDriverClassName("org.sqlite.JDBC");

        // Clamped so that a configured value of 0 or below still yields a pool of one connection;
        // for example, a value of 0 gives max(0, 1) = 1.
        config.setMaximumPoolSize(Math.max(StorageConfigValues.MAX_CONNECTIONS, 1));
        config.setPoolName("CaseOpening-DB-Pool");

        // Only when this flag is set are the tuning values applied; otherwise Hikari's own
        // defaults hold for idle, lifetime, timeout, validation and leak detection.
        if (StorageConfigValues.ADVANCED_SETTINGS_ENABLED) {
            config.setMinimumIdle(StorageConfigValues.ADVANCED_SETTINGS_MIN_IDLE);
            config.setIdleTimeout(StorageConfigValues.ADVANCED_SETTINGS_IDLE_TIMEOUT);
            config.setMaxLifetime(StorageConfigValues.ADVANCED_SETTINGS_MAX_LIFETIME);
            config.setConnectionTimeout(StorageConfigValues.ADVANCED_SETTINGS_CONNECTION_TIMEOUT);
            config.setConnectionTestQuery(StorageConfigValues.ADVANCED_SETTINGS_CONNECTION_TEST_QUERY);
            config.setValidationTimeout(StorageConfigValues.ADVANCED_SETTINGS_VALIDATION_TIMEOUT);
            config.setLeakDetectionThreshold(StorageConfigValues.ADVANCED_SETTINGS_LEAK_DETECTION_THRESHOLD);
            // These three entries are handed to the driver as data source properties rather than
            // pool settings, so their effect depends on what the SQLite driver does with them.
            config.addDataSourceProperty("cachePrepStmts", StorageConfigValues.ADVANCED_SETTINGS_CACHE_PREPARED_STATEMENTS);
            config.addDataSourceProperty("prepStmtCacheSize", StorageConfigValues.ADVANCED_SETTINGS_PREPARED_STATEMENTS_CACHE);
            config.addDataSourceProperty("prepStmtCacheSqlLimit", StorageConfigValues.ADVANCED_SETTINGS_PREPARED_STATEMENTS_CACHE_SQL_LIMIT);
        }

        // Creating the data source starts the pool at once, which is why the following block must
        // close it on any failure.
        this.dataSource = new HikariDataSource(config);
        try {
            // Called here so that every later async method can assume the tables exist.
            createTables();
        } catch (RuntimeException e) {
            // The started pool is closed again, so its connections and housekeeping thread stop.
            dataSource.close();
            throw e;
        }
    }

    @Override
    public void createTables() {
        try (Connection con = dataSource.getConnection()) {
            try (Statement statement = con.createStatement()) {
                // permission is the one nullable column in cases, so a case may be stored without
                // a permission.
                statement.execute("CREATE TABLE IF NOT EXISTS cases (case_id TEXT PRIMARY KEY, display_name TEXT NOT NULL, item_stack TEXT NOT NULL, price INTEGER NOT NULL, with_glowing BOOLEAN NOT NULL, permission TEXT);");
                // The composite key allows each reward_index only once per case. The cascade
                // removes a case's rewards when the case row is deleted, provided foreign keys are
                // enabled on the connection.
                statement.execute("CREATE TABLE IF NOT EXISTS case_rewards (reward_index INTEGER NOT NULL, case_id TEXT NOT NULL, reward_type TEXT NOT NULL, chance REAL NOT NULL, item_stack TEXT NOT NULL, money_amount REAL NOT NULL, gems_amount INTEGER NOT NULL, permission TEXT NOT NULL, duration INTEGER NOT NULL, duration_unit TEXT NOT NULL, command TEXT NOT NULL, with_broadcast_message BOOLEAN NOT NULL, limited BOOLEAN NOT NULL, max_draws INTEGER NOT NULL, remaining_draws INTEGER NOT NULL, PRIMARY KEY (reward_index, case_id), FOREIGN KEY (case_id) REFERENCES cases(case_id) ON DELETE CASCADE);");
                statement.execute("CREATE TABLE IF NOT EXISTS player_gems (player_uuid TEXT PRIMARY KEY, gems INTEGER NOT NULL);");
                // One row per player and case id; saves overwrite the amount of an existing pair
                // rather than adding to it.
                statement.execute("CREATE TABLE IF NOT EXISTS player_cases (player_uuid TEXT NOT NULL, case_id TEXT NOT NULL, amount INTEGER NOT NULL, PRIMARY KEY (player_uuid, case_id));");
                statement.execute("CREATE TABLE IF NOT EXISTS player_case_statistics (player_uuid TEXT PRIMARY KEY, total_opened INTEGER NOT NULL);");
                // server_id is part of the key, so several servers can keep blocks at the same
                // coordinates in one file. Coordinates are REAL and must match exactly for updates
                // and deletes to hit the same row.
                statement.execute("CREATE TABLE IF NOT EXISTS case_blocks (server_id TEXT NOT NULL, world TEXT NOT NULL, pos_x REAL NOT NULL, pos_y REAL NOT NULL, pos_z REAL NOT NULL, case_id TEXT, mobile BOOLEAN NOT NULL, mobile_uuid TEXT, with_hologram BOOLEAN NOT NULL, hologram TEXT, with_particles BOOLEAN NOT NULL, particles TEXT, PRIMARY KEY (server_id, world, pos_x, pos_y, pos_z));");
                Debug.info("(SQLiteStorage) Created missing database tables");
            } catch (SQLException e) {
                throw new RuntimeException("(SQLiteStorage) (1) Statement error while loading the tables: ", e);
            }
        } catch (SQLException e) {
            throw new RuntimeException("(SQLiteStorage) Connection error while loading the tables: ", e);
        }
    }

    @Override
    public CompletableFuture<Void> savePlayerData(PlayerData playerData) {
        return CompletableFuture.runAsync(() -> {
            try (Connection con = dataSource.getConnection()) {
                // The upsert inserts a first row for a new player and otherwise replaces gems with
                // the new value (excluded.gems), so the stored value always equals the in-memory
                // one.
                try (PreparedStatement statement = con.prepareStatement("INSERT INTO player_gems (player_uuid, gems) VALUES (?, ?) ON CONFLICT(player_uuid) DO UPDATE SET gems = excluded.gems")) {
                    statement.setString(1, playerData.getPlayerUuid().toString());
                    statement.setInt(2, playerData.getGems());
                    statement.executeUpdate();
                } catch (SQLException e) {
                    // This RuntimeException is not an SQLException, so it passes the outer catch
                    // unchanged. Try-with-resources still returns the connection before the future
                    // fails.
                    throw new RuntimeException("(SQLiteStorage) (1) Statement error while saving the PlayerData: " + playerData, e);
                }

                // A fresh statement is prepared per entry; an empty map runs no statement at all,
                // and a failure on one entry leaves the earlier entries committed.
                for (Map.Entry<String, Integer> entry : playerData.getCasesMap().entrySet()) {
                    try (PreparedStatement statement = con.prepareStatement("INSERT INTO player_cases (player_uuid, case_id, amount) VALUES (?, ?, ?) ON CONFLICT(player_uuid, case_id) DO UPDATE SET amount = excluded.amount")) {
                        statement.setString(1, playerData.getPlayerUuid().toString());
                        statement.setString(2, entry.getKey());
                        statement.setInt(3, entry.getValue());
                        statement.executeUpdate();
                    } catch (SQLException e) {
                        throw new RuntimeException("(SQLiteStorage) (2) Statement error while saving the PlayerData: " + playerData, e);
                    }
                }

                try (PreparedStatement statement = con.prepareStatement("INSERT INTO player_case_statistics (player_uuid, total_opened) VALUES (?, ?) ON CONFLICT(player_uuid) DO UPDATE SET total_opened = excluded.total_opened")) {
                    statement.setString(1, playerData.getPlayerUuid().toString());
                    statement.setInt(2, playerData.getCasesOpened());
                    statement.executeUpdate();
                } catch (SQLException e) {
                    throw new RuntimeException("(SQLiteStorage) (3) Statement error while saving the PlayerData: " + playerData, e);
                }
            } catch (SQLException e) {
                throw new RuntimeException("(SQLiteStorage) Connection error while saving PlayerData: " + playerData, e);
            }
        }).exceptionally(ex -> {
            Debug.error(TextFormatUtil.stackTraceToString(ex));
            throw new CompletionException(ex);
        });
    }

    @Override
    public CompletableFuture<PlayerData> loadPlayerData(UUID uuid) {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection con = dataSource.getConnection()) {
                // Stays 0 when no player_gems row exists, so a new player starts with no gems.
                int gems = 0;
                try (PreparedStatement statement = con.prepareStatement("SELECT gems FROM player_gems WHERE player_uuid = ?")) {
                    statement.setString(1, uuid.toString());
                    try (ResultSet resultSet = statement.executeQuery()) {
                        if (resultSet.next()) {
                            gems = resultSet.getInt("gems");
                        }
                    } catch (SQLException e) {
                        throw new RuntimeException("(SQLiteStorage) (1) ResultSet error while loading PlayerData with the uuid: " + uuid, e);
                    }
                } catch (SQLException e) {
                    throw new RuntimeException("(SQLiteStorage) (1) Statement error while loading PlayerData with the uuid: " + uuid, e);
                }

                // Each row becomes one map entry keyed by case id; the primary key rules out
                // duplicate keys for one player.
                Map<String, Integer> cases = new HashMap<>();
                try (PreparedStatement statement = con.prepareStatement("SELECT case_id, amount FROM player_cases WHERE player_uuid = ?")) {
                    statement.setString(1, uuid.toString());
                    try (ResultSet resultSet = statement.executeQuery()) {
                        while (resultSet.next()) {
                            cases.put(resultSet.getString("case_id"), resultSet.getInt("amount"));
                        }
                    } catch (SQLException e) {
                        throw new RuntimeException("(SQLiteStorage) (2) ResultSet error while loading PlayerData with the uuid: " + uuid, e);
                    }
                } catch (SQLException e) {
                    throw new RuntimeException("(SQLiteStorage) (2) Statement error while loading PlayerData with the uuid: " + uuid, e);
                }

                int totalOpened = 0;
                try (PreparedStatement statement = con.prepareStatement("SELECT total_opened FROM player_case_statistics WHERE player_uuid = ?")) {
                    statement.setString(1, uuid.toString());
                    try (ResultSet resultSet = statement.executeQuery()) {
                        if (resultSet.next()) {
                            totalOpened = resultSet.getInt("total_opened");
                        }
                    } catch (SQLException e) {
                        throw new RuntimeException("(SQLiteStorage) (3) ResultSet error while loading PlayerData with the uuid: " + uuid, e);
                    }
                } catch (SQLException e) {
                    throw new RuntimeException("(SQLiteStorage) (3) Statement error while loading PlayerData with the uuid: " + uuid, e);
                }

                return new PlayerData(uuid, gems, totalOpened, cases);
            } catch (SQLException e) {
                throw new RuntimeException("(SQLiteStorage) Connection error while loading PlayerData with the uuid: " + uuid, e);
            }
        }).exceptionally(ex -> {
            Debug.error(TextFormatUtil.stackTraceToString(ex));
            throw new CompletionException(ex);
        });
    }

    @Override
    public CompletableFuture<Integer> loadTotalCasesOpened() {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection con = dataSource.getConnection()) {
                try (PreparedStatement statement = con.prepareStatement("SELECT SUM(total_opened) AS total FROM player_case_statistics");
                     ResultSet resultSet = statement.executeQuery()) {

                    if (resultSet.next()) {
                        return resultSet.getInt("total");
                    } else {
                        // Kept for a result set with no row; with the aggregate query above it is
                        // not reached in practice.
                        return 0;
                    }

                } catch (SQLException e) {
                    throw new RuntimeException("(SQLiteStorage) (1) Statement error while loading total opened cases statistic", e);
                }
            } catch (SQLException e) {
                throw new RuntimeException("(SQLiteStorage) Connection error while loading total opened cases statistic", e);
            }
        }).exceptionally(ex -> {
            Debug.error(TextFormatUtil.stackTraceToString(ex));
            throw new CompletionException(ex);
        });
    }

    @Override
    public CompletableFuture<Void> saveCase(CaseImpl crate) {
        return CompletableFuture.runAsync(() -> {
            try (Connection con = dataSource.getConnection()) {
                // On conflict, every column except the key is overwritten, so the stored case
                // always mirrors the object passed in.
                try (PreparedStatement statement = con.prepareStatement("INSERT INTO cases (case_id, display_name, item_stack, price, with_glowing, permission) VALUES (?, ?, ?, ?, ?, ?) ON CONFLICT(case_id) DO UPDATE SET display_name = excluded.display_name, item_stack = excluded.item_stack, price = excluded.price, with_glowing = excluded.with_glowing, permission = excluded.permission")) {
                    statement.setString(1, crate.getCaseId());
                    statement.setString(2, crate.getDisplayName());
                    statement.setString(3, crate.getItemStackBase64());
                    statement.setInt(4, crate.getPrice());
                    statement.setBoolean(5, crate.isWithGlowing());
                    statement.setString(6, crate.getPermission());
                    statement.executeUpdate();
                } catch (SQLException e) {
                    throw new RuntimeException("(SQLiteStorage) (1) Statement error while saving case with ID: " + crate.getCaseId(), e);
                }

                // The delete and the inserts below form one transaction, so a failing insert
                // leaves the old rewards: the pool rolls back a connection closed uncommitted.
                con.setAutoCommit(false);
                // Clearing all of the case's rewards before inserting avoids primary-key clashes
                // when indexes shift, for example when a reward is removed and the later ones move
                // down by one.
                try (PreparedStatement deleteStatement = con.prepareStatement("DELETE FROM case_rewards WHERE case_id = ?")) {
                    deleteStatement.setString(1, crate.getCaseId());
                    deleteStatement.executeUpdate();
                } catch (SQLException e) {
                    throw new RuntimeException("(SQLiteStorage) (2) Statement error while saving case with ID: " + crate.getCaseId(), e);
                }

                // Each reward's index must be unique within the case, or the insert violates the
                // composite key and the whole rewrite is rolled back. The loaders also need the
                // indexes to run 0, 1, 2, … without gaps.
                for (CaseReward reward : crate.getRewards()) {
                    try (PreparedStatement statement = con.prepareStatement("INSERT INTO case_rewards (reward_index, case_id, reward_type, chance, item_stack, money_amount, gems_amount, permission, duration, duration_unit, command, with_broadcast_message, limited, max_draws, remaining_draws" +
                            ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
                        statement.setInt(1, reward.getIndex());
                        statement.setString(2, crate.getCaseId());
                        // The type is written as its toString text; the loaders lower-case this
                        // text and compare it with money, gems, permission and command, and treat
                        // anything else as an item reward.
                        statement.setString(3, reward.getType().toString());
                        statement.setDouble(4, reward.getChance());
                        statement.setString(5, reward.getItemStackBase64());
                        // The shared columns 12–15 are set before the switch, so each branch only
                        // has to fill the type-specific columns 6–11.
                        statement.setBoolean(12, reward.isWithBroadcastMessage());
                        statement.setBoolean(13, reward.isLimited());
                        statement.setInt(14, reward.getMaxDraws());
                        statement.setInt(15, reward.getRemainingDraws());
                        // Type-specific columns; unused ones get placeholder values to satisfy NOT NULL
                        switch (reward.getType()) {
                            case MONEY -> {
                                statement.setDouble(6, reward.getMoneyAmount());
                                statement.setInt(7, 0);
                                // The "0" strings fill NOT NULL text columns. The loaders only
                                // call DurationUnit.valueOf on permission rows, so the "0" in
                                // duration_unit is never parsed.
                                statement.setString(8, "0");
                                statement.setLong(9, 0L);
                                statement.setString(10, "0");
                                statement.setString(11, "0");
                            }
                            case GEMS -> {
                                statement.setDouble(6, 0.0);
                                statement.setInt(7, reward.getGemsAmount());
                                statement.setString(8, "0");
                                statement.setLong(9, 0L);
                                statement.setString(10, "0");
                                statement.setString(11, "0");
                            }
                            case PERMISSION -> {
                                // The permission fields exist only on this subtype, so the cast
                                // relies on a PERMISSION type always belonging to a
                                // PermissionCaseReward.
                                PermissionCaseReward permissionReward = (PermissionCaseReward) reward;
                                statement.setDouble(6, 0.0);
                                statement.setInt(7, 0);
                                statement.setString(8, permissionReward.getPermission());
                                // The duration is stored raw together with its unit name; the
                                // loader passes both back to the constructor unconverted, so, for
                                // example, 7 with DAYS round-trips as 7 and DAYS.
                                statement.setLong(9, permissionReward.getRawPermissionDuration());
                                statement.setString(10, permissionReward.getPermissionDurationUnit().name());
                                statement.setString(11, "0");
                            }
                            case ITEM -> {
                                statement.setDouble(6, 0.0);
                                statement.setInt(7, 0);
                                statement.setString(8, "0");
                                statement.setLong(9, 0L);
                                statement.setString(10, "0");
                                statement.setString(11, "0");
                            }
                            case COMMAND -> {
                                statement.setDouble(6, 0.0);
                                statement.setInt(7, 0);
                                statement.setString(8, "0");
                                statement.setLong(9, 0L);
                                statement.setString(10, "0");
                                statement.setString(11, reward.getCommand());
                            }
                        }
                        statement.executeUpdate();
                    } catch (SQLException e) {
                        throw new RuntimeException("(SQLiteStorage) (3) Statement error while saving case with ID: " + crate.getCaseId(), e);
                    }
                }
                // Only this commit makes the delete and the inserts visible. If an insert throws
                // first, the connection is closed uncommitted and the old rewards remain.
                con.commit();
            } catch (SQLException e) {
                throw new RuntimeException("(SQLiteStorage) Connection error while saving case with ID: " + crate.getCaseId(), e);
            }
        }).exceptionally(ex -> {
            Debug.error(TextFormatUtil.stackTraceToString(ex));
            throw new CompletionException(ex);
        });
    }

    @Override
    public CompletableFuture<List<CaseImpl>> loadAllCases() {
        return CompletableFuture.supplyAsync(() -> {
            List<CaseImpl> crates = new ArrayList<>();
            try (Connection con = dataSource.getConnection()) {
                try (PreparedStatement statement = con.prepareStatement("SELECT case_id, display_name, item_stack, price, with_glowing, permission FROM cases ORDER BY case_id")) {
                    try (ResultSet resultSet = statement.executeQuery()) {
                        while (resultSet.next()) {
                            String caseId = resultSet.getString("case_id");
                            String displayName = resultSet.getString("display_name");
                            // The stored Base64 text is turned back into an item here; a value
                            // that will not decode stops the whole load.
                            ItemStack itemStack = Base64ItemStackConverter.decode(resultSet.getString("item_stack"));
                            int price = resultSet.getInt("price");
                            boolean withGlowing = resultSet.getBoolean("with_glowing");
                            String permission = resultSet.getString("permission");
                            List<CaseRewardImpl> rewards = new ArrayList<>();
                            // Ascending reward_index order matters for the positional insert
                            // below.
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
                                        // Matching is case-insensitive on the stored type text.
                                        // Any unrecognised value, not only item, becomes an
                                        // ItemCaseReward without type-specific fields.
                                        CaseRewardImpl reward = switch (rewardResultSet.getString("reward_type").toLowerCase()) {
                                            case "money" ->
                                                    new MoneyCaseReward(chance, rewardItemStack, withBroadcastMessage, limited, maxDraws, remainingDraws, rewardResultSet.getDouble("money_amount"));
                                            case "gems" ->
                                                    new GemsCaseReward(chance, rewardItemStack, withBroadcastMessage, limited, maxDraws, remainingDraws, rewardResultSet.getInt("gems_amount"));
                                            case "permission" ->
                                                    new PermissionCaseReward(chance, rewardItemStack, withBroadcastMessage, limited, maxDraws, remainingDraws, rewardResultSet.getString("permission"), rewardResultSet.getLong("duration"), DurationUnit.valueOf(rewardResultSet.getString("duration_unit")));
                                            case "command" ->
                                                    new CommandCaseReward(chance, rewardItemStack, withBroadcastMessage, limited, maxDraws, remainingDraws, rewardResultSet.getString("command"));
                                            default ->
                                                    new ItemCaseReward(chance, rewardItemStack, withBroadcastMessage, limited, maxDraws, remainingDraws);
                                        };
                                        int rewardIndex = rewardResultSet.getInt("reward_index");
                                        reward.setIndex(rewardIndex);
                                        // Inserts at the stored index, which works only when
                                        // indexes arrive as 0, 1, 2, … in order. For example,
                                        // stored indexes 0, 1, 2 fill positions 0, 1, 2. A first
                                        // index of 1 would call add(1, …) on an empty list and
                                        // throw IndexOutOfBoundsException, failing the whole load.
                                        rewards.add(rewardIndex, reward);
                                    }
                                } catch (SQLException e) {
                                    throw new RuntimeException("(SQLiteStorage) (2) ResultSet error while loading case rewards for case ID '" + caseId + "': ", e);
                                }
                            } catch (SQLException e) {
                                throw new RuntimeException("(SQLiteStorage) (2) Statement error while loading case rewards for case ID '" + caseId + "': ", e);
                            }
                            // A case with no reward rows is still returned, with an empty reward
                            // list.
                            crates.add(new CaseImpl(caseId, displayName, itemStack, price, withGlowing, permission, rewards));
                        }
                    } catch (SQLException e) {
                        throw new RuntimeException("(SQLiteStorage) (1) ResultSet error while loading all cases: ", e);
                    }
                } catch (SQLException e) {
                    throw new RuntimeException("(SQLiteStorage) (1) Statement error while loading all cases: ", e);
                }
                return crates;
            } catch (SQLException e) {
                throw new RuntimeException("(SQLiteStorage) Connection error while loading all cases: ", e);
            }
        }).exceptionally(ex -> {
            Debug.error(TextFormatUtil.stackTraceToString(ex));
            throw new CompletionException(ex);
        });
    }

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
                        throw new RuntimeException("(SQLiteStorage) (1) ResultSet error while loading all case ids: ", e);
                    }
                    return caseIds;
                } catch (SQLException e) {
                    throw new RuntimeException("(SQLiteStorage) (1) Statement error while loading all case ids: ", e);
                }
            } catch (SQLException e) {
                throw new RuntimeException("(SQLiteStorage) Connection error while loading all case ids: ", e);
            }
        }).exceptionally(ex -> {
            Debug.error(TextFormatUtil.stackTraceToString(ex));
            throw new CompletionException(ex);
        });
    }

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
                        if (resultSet.next()) {
                            displayName = resultSet.getString("display_name");
                            itemStack = Base64ItemStackConverter.decode(resultSet.getString("item_stack"));
                            price = resultSet.getInt("price");
                            withGlowing = resultSet.getBoolean("with_glowing");
                            permission = resultSet.getString("permission");
                        } else {
                            // Returning from inside the try blocks still closes the result set,
                            // the statement and the connection before the future completes.
                            return null;
                        }
                    } catch (SQLException e) {
                        throw new RuntimeException("(SQLiteStorage) (1) ResultSet error Error loading case with ID: " + caseId, e);
                    }
                } catch (SQLException e) {
                    throw new RuntimeException("(SQLiteStorage) (1) Statement error while loading case with ID: " + caseId, e);
                }
                // Runs only once the case row was found; a case without rewards yields an empty
                // list.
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
                            // Same positional insert as in loadAllCases: stored indexes must run
                            // 0, 1, 2, … with no gap, or add throws and the future fails.
                            rewards.add(rewardIndex, reward);
                        }
                    } catch (SQLException e) {
                        throw new RuntimeException("(SQLiteStorage) (2) ResultSet error while loading case with ID: " + caseId, e);
                    }
                } catch (SQLException e) {
                    throw new RuntimeException("(SQLiteStorage) (2) Statement error while loading case with ID: " + caseId, e);
                }
                return new CaseImpl(caseId, displayName, itemStack, price, withGlowing, permission, rewards);
            } catch (SQLException e) {
                throw new RuntimeException("(SQLiteStorage) Connection error while loading case with ID: " + caseId, e);
            }
        }).exceptionally(ex -> {
            Debug.error(TextFormatUtil.stackTraceToString(ex));
            throw new CompletionException(ex);
        });
    }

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
                            // A null input never equals a name here, so a null argument scans
                            // every row and ends with null.
                            if (!strippedName.equalsIgnoreCase(rawDisplayName)) {
                                continue;
                            }
                            // Decoding is done only after the name matched, so non-matching rows
                            // cost no item decoding.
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
                                        // The same gap-free index rule as in the other loaders
                                        // applies here.
                                        rewards.add(rewardIndex, reward);
                                    }
                                } catch (SQLException e) {
                                    throw new RuntimeException("(SQLiteStorage) (2) ResultSet error while loading case by raw display name: " + rawDisplayName, e);
                                }
                            } catch (SQLException e) {
                                throw new RuntimeException("(SQLiteStorage) (2) Statement error while loading case by raw display name: " + rawDisplayName, e);
                            }
                            // Returning inside the loop stops the scan at the first match and
                            // closes the result sets and the connection on the way out.
                            return new CaseImpl(caseId, displayName, itemStack, price, withGlowing, permission, rewards);
                        }
                    } catch (SQLException e) {
                        throw new RuntimeException("(SQLiteStorage) (1) ResultSet error while loading case by raw display name: " + rawDisplayName, e);
                    }
                } catch (SQLException e) {
                    throw new RuntimeException("(SQLiteStorage) (1) Statement error while loading case by raw display name: " + rawDisplayName, e);
                }
                // Reached only after every row was checked without a match.
                return null;
            } catch (SQLException e) {
                throw new RuntimeException("(SQLiteStorage) Connection error while loading case by raw display name: " + rawDisplayName, e);
            }
        }).exceptionally(ex -> {
            Debug.error(TextFormatUtil.stackTraceToString(ex));
            throw new CompletionException(ex);
        });
    }

    @Override
    public CompletableFuture<Void> deleteCase(String caseId) {
        return CompletableFuture.runAsync(() -> {
            try (Connection con = dataSource.getConnection()) {
                try (PreparedStatement statement = con.prepareStatement("DELETE FROM cases WHERE case_id = ?")) {
                    statement.setString(1, caseId);
                    statement.executeUpdate();
                } catch (SQLException e) {
                    throw new RuntimeException("(SQLiteStorage) (1) Statement error while deleting case with ID: " + caseId, e);
                }
            } catch (SQLException e) {
                throw new RuntimeException("(SQLiteStorage) Connection error while deleting case with ID: " + caseId, e);
            }
        }).exceptionally(ex -> {
            Debug.error(TextFormatUtil.stackTraceToString(ex));
            throw new CompletionException(ex);
        });
    }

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
                            // mobile_uuid and particles are nullable columns, so they are read
                            // into locals first and turned into null rather than parsed when
                            // absent.
                            String mobileCaseOwnerUuid = resultSet.getString("mobile_uuid");
                            String particles = resultSet.getString("particles");
                            caseBlocks.add(new CaseBlock(
                                    new Location(Bukkit.getWorld(world), resultSet.getDouble("pos_x"), resultSet.getDouble("pos_y"), resultSet.getDouble("pos_z")),
                                    resultSet.getString("case_id"),
                                    resultSet.getBoolean("mobile"),
                                    mobileCaseOwnerUuid != null ? UUID.fromString(mobileCaseOwnerUuid) : null,
                                    resultSet.getBoolean("with_hologram"),
                                    Arrays.asList(resultSet.getString("hologram").split("\n")),
                                    resultSet.getBoolean("with_particles"),
                                    particles != null ? Particle.valueOf(particles) : null
                            ));
                        }
                        // Returned from inside the try, so the result set, the statement and the
                        // connection are closed before the future completes.
                        return caseBlocks;
                    } catch (SQLException e) {
                        throw new RuntimeException("(SQLiteStorage) (1) ResultSet error while loading all case blocks in the world: " + world, e);
                    }
                } catch (SQLException e) {
                    throw new RuntimeException("(SQLiteStorage) (1) Statement error while loading all case blocks in the world: " + world, e);
                }
            } catch (SQLException e) {
                throw new RuntimeException("(SQLiteStorage) Connection error while loading all case blocks in the world: " + world, e);
            }
        }).exceptionally(ex -> {
            Debug.error(TextFormatUtil.stackTraceToString(ex));
            throw new CompletionException(ex);
        });
    }

    @Override
    public CompletableFuture<Void> saveCaseBlock(CaseBlock caseBlock) {
        return CompletableFuture.runAsync(() -> {
            try (Connection con = dataSource.getConnection()) {
                try (PreparedStatement statement = con.prepareStatement("INSERT INTO case_blocks (server_id, world, pos_x, pos_y, pos_z, case_id, mobile, mobile_uuid, with_hologram, hologram, with_particles, particles) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ON CONFLICT(server_id, world, pos_x, pos_y, pos_z) DO UPDATE SET case_id = excluded.case_id, mobile = excluded.mobile, mobile_uuid = excluded.mobile_uuid, with_hologram = excluded.with_hologram, hologram = excluded.hologram, with_particles = excluded.with_particles, particles = excluded.particles")) {
                    Location loc = caseBlock.getBlock().getLocation();
                    World world = loc.getWorld();
                    // This RuntimeException is not an SQLException, so neither catch handles it.
                    // It reaches the exceptionally handler, which logs it and fails the future,
                    // and nothing is written.
                    if (world == null) {
                        throw new RuntimeException("(SQLiteStorage) (1) Statement error while saving a case block: world is null");
                    }
                    statement.setString(1, StorageConfigValues.SERVER_ID);
                    statement.setString(2, world.getName());
                    statement.setDouble(3, loc.getX());
                    statement.setDouble(4, loc.getY());
                    statement.setDouble(5, loc.getZ());
                    statement.setString(6, caseBlock.getCaseId());
                    // The mobile column stores the inverse of isSolidCaseBlock; the loader passes
                    // this column straight into the CaseBlock constructor.
                    statement.setBoolean(7, !caseBlock.isSolidCaseBlock());
                    statement.setString(8, caseBlock.getBlockOwnerUuid() != null ? caseBlock.getBlockOwnerUuid().toString() : null);
                    statement.setBoolean(9, caseBlock.isWithHologram());
                    // Lines are joined with a newline, so a hologram line that itself contains a
                    // newline comes back as two lines on load.
                    statement.setString(10, String.join("\n", caseBlock.getHologramContent()));
                    statement.setBoolean(11, caseBlock.isWithParticles());
                    statement.setString(12, caseBlock.getParticles() != null ? caseBlock.getParticles().name() : null);
                    statement.executeUpdate();
                } catch (SQLException e) {
                    throw new RuntimeException("(SQLiteStorage) (1) Statement error while saving a case block: ", e);
                }
            } catch (SQLException e) {
                throw new RuntimeException("(SQLiteStorage) Connection error while saving a case block: ", e);
            }
        }).exceptionally(ex -> {
            Debug.error(TextFormatUtil.stackTraceToString(ex));
            throw new CompletionException(ex);
        });
    }

    @Override
    public CompletableFuture<Void> deleteCaseBlock(CaseBlock caseBlock) {
        return CompletableFuture.runAsync(() -> {
            try (Connection con = dataSource.getConnection()) {
                try (PreparedStatement statement = con.prepareStatement("DELETE FROM case_blocks WHERE server_id = ? AND world = ? AND pos_x = ? AND pos_y = ? AND pos_z = ?")) {
                    Location loc = caseBlock.getBlock().getLocation();
                    World world = loc.getWorld();
                    if (world == null) {
                        throw new RuntimeException("(SQLiteStorage) (1) Statement error while deleting a case block: world is null");
                    }
                    // Uses this server's configured id, so blocks stored under another server id
                    // in a shared file are never touched.
                    statement.setString(1, StorageConfigValues.SERVER_ID);
                    statement.setString(2, world.getName());
                    statement.setDouble(3, loc.getX());
                    statement.setDouble(4, loc.getY());
                    statement.setDouble(5, loc.getZ());
                    statement.executeUpdate();
                } catch (SQLException e) {
                    throw new RuntimeException("(SQLiteStorage) (1) Statement error while deleting a case block: ", e);
                }
            } catch (SQLException e) {
                throw new RuntimeException("(SQLiteStorage) Connection error while deleting a case block: ", e);
            }
        }).exceptionally(ex -> {
            Debug.error(TextFormatUtil.stackTraceToString(ex));
            throw new CompletionException(ex);
        });
    }

    @Override
    public void closeConnections() {
        this.dataSource.close();
    }
}
