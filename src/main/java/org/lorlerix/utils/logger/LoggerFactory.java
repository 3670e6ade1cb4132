/*
 * Hands out SLF4J loggers by delegating straight to org.slf4j.LoggerFactory.
 */
package org.lorlerix.utils.logger;

import org.slf4j.Logger;

public class LoggerFactory {

    public static Logger getLogger(Class<?> clazz) {
        return org.slf4j.LoggerFactory.getLogger(clazz);
    }
}
