/*
 * Starts the case-opening plugin on a Paper server. onEnable first checks for a Paper-only class
 * and then works through a fixed sequence: it loads the configs, builds storage and the case
 * manager, publishes the manager as the CaseAPI service, and registers commands, listeners,
 * optional hooks and the Bedrock addon. Config values are held in static holders such as
 * SettingsConfigValues, so every later step reads what loadClassesAndConfigs put there and has to
 * run after it. reloadPlugin rereads the config files and repeats the hook and addon setup, but it
 * keeps the existing storage, case manager, commands and listeners. Other classes reach these
 * shared objects through the static instance and its getters.
 */
package net.pelvenex.caseopening;

import net.pelvenex.caseapi.CaseAPI;
import net.pelvenex.caseopening.commands.CaseCommand;
import net.pelvenex.caseopening.commands.CaseOpeningCommand;
import net.pelvenex.caseopening.commands.GemsCommand;
import net.pelvenex.caseopening.commands.StatisticsCommand;
import net.pelvenex.caseopening.configs.objects.BedrockFormButton;
import net.pelvenex.caseopening.configs.objects.MenuItem;
import net.pelvenex.caseopening.configs.values.BedrockAddonConfigValues;
import net.pelvenex.caseopening.configs.values.MenuConfigValues;
import net.pelvenex.caseopening.configs.values.SettingsConfigValues;
import net.pelvenex.caseopening.configs.values.StorageConfigValues;
import net.pelvenex.caseopening.debug.Debug;
import net.pelvenex.caseopening.hooks.BedrockManager;
import net.pelvenex.caseopening.hooks.CaseOpeningPlaceholders;
import net.pelvenex.caseopening.hooks.LuckPermsManager;
import net.pelvenex.caseopening.hooks.VaultManager;
import net.pelvenex.caseopening.inventories.InventoryClickListener;
import net.pelvenex.caseopening.listeners.CaseBlockListener;
import net.pelvenex.caseopening.listeners.CaseBlockSetupChatListener;
import net.pelvenex.caseopening.listeners.CaseSetupChatListener;
import net.pelvenex.caseopening.listeners.PlayerProtectionListener;
import net.pelvenex.caseopening.manager.CaseBlocksManager;
import net.pelvenex.caseopening.manager.CaseManager;
import net.pelvenex.caseopening.manager.FilesManager;
import net.pelvenex.caseopening.storage.Storage;
import net.pelvenex.caseopening.storage.StorageFactory;
import net.pelvenex.caseopening.utils.messages.MessagesUtil;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.command.CommandMap;
import org.bukkit.configuration.serialization.ConfigurationSerialization;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public final class CaseOpeningPlugin extends JavaPlugin {

    /**
     * Set at the very start of onEnable, so code that runs during enabling can already call
     * getInstance. volatile makes the write visible to other threads. The field is null before
     * enabling and stays set even when the Paper check disables the plugin.
     */
    private static volatile CaseOpeningPlugin instance;
    private String pluginVersion;
    private FilesManager filesManager;
    private Debug debug;
    private Storage storage;
    private CaseManager caseManager;
    /**
     * Recomputed on every initBedrockAddon call and exposed in inverted form through
     * isBedrockAddonDisabled.
     */
    private boolean bedrockAddonEnabled;
    /**
     * Parses legacy text that uses '&' as its color code character and turns URLs found in that
     * text into clickable links.
     */
    private final LegacyComponentSerializer legacyComponentSerializer = LegacyComponentSerializer.builder().character('&').extractUrls().build();
    /**
     * Created once per plugin instance in this plugin's namespace; getNamespacedKey returns this
     * same object to every caller.
     */
    private final NamespacedKey namespacedKey = new NamespacedKey(this, "caseopening-items-management");

    @Override
    public void onEnable() {
        // Start time for the total enable duration that is logged at the end.
        final long start = System.currentTimeMillis();
        instance = this;

        // When the Paper class is missing, the plugin disables itself and returns early, so no
        // config, storage, command or listener is set up.
        if (!tryPaperClass()) {
            getLogger().severe("This plugin version is developed for Paper and will not work for Spigot");
            getLogger().severe("Please download the version for Spigot on GitHub:  https://releases.example/plugin/releases");
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }

        getLogger().info("(0%) Loading classes and configs...");
        loadClassesAndConfigs();
        getLogger().info("(30%) Registering the CaseAPI service...");
        // This registration needs caseManager, which loadClassesAndConfigs creates, so the two
        // steps must stay in this order.
        Bukkit.getServicesManager().register(CaseAPI.class, caseManager, this, ServicePriority.Normal);
        getLogger().info("(40%) Registering the commands...");
        registerCommands();
        getLogger().info("(60%) Registering the listeners...");
        registerListeners();
        getLogger().info("(70%) Registering additional hooks...");
        registerHooks();
        getLogger().info("(90%) Enabling the addons...");
        initBedrockAddon();

        final long startDuration = System.currentTimeMillis() - start;
        getLogger().info("(100%) Done! The start took " + startDuration + "ms");
    }

    @Override
    public void onDisable() {
        // Storage is not built when the plugin was disabled early during enabling
        if (storage != null) {
            storage.closeConnections();
        }
        // This runs whether or not enabling got as far as building storage.
        CaseBlocksManager.removeAllHolograms();
    }

    /**
     * Rereads the files and refreshes the settings, messages and menu holders in place.
     * StorageConfigValues is not reinitialized here, and commands and listeners are not registered
     * again, so those keep their state from enable time.
     */
    public void reloadPlugin() {
        Debug.info("The plugin will now be reloaded ...");
        filesManager.reloadConfigs();
        SettingsConfigValues.init(filesManager.getConfig("settings"));
        // A debug service is created only when debug is on and none exists yet; one that already
        // exists is kept as it is.
        if ((SettingsConfigValues.DEBUG_ENABLED && debug == null)) {
            debug = new Debug(SettingsConfigValues.DEBUG_LEVEL);
        }
        // Checking first avoids a second registration of the BungeeCord channel when the channel
        // was already opened at enable time or by an earlier reload.
        if (SettingsConfigValues.PROXY_WIDE_REWARD_BROADCAST_ENABLED && !Bukkit.getMessenger().isOutgoingChannelRegistered(this, "BungeeCord")) {
            Bukkit.getMessenger().registerOutgoingPluginChannel(this, "BungeeCord");
        }
        MessagesUtil.init(filesManager.getConfig("messages"));
        MenuConfigValues.init(filesManager.getConfig("menus/main-menu"), filesManager.getConfig("menus/case-buy-menu"),
                filesManager.getConfig("menus/confirm-case-buy-menu"), filesManager.getConfig("menus/case-spin-menu"), filesManager.getConfig("menus/case-preview-menu"));
        // Running these again applies the reloaded bedrock-addon config and the current state of
        // the hooked plugins.
        registerHooks();
        initBedrockAddon();
        Debug.info("The plugin has been reloaded");
    }

    public static CaseOpeningPlugin getInstance() {
        return instance;
    }

    public String getPluginVersion() {
        return pluginVersion;
    }

    public FilesManager getFilesManager() {
        return filesManager;
    }

    public Debug getDebug() {
        return debug;
    }

    public Storage getStorage() {
        return storage;
    }

    public CaseManager getCaseManager() {
        return caseManager;
    }

    /**
     * Returns true until initBedrockAddon has turned the addon on.
     */
    public boolean isBedrockAddonDisabled() {
        return !bedrockAddonEnabled;
    }

    public LegacyComponentSerializer getLegacyComponentSerializer() {
        return legacyComponentSerializer;
    }

    public NamespacedKey getNamespacedKey() {
        return namespacedKey;
    }

    /**
     * Looks up a class that exists only on Paper. NoClassDefFoundError is caught as well as
     * ClassNotFoundException, so a failure while linking the class also counts as not Paper.
     */
    private boolean tryPaperClass() {
        try {
            Class.forName("com.destroystokyo.paper.PaperConfig");
        } catch (ClassNotFoundException | NoClassDefFoundError e) {
            return false;
        }
        return true;
    }

    private void loadClassesAndConfigs() {
        // The -Paper suffix marks this build in the reported version string.
        pluginVersion = getDescription().getVersion() + "-Paper";
        // These types are registered before any config is read, so files that contain them can be
        // deserialized when they are loaded.
        ConfigurationSerialization.registerClass(MenuItem.class, "menuitem");
        ConfigurationSerialization.registerClass(BedrockFormButton.class, "bedrockbutton");
        filesManager = new FilesManager();
        // Settings are loaded first because the debug check below, registerCommands and
        // registerListeners all read SettingsConfigValues.
        SettingsConfigValues.init(filesManager.getConfig("settings"));
        if (SettingsConfigValues.DEBUG_ENABLED) {
            debug = new Debug(SettingsConfigValues.DEBUG_LEVEL);
        } else {
            getLogger().warning("We recommend enabling the debug service.");
        }
        StorageConfigValues.init(filesManager.getConfig("storage"));
        MessagesUtil.init(filesManager.getConfig("messages"));
        MenuConfigValues.init(filesManager.getConfig("menus/main-menu"), filesManager.getConfig("menus/case-buy-menu"),
                filesManager.getConfig("menus/confirm-case-buy-menu"), filesManager.getConfig("menus/case-spin-menu"), filesManager.getConfig("menus/case-preview-menu"));
        // The storage type comes from the storage config initialized just above, so
        // StorageConfigValues.init has to run before this line.
        storage = StorageFactory.build(StorageConfigValues.STORAGE_TYPE);
        // Created last, once storage and every config holder are ready.
        caseManager = new CaseManager();
        Debug.info("Loaded the classes and configs");
    }

    private void registerCommands() {
        CommandMap commandMap = Bukkit.getCommandMap();
        // Collects the registered command names for a single debug line. Each name except
        // statistics is followed by "; ", and trim removes only the trailing space: with just
        // caseopening and case enabled, the result is "caseopening; case;".
        StringBuilder registeredCommands = new StringBuilder();

        if (SettingsConfigValues.COMMAND_CASEOPENING_ENABLED) {
            // With the configured fallback prefix, the command can still be reached as prefix:name
            // when another plugin holds the plain name.
            commandMap.register(SettingsConfigValues.COMMAND_CASEOPENING_FALLBACK_PREFIX, new CaseOpeningCommand());
            registeredCommands.append("caseopening; ");
        }
        if (SettingsConfigValues.COMMAND_CASE_ENABLED) {
            commandMap.register(SettingsConfigValues.COMMAND_CASE_FALLBACK_PREFIX, new CaseCommand());
            registeredCommands.append("case; ");
        }
        if (SettingsConfigValues.COMMAND_GEMS_ENABLED) {
            commandMap.register(SettingsConfigValues.COMMAND_GEMS_FALLBACK_PREFIX, new GemsCommand());
            registeredCommands.append("gems; ");
        }
        if (SettingsConfigValues.COMMAND_STATISTICS_ENABLED) {
            commandMap.register(SettingsConfigValues.COMMAND_STATISTICS_FALLBACK_PREFIX, new StatisticsCommand());
            registeredCommands.append("statistics");
        }

        Debug.info("Registered the commands: " + registeredCommands.toString().trim());
    }

    private void registerListeners() {
        final PluginManager pluginManager = Bukkit.getPluginManager();
        pluginManager.registerEvents(new PlayerProtectionListener(), this);
        pluginManager.registerEvents(new InventoryClickListener(), this);
        pluginManager.registerEvents(new CaseBlockListener(), this);
        pluginManager.registerEvents(new CaseSetupChatListener(), this);
        pluginManager.registerEvents(new CaseBlockSetupChatListener(), this);
        // The outgoing BungeeCord channel is opened only when proxy-wide reward broadcasts are
        // enabled in settings.
        if (SettingsConfigValues.PROXY_WIDE_REWARD_BROADCAST_ENABLED) {
            Bukkit.getMessenger().registerOutgoingPluginChannel(this, "BungeeCord");
        }
        Debug.info("Registered all listeners");
    }

    /**
     * Each of the three hooks is checked on its own, and every outcome is written both to the
     * server log and to the debug service.
     */
    private void registerHooks() {
        final PluginManager pluginManager = Bukkit.getPluginManager();

        if (pluginManager.isPluginEnabled("PlaceholderAPI")) {
            // The created object is not stored here; the log lines that follow treat its
            // construction as the registration step.
            new CaseOpeningPlaceholders();
            getLogger().info("(HOOKS) PlaceholderAPI is enabled and placeholders have been registered");
            Debug.info("(HOOKS) PlaceholderAPI is enabled and placeholders have been registered");
        } else {
            getLogger().info("(HOOKS) PlaceholderAPI is not enabled and no placeholders have been registered");
            Debug.info("(HOOKS) PlaceholderAPI is not enabled and no placeholders have been registered");
        }

        if (pluginManager.isPluginEnabled("Vault")) {
            // A false result from init leaves the plugin running, with money rewards reported as
            // unavailable.
            if (VaultManager.init()) {
                getLogger().info("(HOOKS) Vault is enabled and money rewards can be used");
                Debug.info("(HOOKS) Vault is enabled and money rewards can be used");
            } else {
                getLogger().info("(HOOKS) Vault is enabled but the Economy provider is missing, therefore money rewards cannot be used");
                Debug.info("(HOOKS) Vault is enabled but the Economy provider is missing, therefore money rewards cannot be used");
            }
        } else {
            getLogger().info("(HOOKS) Vault is not enabled and money rewards cannot be used");
            Debug.info("(HOOKS) Vault is not enabled and money rewards cannot be used");
        }

        if (pluginManager.isPluginEnabled("LuckPerms")) {
            // As with Vault, a failed init only reports permission rewards as unavailable and does
            // not stop the plugin.
            if (LuckPermsManager.init()) {
                getLogger().info("(HOOKS) LuckPerms is enabled and permission rewards can be used");
                Debug.info("(HOOKS) LuckPerms is enabled and permission rewards can be used");
            } else {
                getLogger().info("(HOOKS) LuckPerms is enabled but could not be initialized correctly, therefore permission rewards cannot be used");
                Debug.info("(HOOKS) LuckPerms is enabled but could not be initialized correctly, therefore permission rewards cannot be used");
            }
        } else {
            getLogger().info("(HOOKS) LuckPerms is not enabled and permission rewards cannot be used");
            Debug.info("(HOOKS) LuckPerms is not enabled and permission rewards cannot be used");
        }
    }

    private void initBedrockAddon() {
        final PluginManager pluginManager = Bukkit.getPluginManager();
        // The addon needs both an enabled floodgate plugin and the enabled flag in
        // addons/bedrock-addon; the && skips reading that config when floodgate is missing.
        bedrockAddonEnabled = pluginManager.isPluginEnabled("floodgate") && filesManager.getConfig("addons/bedrock-addon").getBoolean("enabled");

        if (bedrockAddonEnabled) {
            // Addon config values and the Bedrock manager are initialized only when the addon is
            // enabled; when it is disabled, neither is touched.
            BedrockAddonConfigValues.init(filesManager.getConfig("addons/bedrock-addon"));
            BedrockManager.init();
            getLogger().info("(ADDONS) The Bedrock Addon is now enabled");
            Debug.info("(ADDONS) The Bedrock-Addon is now enabled");
        } else {
            getLogger().info("(ADDONS) The Bedrock Addon is not enabled");
            Debug.info("(ADDONS) The Bedrock Addon is not enabled");
        }
    }

}
