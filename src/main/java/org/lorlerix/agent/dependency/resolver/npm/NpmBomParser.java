/*
 * Reads a package.json with Gson into a private mirror class and turns it into a BomFile holding
 * the name, the version, the recorded sha1, an archive file name and both dependency maps. Any
 * failure to open or parse the file is logged at debug level and yields null, so callers must
 * handle a null result.
 */
package org.lorlerix.agent.dependency.resolver.npm;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import org.slf4j.Logger;
import org.lorlerix.agent.dependency.resolver.BomFile;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * Reads a package.json file.
 */
public class NpmBomParser {

    private static final Logger logger = LoggerFactory.getLogger(NpmBomParser.class);

    /**
     * @return the parsed file, or null when it cannot be read or parsed
     */
    public BomFile parseBomFile(String bomPath) {
        try (Reader reader = Files.newBufferedReader(Paths.get(bomPath), StandardCharsets.UTF_8)) {
            // Gson returns null when the file holds no JSON at all, and the next check turns that
            // into a null result.
            PackageJson packageJson = new Gson().fromJson(reader, PackageJson.class);
            if (packageJson == null) {
                return null;
            }
            // The archive name takes the name-version.tgz form: name "foo" and version "1.3.0"
            // give "foo-1.3.0.tgz".
            return new BomFile(packageJson.name, packageJson.version, packageJson.shasum,
                    packageJson.name + "-" + packageJson.version + ".tgz", packageJson.dependencies, packageJson.devDependencies);
        } catch (Exception e) {
            // Catching Exception also covers Gson's syntax errors, so a malformed file never
            // throws past this method.
            logger.debug("Failed parsing {}: {}", bomPath, e.getMessage());
            return null;
        }
    }

    /**
     * Mirror of the package.json keys that are read. Gson fills these private fields by
     * reflection, and a key absent from the file leaves its field null.
     */
    private static class PackageJson {
        @SerializedName("name")
        private String name;

        @SerializedName("version")
        private String version;

        // the sha1 that npm recorded when it installed the package
        @SerializedName("_shasum")
        private String shasum;

        @SerializedName("dependencies")
        private Map<String, String> dependencies;

        @SerializedName("devDependencies")
        private Map<String, String> devDependencies;
    }
}
