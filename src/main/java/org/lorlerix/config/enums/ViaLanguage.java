package org.lorlerix.config.enums;

/**
 * The languages that impact analysis covers.
 */
public enum ViaLanguage {
    /**
     * The only constant, so any switch over the languages has a single case.
     */
    DOTNET
}
