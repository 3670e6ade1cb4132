/*
 * Lists the update kinds; OVERRIDE is the only constant.
 */
package org.lorlerix.agent.api.dispatch;

public enum UpdateType {
    OVERRIDE
}
