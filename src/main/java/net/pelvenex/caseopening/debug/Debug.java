/*
 * Buffers timestamped log lines and uploads them as a paste, together with system details and
 * optionally the config snapshot; the returned future carries the paste link. The static info,
 * warn and error helpers look up the plugin's current Debug instance and append to its buffer.
 * uploadDebug gathers SoftwareDetails at the configured level at upload time. When
 * DEBUG_WITH_CONFIGS is set, it first uploads a ConfigDebug and waits for that link inside the
 * same background task.
 */
package net.pelvenex.caseopening.debug;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.pelvenex.caseopening.CaseOpeningPlugin;
import net.pelvenex.caseopening.configs.values.SettingsConfigValues;
import net.pelvenex.caseopening.debug.details.SoftwareDetails;

public class Debug {

    /**
     * The pattern holds the time of day only, so entries carry no date.
     */
    private final DateTimeFormatter dateTimeFormat = DateTimeFormatter.ofPattern("HH:mm:ss");
    /**
     * The buffer is seeded with a start entry stamped at construction. Every entry begins with a
     * newline, so the log section opens on a fresh line after the details block.
     */
    private final StringBuilder debugMessages = new StringBuilder()
            .append("\n[").append(LocalDateTime.now().format(dateTimeFormat)).append("] [INFO] The Debug service has been started");

    /**
     * This value is passed to SoftwareDetails on each upload to choose how much system information
     * is included.
     */
    private final int debugLevel;

    public Debug(int debugLevel) {
        this.debugLevel = debugLevel;
    }

    public void addDebugMessage(String debugMessage) {
        debugMessages.append("\n").append("[")
                .append(LocalDateTime.now().format(dateTimeFormat)).append("] ").append(debugMessage);
    }

    public CompletableFuture<String> uploadDebug() {
        return CompletableFuture.supplyAsync(() -> {
            final String pluginVersion = CaseOpeningPlugin.getInstance().getPluginVersion();
            final SoftwareDetails softwareDetails = new SoftwareDetails(debugLevel);

            final HttpClient httpClient = HttpClient.newHttpClient();
            try {
                // The body order is: the version line, then the software details (which open with
                // blank lines), then the buffered log, then the configs link. If the config upload
                // yields null, that line reads "Configs » null".
                final HttpRequest postRequest = HttpRequest.newBuilder()
                        .uri(new URI(SettingsConfigValues.DEBUG_PASTE_URL))
                        .header("Content-Type", "text/log")
                        .header("User-Agent", "CaseOpening / " + pluginVersion + " - contact@plugin-vendor.example")
                        .POST(HttpRequest.BodyPublishers.ofString(
                                ("Plugin Version: " + pluginVersion)
                                + softwareDetails.getFormattedDetails()
                                + debugMessages.toString()
                                + "\n\nConfigs » " + (SettingsConfigValues.DEBUG_WITH_CONFIGS ? new ConfigDebug().uploadDebug().join() : "Not provided")
                        )).build();

            // The paste key is the second quoted value in the JSON response; the link is on the
            // upload host without "api." (api.pastes.dev/post gives pastes.dev/<key>)
            return new URI(SettingsConfigValues.DEBUG_PASTE_URL.replace("://api.", "://")).resolve("/" + httpClient.send(postRequest, HttpResponse.BodyHandlers.ofString()).body().split("\"")[3]).toString();
            } catch (URISyntaxException | IOException | InterruptedException e) {
                // Checked failures are wrapped in an unchecked exception so the lambda can throw
                // them. The handler below receives them wrapped again in a CompletionException.
                throw new RuntimeException("Failed to upload the debug: ", e);
            }
        }).exceptionally(ex -> {
            CaseOpeningPlugin.getInstance().getLogger().severe("Couldn't upload the debug: " + ex);

            // Unlike ConfigDebug, this future completes exceptionally after logging, so callers
            // must handle the failure themselves.
            throw new CompletionException(ex);
        });
    }

    /**
     * Static, so any code can log without holding the instance. Messages are dropped whenever
     * getDebug returns null, as are those from warn and error.
     */
    public static void info(String message) {
        Debug debug = CaseOpeningPlugin.getInstance().getDebug();

        if(debug != null) {
            debug.addDebugMessage("[INFO] " + message);
        }
    }

    public static void warn(String message) {
        Debug debug = CaseOpeningPlugin.getInstance().getDebug();

        if(debug != null) {
            debug.addDebugMessage("[WARN] " + message);
        }
    }

    public static void error(String message) {
        Debug debug = CaseOpeningPlugin.getInstance().getDebug();

        if(debug != null) {
            debug.addDebugMessage("[ERROR] " + message);
        }
    }
}
