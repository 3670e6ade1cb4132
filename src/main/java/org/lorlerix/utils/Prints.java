package org.lorlerix.utils;

import org.apache.commons.lang.StringUtils;

public class Prints {

    public static class PrintUtils {

        /**
         * A banner line of the given width: sideWidth fill characters, the title, then fill to the end.
         */
        public static String getStatisticFirstLastSection(String title, int width, int sideWidth, String fill) {
            String start = StringUtils.repeat(fill, sideWidth) + " " + title + " ";
            // For title "Scan", width 20, sideWidth 3 and fill "=", the start is "=== Scan " (9
            // characters) and 11 "=" follow. A start at or past the width gets no fill.
            return start + StringUtils.repeat(fill, width - start.length());
        }
    }
}
