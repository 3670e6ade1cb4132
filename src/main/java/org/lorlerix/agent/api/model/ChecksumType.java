/*
 * Names the kinds of extra checksum a DependencyInfo can hold.
 */
package org.lorlerix.agent.api.model;

public enum ChecksumType {
    ADDITIONAL_SHA1
}
