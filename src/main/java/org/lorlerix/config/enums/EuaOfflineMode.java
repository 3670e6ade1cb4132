/*
 * Two offline modes, VUL and UPL, with no further behavior.
 */
package org.lorlerix.config.enums;

public enum EuaOfflineMode {
    VUL,
    UPL
}
