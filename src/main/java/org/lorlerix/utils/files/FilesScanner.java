/*
 * Walks the tree under a folder, keeping regular files, or directories too when asked. Each path
 * relative to the folder is tested against include and exclude matchers built from glob or
 * "regex:" patterns. The paths that pass come back sorted. Case-insensitive mode lowercases both
 * the glob patterns and the path, and compiles regexes with CASE_INSENSITIVE. A folder that is
 * missing or cannot be walked gives an empty result instead of an exception.
 */
package org.lorlerix.utils.files;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * Lists the files under a folder that match include patterns and no exclude pattern. A pattern is
 * a glob such as "**&#47;*.nupkg", whose leading "**&#47;" also matches the folder itself, or a
 * "regex:" pattern; both are matched against the path relative to the folder.
 */
public class FilesScanner {

    private static final Logger logger = LoggerFactory.getLogger(FilesScanner.class);
    private static final String REGEX_PREFIX = "regex:";

    public String[] getDirectoryContent(String scanFolder, String[] includes, String[] excludes, boolean followSymlinks,
                                        boolean globCaseSensitive, boolean scanDirectories) {
        Path root = Paths.get(scanFolder);
        // Paths come back relative to scanFolder: "/src" and "/src/lib/a.nupkg" give
        // "lib/a.nupkg".
        return scan(root, includes, excludes, followSymlinks, globCaseSensitive, scanDirectories).stream()
                .map(path -> root.relativize(path).toString()).toArray(String[]::new);
    }

    public String[] getDirectoryContentWithAbsolutePath(String scanFolder, String[] includes, String[] excludes,
                                                        boolean followSymlinks, boolean globCaseSensitive) {
        // Directories are never returned here, and the paths are absolute.
        return scan(Paths.get(scanFolder), includes, excludes, followSymlinks, globCaseSensitive, false).stream()
                .map(path -> path.toAbsolutePath().toString()).toArray(String[]::new);
    }

    private List<Path> scan(Path root, String[] includes, String[] excludes, boolean followSymlinks,
                            boolean globCaseSensitive, boolean scanDirectories) {
        // A missing folder or a plain file yields an empty list without walking.
        if (!Files.isDirectory(root)) {
            return Collections.emptyList();
        }
        List<PathMatcher> includeMatchers = toMatchers(includes, globCaseSensitive);
        List<PathMatcher> excludeMatchers = toMatchers(excludes, globCaseSensitive);
        Set<FileVisitOption> options = followSymlinks ? EnumSet.of(FileVisitOption.FOLLOW_LINKS) : EnumSet.noneOf(FileVisitOption.class);
        // Depth is unlimited. Errors that occur while the lazy stream walks, such as a link loop
        // when links are followed, arrive as UncheckedIOException; that is why RuntimeException is
        // caught as well.
        try (Stream<Path> paths = Files.walk(root, Integer.MAX_VALUE, options.toArray(new FileVisitOption[0]))) {
            // The root itself is always skipped, even when directories are scanned; the survivors
            // are then sorted in Path order.
            return paths.filter(path -> !path.equals(root) && (scanDirectories || Files.isRegularFile(path)))
                    .filter(path -> {
                        String relative = root.relativize(path).toString();
                        // Lowercasing the path here pairs with lowercasing the glob in toMatchers.
                        if (!globCaseSensitive) {
                            relative = relative.toLowerCase();
                        }
                        // A null or empty include list matches nothing, so nothing is returned; a
                        // null or empty exclude list excludes nothing.
                        return matches(includeMatchers, relative) && !matches(excludeMatchers, relative);
                    })
                    .sorted().collect(Collectors.toList());
        } catch (IOException | RuntimeException e) {
            logger.warn("Failed scanning {}: {}", root, e.getMessage());
            return Collections.emptyList();
        }
    }

    private List<PathMatcher> toMatchers(String[] patterns, boolean caseSensitive) {
        List<PathMatcher> matchers = new ArrayList<>();
        if (patterns != null) {
            for (String pattern : patterns) {
                if (pattern.startsWith(REGEX_PREFIX)) {
                    // The regex must match the whole string, not just a part of it:
                    // "regex:.*\.dll" accepts "lib/a.dll", and matches also tries "/lib/a.dll".
                    Pattern regex = Pattern.compile(pattern.substring(REGEX_PREFIX.length()), caseSensitive ? 0 : Pattern.CASE_INSENSITIVE);
                    matchers.add(path -> regex.matcher(path.toString()).matches());
                } else {
                    // The "glob:" prefix selects the default file system's glob syntax; the
                    // pattern is lowercased to meet the lowered path.
                    matchers.add(FileSystems.getDefault().getPathMatcher("glob:" + (caseSensitive ? pattern : pattern.toLowerCase())));
                }
            }
        }
        return matchers;
    }

    private boolean matches(List<PathMatcher> matchers, String relativePath) {
        // "/" first lets a leading "**/" match a file right in the scanned folder
        return matchers.stream().anyMatch(matcher -> matcher.matches(Paths.get(relativePath))
                || matcher.matches(Paths.get("/" + relativePath)));
    }
}
