/*
 * Prepares the plugin's folders on disk and holds the parsed YAML configuration files that the
 * rest of the plugin reads. The constructor first creates the storage, menu, addon and template
 * folders. It then copies each bundled default config out of the jar unless that file already
 * exists, and registers a ConfigFile for it under a key such as "settings" or "menus/main-menu".
 * Template files are rewritten from the jar every time and are not registered. getConfig looks a
 * config up by its key, and reloadConfigs re-reads every registered file from disk.
 */
package net.pelvenex.caseopening.manager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Logger;

import net.pelvenex.caseopening.CaseOpeningPlugin;

import org.bukkit.configuration.file.YamlConfiguration;

public class FilesManager {

    /**
     * Keys are the path-like names given in the constructor, for example "addons/bedrock-addon",
     * not file names; getConfig and reloadConfigs only see entries stored here.
     */
    private final Map<String, ConfigFile> configFiles = new HashMap<>();

    private final Logger logger = CaseOpeningPlugin.getInstance().getLogger();

    public FilesManager() {
        // Paths are relative to the server's working directory. The folders must exist first
        // because Files.copy does not create missing parent directories, so every copy below would
        // fail. Creating configs/menus also creates configs itself.
        List.of("./plugins/CaseOpening/storage/",
                "./plugins/CaseOpening/configs/menus/",
                "./plugins/CaseOpening/configs/addons/",
                "./plugins/CaseOpening/templates/")
                .forEach(folderPath -> {
                    File folder = new File(folderPath);
                    // If mkdirs returns false for a folder that did not exist, the folder could
                    // not be made, so construction stops here instead of failing later during a
                    // copy.
                    if (!folder.exists() && !folder.mkdirs()) {
                        throw new RuntimeException("Couldn't create the folder: " + folderPath);
                    }
                });

        // An existing file is parsed as it is, so edits made on disk survive restarts; only
        // missing files are filled from the jar.
        configFiles.put("settings", copyResourceIfNotExists(
                "configs/settings.yml",
                "./plugins/CaseOpening/configs/settings.yml",
                false,
                "settings")
        );
        configFiles.put("storage", copyResourceIfNotExists(
                "configs/storage.yml",
                "./plugins/CaseOpening/configs/storage.yml",
                false,
                "storage")
        );
        configFiles.put("messages", copyResourceIfNotExists(
                "configs/messages.yml",
                "./plugins/CaseOpening/configs/messages.yml",
                false,
                "messages")
        );
        configFiles.put("menus/main-menu", copyResourceIfNotExists(
                "configs/main-menu.yml",
                "./plugins/CaseOpening/configs/menus/main-menu.yml",
                false,
                "main-menu")
        );
        configFiles.put("menus/case-buy-menu", copyResourceIfNotExists(
                "configs/case-buy-menu.yml",
                "./plugins/CaseOpening/configs/menus/case-buy-menu.yml",
                false,
                "case-buy-menu")
        );
        configFiles.put("menus/confirm-case-buy-menu", copyResourceIfNotExists(
                "configs/confirm-case-buy-menu.yml",
                "./plugins/CaseOpening/configs/menus/confirm-case-buy-menu.yml",
                false,
                "confirm-case-buy-menu")
        );
        configFiles.put("menus/case-spin-menu", copyResourceIfNotExists(
                "configs/case-spin-menu.yml",
                "./plugins/CaseOpening/configs/menus/case-spin-menu.yml",
                false,
                "case-spin-menu")
        );
        configFiles.put("menus/case-preview-menu", copyResourceIfNotExists(
                "configs/case-preview-menu.yml",
                "./plugins/CaseOpening/configs/menus/case-preview-menu.yml",
                false,
                "case-preview-menu")
        );
        configFiles.put("addons/bedrock-addon", copyResourceIfNotExists(
                "configs/bedrock-addon.yml",
                "./plugins/CaseOpening/configs/addons/bedrock-addon.yml",
                false,
                "bedrock-addon")
        );

        // Templates pass true, so they are overwritten on every construction and return null; that
        // result is discarded and they never enter configFiles.
        copyResourceIfNotExists("templates/settings_de", "./plugins/CaseOpening/templates/settings_de", true, null);
        copyResourceIfNotExists("templates/messages_de", "./plugins/CaseOpening/templates/messages_de", true, null);
        copyResourceIfNotExists("templates/main-menu_de", "./plugins/CaseOpening/templates/main-menu_de", true, null);
        copyResourceIfNotExists("templates/case-buy-menu_de", "./plugins/CaseOpening/templates/case-buy-menu_de", true, null);
        copyResourceIfNotExists("templates/confirm-case-buy-menu_de", "./plugins/CaseOpening/templates/confirm-case-buy-menu_de", true, null);
        copyResourceIfNotExists("templates/case-spin-menu_de", "./plugins/CaseOpening/templates/case-spin-menu_de", true, null);
        copyResourceIfNotExists("templates/case-preview-menu_de", "./plugins/CaseOpening/templates/case-preview-menu_de", true, null);
        copyResourceIfNotExists("templates/bedrock-addon_de", "./plugins/CaseOpening/templates/bedrock-addon_de", true, null);
    }

    /**
     * An unknown key throws IllegalArgumentException rather than returning null; for example,
     * getConfig("menus/unknown") fails with "Config 'menus/unknown' not found".
     */
    public YamlConfiguration getConfig(String key) {
        return Optional.ofNullable(configFiles.get(key))
                .map(ConfigFile::getYamlConfig)
                .orElseThrow(() -> new IllegalArgumentException("Config '" + key + "' not found"));
    }

    /**
     * Each ConfigFile swaps in a newly parsed YamlConfiguration, so callers must fetch it again
     * through getConfig after a reload to see the new values.
     */
    public void reloadConfigs() {
        configFiles.values().forEach(ConfigFile::reload);
    }

    private ConfigFile copyResourceIfNotExists(String resourcePath, String destination, boolean isTemplate, String configName) {
        File destinationFile = new File(destination);

        if (destinationFile.exists() && !isTemplate)
            return new ConfigFile(destinationFile);

        try (InputStream is = getClass().getClassLoader().getResourceAsStream(resourcePath)) {
            // getResourceAsStream gives null when the path is not on the classpath, and that case
            // is reported here with the resource path.
            if (is == null) {
                throw new RuntimeException(resourcePath + " was not found (can't open an InputStream)");
            }
            // REPLACE_EXISTING only has an effect for templates, because a non-template reaches
            // this line only when its destination is missing.
            Files.copy(is, destinationFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

            return isTemplate ? null : new ConfigFile(destinationFile);

        } catch (IOException e) {
            throw new RuntimeException("Failed to copy '" + resourcePath + "' to file '" + destination + "': ", e);
        }
    }

    /**
     * Pairs a file with its last parsed contents: save writes the in-memory state back to the
     * file, and reload replaces that state with what is on disk.
     */
    public static class ConfigFile {

        private final File file;
        private YamlConfiguration config;

        public ConfigFile(File file) {
            this.file = file;
            this.config = YamlConfiguration.loadConfiguration(file);
        }

        public File getFile() {
            return file;
        }

        public YamlConfiguration getYamlConfig() {
            return config;
        }

        public void save() {
            try {
                config.save(file);
            } catch (IOException e) {
                throw new RuntimeException("Could not save config to " + file.getPath(), e);
            }
        }

        public void reload() {
            this.config = YamlConfiguration.loadConfiguration(file);
        }
    }

}
