/*
 * The fixed definition of one configuration key: its name, its default, and the separator that
 * splits its string value when the key holds a list or array.
 */
package org.lorlerix.config.utils;

public class PropertyDefinition<T> {

    private final String key;
    private final T defaultValue;
    private final String separator;

    /**
     * Without a separator, a list or array value stays as one element.
     */
    public PropertyDefinition(String key, T defaultValue) {
        this(key, defaultValue, null);
    }

    public PropertyDefinition(String key, T defaultValue, String separator) {
        this.key = key;
        this.defaultValue = defaultValue;
        this.separator = separator;
    }

    public String getKey() {
        return key;
    }

    public T getDefaultValue() {
        return defaultValue;
    }

    public String getSeparator() {
        return separator;
    }
}
