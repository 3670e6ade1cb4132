/*
 * Builds the whole configuration at construction. Each defined key first gets its default and a
 * parser from string to its type. File and command-line strings then pass through setProperty,
 * which parses them and overwrites. A key without a parser is logged and dropped. setProperties
 * records only the keys that received a parsed value, apart from the defaults.
 */
package org.lorlerix.config;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Function;

import org.slf4j.Logger;
import org.lorlerix.config.utils.ConfigPropertyDefinitions;
import org.lorlerix.config.utils.PropertyDefinition;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * The configuration of a run: the defaults of ConfigPropertyDefinitions, then the properties file
 * of "-c" (unless "-noConfig" is given), then the "-KEY VALUE" pairs of the command line. Each value
 * is typed by the list its key is defined in.
 */
public class FSAConfigurationManager {

    private static final Logger logger = LoggerFactory.getLogger(FSAConfigurationManager.class);
    private static final String CONFIG_FILE_ARG = "c";
    private static final String SCAN_FOLDERS_ARG = "d";
    private static final String NO_CONFIG_ARG = "-noConfig";
    private static final String NO_CONFIG = "cmd.no.config";
    private static final String SCAN_TARGET = "cmd.d.scan.target";
    private static final String CONFIG_FILE_PATH = "configFilePath";

    private final Map<String, Object> propertiesMap = new HashMap<>();
    /**
     * Maps each key to its string parser; it also serves as the set of known keys.
     */
    private final Map<String, Function<String, Object>> parsers = new HashMap<>();
    /**
     * Holds only keys that parsed successfully from the file or the command line, never keys that
     * still hold their default.
     */
    private final Set<String> setProperties = new HashSet<>();

    public FSAConfigurationManager(String[] args) {
        ConfigPropertyDefinitions definitions = new ConfigPropertyDefinitions();
        definitions.getStringTypesList().forEach(definition -> define(definition, value -> value));
        definitions.getIntegerTypesList().forEach(definition -> define(definition, value -> Integer.valueOf(value.trim())));
        definitions.getBooleanTypesList().forEach(definition -> define(definition, value -> Boolean.valueOf(value.trim())));
        definitions.getListTypesList().forEach(definition ->
                define(definition, value -> new LinkedList<>(Arrays.asList(split(value, definition.getSeparator())))));
        definitions.getArrayTypesList().forEach(definition -> define(definition, value -> split(value, definition.getSeparator())));
        // SCAN_TARGET has a parser but no default, so it is absent from propertiesMap until "-d"
        // sets it; "a,b" becomes the list [a, b].
        parsers.put(SCAN_TARGET, value -> new LinkedList<>(Arrays.asList(split(value, ","))));

        Map<String, String> commandLine = new LinkedHashMap<>();
        // Only "-noConfig" stands alone; any other "-KEY" takes the next argument as its value,
        // even one that starts with "-". For example, ["-d", "src", "-noConfig", "x"] gives d=src
        // and cmd.no.config=true, and warns about "x". A final "-KEY" with no value is warned
        // about and ignored.
        for (int i = 0; i < args.length; i++) {
            if (NO_CONFIG_ARG.equals(args[i])) {
                commandLine.put(NO_CONFIG, "true");
            } else if (args[i].startsWith("-") && i + 1 < args.length) {
                commandLine.put(args[i].substring(1), args[++i]);
            } else {
                logger.warn("Ignoring argument {}", args[i]);
            }
        }
        // "-c" is removed here so it never reaches setProperty as an unknown key; with "-noConfig"
        // the file is not read at all.
        String configFile = commandLine.remove(CONFIG_FILE_ARG);
        if (configFile != null && !commandLine.containsKey(NO_CONFIG)) {
            // configFilePath goes through setProperty like any key, so it is kept only if some
            // definition declares it.
            setProperty(CONFIG_FILE_PATH, configFile);
            readConfigFile(configFile);
        }
        // Runs after the file, so a command-line value replaces the file's value for the same key;
        // cmd.no.config is applied here as well.
        commandLine.forEach(this::setProperty);
    }

    public String getPropertyAsString(String key) {
        Object value = propertiesMap.get(key);
        return value == null ? null : value.toString();
    }

    public Map<String, Object> getPropertiesMap() {
        return propertiesMap;
    }

    /**
     * @return true when the properties file or the command line gave the key a value
     */
    public boolean isPropertySet(String key) {
        return setProperties.contains(key);
    }

    /**
     * A later definition with the same key replaces both the default and the parser.
     */
    private void define(PropertyDefinition<?> definition, Function<String, Object> parser) {
        propertiesMap.put(definition.getKey(), definition.getDefaultValue());
        parsers.put(definition.getKey(), parser);
    }

    private void readConfigFile(String configFile) {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(configFile)) {
            properties.load(in);
        } catch (IOException e) {
            logger.error("Failed reading the configuration file {}: {}", configFile, e.getMessage());
            return;
        }
        // Values are trimmed. If the read fails, the file adds nothing and only defaults and
        // command-line values remain.
        properties.stringPropertyNames().forEach(key -> setProperty(key, properties.getProperty(key).trim()));
    }

    private void setProperty(String key, String value) {
        Function<String, Object> parser = parsers.get(key);
        if (parser == null) {
            logger.warn("Ignoring unknown property {}", key);
            return;
        }
        try {
            // An integer such as "abc" throws NumberFormatException: the previous value stays and
            // the key is not marked as set. Boolean.valueOf never throws; anything other than
            // "true" in any case gives false.
            propertiesMap.put(key, parser.apply(value));
            setProperties.add(key);
        } catch (NumberFormatException e) {
            logger.warn("Ignoring property {}: {} is not a number", key, value);
        }
        // "d" also fills SCAN_TARGET with the same raw string split on commas, even if parsing "d"
        // failed. This happens only when "d" has a parser, because an unknown key returns above;
        // the recursion stops because SCAN_TARGET is not "d".
        if (SCAN_FOLDERS_ARG.equals(key)) {
            setProperty(SCAN_TARGET, value);
        }
    }

    private static String[] split(String value, String separator) {
        // The separator is a regex for String.split, and trailing empty items are dropped: " a;b;
        // " with ";" gives [a, b]. A null separator gives the untrimmed value as one element.
        return separator == null ? new String[]{value} : value.trim().split(separator);
    }
}
