/*
 * Finds which files in a collection have a given SHA-1. Every file is hashed in parallel into a
 * concurrent map. The original collection is then filtered in its own order against the target,
 * compared case-insensitively.
 */
package unnamed;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.lorlerix.agent.hash.HashCalculator;

public final class Sha1Index {

    public final List<String> findBySha1(Collection<String> files, String sha1) {
        final ConcurrentHashMap<String, String> filesWithSha1 = new ConcurrentHashMap<>();
        // Hashes are computed even when sha1 is blank. A duplicate path is hashed again, but only
        // the first result is stored.
        files.parallelStream().forEach(file -> filesWithSha1.putIfAbsent(file, computeFileSha1(file)));
        List<String> sha1Files = new LinkedList<>();
        // A blank target returns an empty list.
        if (StringUtils.isNotBlank(sha1)) {
            sha1Files = files.stream().filter(file -> sha1.equalsIgnoreCase(filesWithSha1.get(file)))
                    .collect(Collectors.toList());
        }

        return sha1Files;
    }

    private static String computeFileSha1(final String path) {
        // On a read failure the empty string is returned, which never equals a non-blank target,
        // so unreadable files are left out.
        String sha1 = "";
        try {
            final HashCalculator calculator = new HashCalculator();
            sha1 = calculator.calculateSHA1(Paths.get(path).toFile());
        } catch (final IOException ie) {
            ie.printStackTrace();
        }

        return sha1;
    }
}
