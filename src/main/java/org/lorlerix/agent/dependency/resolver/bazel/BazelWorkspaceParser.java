/*
 * Reads WORKSPACE files in two steps. parseWorkspaceFilesIntoBlocks splits each file's text into
 * TOKEN matches and groups the top-level calls of the form name(...) into RuleBlocks, and
 * resolveBlocks turns the rule names it knows into DependencyInfo objects. The file is not
 * executed: only calls written out literally are seen, and an argument is kept only when its value
 * is one string or a bracketed list of strings. Both maps are keyed by the bom path as given, and
 * a file that cannot be read is logged and left out of both.
 */
package org.lorlerix.agent.dependency.resolver.bazel;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.utils.DependencyInfoUtils;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * Reads the external dependencies that WORKSPACE files declare.
 */
public class BazelWorkspaceParser {

    private static final Logger logger = LoggerFactory.getLogger(BazelWorkspaceParser.class);

    // comments, strings, names, brackets and single other characters
    private static final Pattern TOKEN = Pattern.compile("#[^\\n]*|\"\"\"[\\s\\S]*?\"\"\"|'''[\\s\\S]*?'''"
            + "|\"(?:\\\\.|[^\"\\\\])*+\"|'(?:\\\\.|[^'\\\\])*+'|[A-Za-z_][\\w.]*|\\S");
    private static final Pattern NAME = Pattern.compile("[A-Za-z_][\\w.]*");
    /**
     * Needs at least two dot-separated number groups: lib-1.2.3.tar.gz yields 1.2.3, while
     * v2.tar.gz yields nothing.
     */
    private static final Pattern VERSION = Pattern.compile("\\d+(?:\\.\\d+)+");

    public BazelWorkspaceParser(Map<String, Object> params) {
    }

    /**
     * @return each WORKSPACE file's top-level rule calls, keyed by the file's path
     */
    public Map<String, List<RuleBlock>> parseWorkspaceFilesIntoBlocks(Set<String> bomFiles) {
        Map<String, List<RuleBlock>> workspaceBlocks = new HashMap<>();
        for (String bomFile : bomFiles) {
            try {
                // The whole file is decoded as UTF-8; malformed bytes are replaced instead of
                // raising an error, so only read failures reach the catch.
                String text = new String(Files.readAllBytes(Paths.get(bomFile)), StandardCharsets.UTF_8);
                workspaceBlocks.put(bomFile, parseBlocks(tokenize(text)));
            } catch (IOException e) {
                logger.warn("Failed reading {}: {}", bomFile, e.getMessage());
            }
        }
        return workspaceBlocks;
    }

    /**
     * @return each WORKSPACE file's dependencies, keyed by the file's path
     */
    public Map<String, List<DependencyInfo>> resolveBlocks(Map<String, List<RuleBlock>> workspaceBlocks) {
        Map<String, List<DependencyInfo>> workspaceDependencies = new HashMap<>();
        workspaceBlocks.forEach((workspaceFile, blocks) -> {
            List<DependencyInfo> dependencies = new LinkedList<>();
            for (RuleBlock block : blocks) {
                // Names are compared whole, so a dotted call such as native.maven_jar falls to the
                // default case and is ignored.
                switch (block.getRuleName()) {
                    case "maven_jar":
                        addMavenDependency(dependencies, block.getAttribute("artifact"), block.getAttribute("sha1"));
                        break;
                    case "maven_install":
                        // Each entry of the artifacts list goes through the same coordinate rules
                        // as maven_jar, without a sha1.
                        List<String> artifacts = block.getAttributeValues("artifacts");
                        if (artifacts != null) {
                            artifacts.forEach(artifact -> addMavenDependency(dependencies, artifact, null));
                        }
                        break;
                    case "http_archive":
                    case "http_jar":
                    case "http_file":
                        // An HTTP rule always adds a dependency, even when it has no name or url.
                        dependencies.add(toHttpDependency(block));
                        break;
                    case "git_repository":
                    case "new_git_repository":
                        // A git rule gives a dependency with no group, the name as artifact, the
                        // tag as version and the commit set.
                        DependencyInfo dependency = new DependencyInfo(null, block.getAttribute("name"), block.getAttribute("tag"));
                        dependency.setCommit(block.getAttribute("commit"));
                        dependencies.add(dependency);
                        break;
                    default:
                        break;
                }
            }
            // Every dependency records the WORKSPACE file it came from.
            dependencies.forEach(dependency -> {
                dependency.setDependencyFile(workspaceFile);
                logger.debug("{}: {}:{}:{} commit {}", workspaceFile, dependency.getGroupId(), dependency.getArtifactId(),
                        dependency.getVersion(), dependency.getCommit());
            });
            workspaceDependencies.put(workspaceFile, dependencies);
        });
        return workspaceDependencies;
    }

    private void addMavenDependency(List<DependencyInfo> dependencies, String artifact, String sha1) {
        String[] coordinates = artifact == null ? new String[0] : artifact.split(":");
        // A null artifact or one with fewer than three parts is skipped and only logged at debug
        // level.
        if (coordinates.length < 3) {
            logger.debug("Skipping maven artifact {}", artifact);
            return;
        }
        // group:artifact[:packaging[:classifier]]:version
        DependencyInfo dependency = new DependencyInfo(coordinates[0], coordinates[1], coordinates[coordinates.length - 1]);
        dependency.setSha1(sha1);
        DependencyInfoUtils.calcAndSetAdditionalSha1ForJava(dependency);
        dependencies.add(dependency);
    }

    private DependencyInfo toHttpDependency(RuleBlock block) {
        DependencyInfo dependency = new DependencyInfo(null, block.getAttribute("name"), null);
        // url is preferred and urls is the fallback. The file name is the text after the last
        // slash, or the whole value when there is no slash; for …/zlib-1.2.13.tar.gz the version
        // becomes 1.2.13.
        String url = block.getAttribute("url") != null ? block.getAttribute("url") : block.getAttribute("urls");
        if (url != null) {
            String fileName = url.substring(url.lastIndexOf('/') + 1);
            dependency.setFilename(fileName);
            Matcher version = VERSION.matcher(fileName);
            if (version.find()) {
                dependency.setVersion(version.group());
            }
        }
        return dependency;
    }

    /**
     * Comment tokens are dropped; strings keep their quotes, and every single punctuation
     * character is its own token.
     */
    private List<String> tokenize(String text) {
        List<String> tokens = new ArrayList<>();
        Matcher matcher = TOKEN.matcher(text);
        while (matcher.find()) {
            if (!matcher.group().startsWith("#")) {
                tokens.add(matcher.group());
            }
        }
        return tokens;
    }

    /**
     * A name followed by "(" starts a block, and the index jumps past the matching close, so calls
     * nested inside arguments never become blocks of their own. load calls are skipped over
     * without being kept. A call that never closes takes all the remaining tokens.
     */
    private List<RuleBlock> parseBlocks(List<String> tokens) {
        List<RuleBlock> blocks = new LinkedList<>();
        int i = 0;
        while (i < tokens.size()) {
            if (i + 1 < tokens.size() && NAME.matcher(tokens.get(i)).matches() && "(".equals(tokens.get(i + 1))) {
                int end = closingIndex(tokens, i + 1);
                if (!"load".equals(tokens.get(i))) {
                    blocks.add(new RuleBlock(tokens.get(i), parseAttributes(tokens.subList(i + 2, end))));
                }
                i = end + 1;
            } else {
                i++;
            }
        }
        return blocks;
    }

    /**
     * Counts the three bracket kinds together. Brackets inside strings are part of string tokens
     * and never counted. Returns tokens.size() when the depth never returns to zero.
     */
    private int closingIndex(List<String> tokens, int open) {
        int depth = 0;
        for (int i = open; i < tokens.size(); i++) {
            String token = tokens.get(i);
            if ("([{".contains(token)) {
                depth++;
            } else if (")]}".contains(token) && --depth == 0) {
                return i;
            }
        }
        return tokens.size();
    }

    /**
     * Reads the "key = value" arguments whose value is a string or a list of strings.
     */
    private Map<String, List<String>> parseAttributes(List<String> arguments) {
        Map<String, List<String>> attributes = new HashMap<>();
        int start = 0;
        while (start < arguments.size()) {
            int end = start;
            int depth = 0;
            while (end < arguments.size() && (depth > 0 || !",".equals(arguments.get(end)))) {
                String token = arguments.get(end);
                depth += "([{".contains(token) ? 1 : ")]}".contains(token) ? -1 : 0;
                end++;
            }
            List<String> argument = arguments.subList(start, end);
            if (argument.size() > 2 && NAME.matcher(argument.get(0)).matches() && "=".equals(argument.get(1))) {
                List<String> values = toStrings(argument.subList(2, argument.size()));
                if (values != null) {
                    attributes.put(argument.get(0), values);
                }
            }
            start = end + 1;
        }
        return attributes;
    }

    /**
     * Returns null, which drops the attribute, for anything other than one string or a flat
     * bracketed list of strings: "a" + "b", a variable or a nested list all give null. ["a", "b"]
     * gives [a, b], and [] gives an empty list.
     */
    private List<String> toStrings(List<String> value) {
        List<String> strings = new ArrayList<>();
        boolean isList = value.size() > 1 && "[".equals(value.get(0)) && "]".equals(value.get(value.size() - 1));
        for (String token : isList ? value.subList(1, value.size() - 1) : value) {
            if (isString(token)) {
                strings.add(unquote(token));
            } else if (!isList || !",".equals(token)) {
                return null;
            }
        }
        return isList || strings.size() == 1 ? strings : null;
    }

    private boolean isString(String token) {
        return token.startsWith("\"") || token.startsWith("'");
    }

    private String unquote(String token) {
        // Strips three quote characters for triple-quoted strings and one otherwise, then drops
        // each backslash and keeps the character after it, so 'a\'b' becomes a'b and \n becomes n.
        int quotes = token.startsWith("\"\"\"") || token.startsWith("'''") ? 3 : 1;
        return token.substring(quotes, token.length() - quotes).replaceAll("\\\\(.)", "$1");
    }
}
