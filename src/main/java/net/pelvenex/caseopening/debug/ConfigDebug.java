/*
 * Reads the plugin's seven YAML config files into headed text sections when constructed, and later
 * uploads them as one paste whose link the returned future carries. Each file is read from
 * ./plugins/CaseOpening/configs, a path relative to the server's working directory. uploadDebug
 * posts a version line followed by the sections in a fixed order on a background task. The future
 * completes normally in every case: with the link on success, or with null after a failure that is
 * recorded through Debug.error.
 */
package net.pelvenex.caseopening.debug;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import net.pelvenex.caseopening.CaseOpeningPlugin;
import net.pelvenex.caseopening.configs.values.SettingsConfigValues;
import net.pelvenex.caseopening.utils.messages.TextFormatUtil;

public class ConfigDebug {

    /**
     * This keeps "failed" only if reading settings.yml throws. The other sections default to
     * empty, so a file that was never read simply drops out of the upload.
     */
    private String settingsConfigContent = "failed";
    private String messagesConfigContent = "";
    private String mainMenuConfigContent = "";
    private String caseBuyMenuConfigContent = "";
    private String caseSpinMenuConfigContent = "";
    private String casePreviewMenuConfigContent = "";
    private String bedrockAddonConfigContent = "";

    public ConfigDebug() {
        // All reads share one try block, so the first unreadable file stops the rest. Sections
        // read before it keep their text, and later ones stay at their defaults.
        try {
            settingsConfigContent = "=== settings.yml ===\n\n" + Files.readString(Path.of("./plugins/CaseOpening/configs/settings.yml")) + "\n\n";

            messagesConfigContent = "=== messages.yml ===\n\n" + Files.readString(Path.of("./plugins/CaseOpening/configs/messages.yml")) + "\n\n";

            mainMenuConfigContent = "=== main-menu.yml ===\n\n" + Files.readString(Path.of("./plugins/CaseOpening/configs/menus/main-menu.yml")) + "\n\n";

            caseBuyMenuConfigContent = "=== case-buy-menu.yml ===\n\n" + Files.readString(Path.of("./plugins/CaseOpening/configs/menus/case-buy-menu.yml")) + "\n\n";

            caseSpinMenuConfigContent = "=== case-spin-menu.yml ===\n\n" + Files.readString(Path.of("./plugins/CaseOpening/configs/menus/case-spin-menu.yml")) + "\n\n";

            casePreviewMenuConfigContent = "=== case-preview-menu.yml ===\n\n" + Files.readString(Path.of("./plugins/CaseOpening/configs/menus/case-preview-menu.yml")) + "\n\n";

            // This section gets no trailing blank lines because it is last in the upload body.
            bedrockAddonConfigContent = "=== bedrock-addon.yml ===\n\n" + Files.readString(Path.of("./plugins/CaseOpening/configs/addons/bedrock-addon.yml"));
        }catch (IOException e) {
            Debug.error("(ConfigDebug) Failed to load the debug: " + e);
        }
    }

    public CompletableFuture<String> uploadDebug() {
        // supplyAsync without an executor runs on the common ForkJoinPool. The text it sends is
        // what the constructor captured, not the files as they are at upload time.
        return CompletableFuture.supplyAsync(() -> {
            final String pluginVersion = CaseOpeningPlugin.getInstance().getPluginVersion();

            final HttpClient httpClient = HttpClient.newHttpClient();
            try {
                final HttpRequest postRequest = HttpRequest.newBuilder()
                        .uri(URI.create(SettingsConfigValues.DEBUG_PASTE_URL))
                        .header("Content-Type", "text/yaml")
                        .header("User-Agent", "CaseOpening / " + pluginVersion + " - contact@plugin-vendor.example")
                        .POST(HttpRequest.BodyPublishers.ofString(

                                ("Plugin Version: " + pluginVersion + "\n\n") +
                                settingsConfigContent +
                                messagesConfigContent +
                                mainMenuConfigContent +
                                caseBuyMenuConfigContent +
                                caseSpinMenuConfigContent +
                                casePreviewMenuConfigContent +
                                bedrockAddonConfigContent

                        )).build();

                final HttpResponse<String> postResponse = httpClient.send(postRequest, HttpResponse.BodyHandlers.ofString());
                // The paste key is the second quoted value in the JSON response; the link is on the
                // upload host without "api." (api.pastes.dev/post gives pastes.dev/<key>)
                return URI.create(SettingsConfigValues.DEBUG_PASTE_URL.replace("://api.", "://")).resolve("/" + postResponse.body().split("\"")[3]).toString();
            }catch (IOException | InterruptedException e) {
                // I/O failures and interruption end here with null. Other runtime errors, such as
                // a reply with fewer than four quote-separated parts, go to the exceptionally
                // handler instead.
                Debug.error("(ConfigDebug) Failed to read or send the debug: " + TextFormatUtil.stackTraceToString(e));
            }

            return null;
        }).exceptionally(ex -> {
            // This turns any remaining exception into a logged null result, so a caller joining
            // this future gets null rather than an exception.
            Debug.error("(ConfigDebug) Couldn't upload the debug: " + TextFormatUtil.stackTraceToString(ex));
            return null;
        });
    }
}
