/*
 * Formats gem and case counts for messages using settings read by init, and provides two text
 * helpers. init builds one DecimalFormat per count type with a configured grouping character, and
 * stores the enable flags and the singular and plural names in static fields. The getters read
 * those fields, so init must run before them and can run again to reload. containsLegacyCodes
 * detects '&' colour codes, and stackTraceToString captures a throwable's printed trace.
 */
package net.pelvenex.caseopening.utils.messages;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.YamlConfiguration;

public class TextFormatUtil {
    /** A legacy '&' code: a colour or format such as "&a", or the start of a hex colour ("&#", "&x"). */
    private static final Pattern LEGACY_CODE = Pattern.compile("&[0-9a-fk-orx#]", Pattern.CASE_INSENSITIVE);

    private static DecimalFormat DF_GEMS;

    private static DecimalFormat DF_CASES;
    private static boolean GEMS_FORMAT_NUMBERS_ENABLED;
    private static String GEMS_NAME_SINGULAR;
    private static String GEMS_NAME_PLURAL;
    private static boolean CASES_FORMAT_NUMBERS_ENABLED;
    private static String CASES_UNIT_SINGULAR;
    private static String CASES_UNIT_PLURAL;

    public static void init(YamlConfiguration settingsConfig) {
        DecimalFormatSymbols DFS_GEMS = new DecimalFormatSymbols();
        // Only the first character of the setting is used as the grouping separator, and an empty
        // string makes charAt throw.
        DFS_GEMS.setGroupingSeparator(settingsConfig.getString("gems.format-numbers.splitting-char", ",").charAt(0));
        // The "#,###" pattern groups digits in threes: with '.' as the separator, 1234567 formats
        // as 1.234.567.
        DF_GEMS = new DecimalFormat("#,###", DFS_GEMS);

        DecimalFormatSymbols DFS_CASES = new DecimalFormatSymbols();
        DFS_CASES.setGroupingSeparator(settingsConfig.getString("cases.format-numbers.splitting-char", ",").charAt(0));
        DF_CASES = new DecimalFormat("#,###", DFS_CASES);

        GEMS_FORMAT_NUMBERS_ENABLED = settingsConfig.getBoolean("gems.format-numbers.enabled", true);
        GEMS_NAME_SINGULAR = settingsConfig.getString("gems.name.singular", "gem");
        GEMS_NAME_PLURAL = settingsConfig.getString("gems.name.plural", "gems");

        CASES_FORMAT_NUMBERS_ENABLED = settingsConfig.getBoolean("cases.format-numbers.enabled", true);
        CASES_UNIT_SINGULAR = settingsConfig.getString("cases.unit.singular", "case");
        CASES_UNIT_PLURAL = settingsConfig.getString("cases.unit.plural", "cases");
    }

    public static String getFormattedGems(int gems) {
        // With formatting off, the plain digits are returned, so 1234567 stays 1234567.
        return GEMS_FORMAT_NUMBERS_ENABLED ? DF_GEMS.format(gems) : String.valueOf(gems);
    }

    public static String getGemsUnit(int gems) {
        // Only exactly 1 takes the singular name; 0, 2 and negative counts take the plural.
        return gems == 1 ? GEMS_NAME_SINGULAR : GEMS_NAME_PLURAL;
    }

    public static String getFormattedCases(int cases) {
        return CASES_FORMAT_NUMBERS_ENABLED ? DF_CASES.format(cases) : String.valueOf(cases);
    }

    public static String getCasesUnit(int cases) {
        // Uses the same rule as gems: 1 gives the singular unit, and any other count gives the
        // plural.
        return cases == 1 ? CASES_UNIT_SINGULAR : CASES_UNIT_PLURAL;
    }

    /**
     * Whether the text holds a legacy '&' code. A lone '&', as in "<green>A & B", is plain text.
     */
    public static boolean containsLegacyCodes(String text) {
        // find searches anywhere in the text and ignores case, so "Hi &A" matches while "&z" does
        // not.
        return LEGACY_CODE.matcher(text).find();
    }

    /**
     * Turns a throwable into a string like you saw it in the console
     */
    public static String stackTraceToString(Throwable throwable) {
        StringWriter sw = new StringWriter();
        // The trace, including any causes, is written into the in-memory writer instead of the
        // console.
        throwable.printStackTrace(new PrintWriter(sw));

        return sw.toString();
    }
}
