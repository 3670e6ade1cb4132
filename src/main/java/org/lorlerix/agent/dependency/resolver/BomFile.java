/*
 * Holds a parsed manifest's fields, each set once in the constructor. isValid requires both the
 * name and the version to be non-blank, so a name of "  " makes the file invalid.
 */
package org.lorlerix.agent.dependency.resolver;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * A package manifest: the package's name and version and the packages it names.
 */
public class BomFile {

    private final String name;
    private final String version;
    private final String sha1;
    private final String fileName;
    private final Map<String, String> dependencies;
    private final Map<String, String> devDependencies;

    public BomFile(String name, String version, String sha1, String fileName, Map<String, String> dependencies,
                   Map<String, String> devDependencies) {
        this.name = name;
        this.version = version;
        this.sha1 = sha1;
        this.fileName = fileName;
        // The dependencies are copied and null becomes an empty map, so getDependencies never
        // returns null and later changes to the caller's map do not show here. devDependencies is
        // stored as given and may be null.
        this.dependencies = dependencies == null ? new HashMap<>() : new HashMap<>(dependencies);
        this.devDependencies = devDependencies;
    }

    public boolean isValid() {
        return StringUtils.isNotBlank(name) && StringUtils.isNotBlank(version);
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getSha1() {
        return sha1;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * @return the names and version ranges of the packages this one needs, never null
     */
    public Map<String, String> getDependencies() {
        return dependencies;
    }

    public Map<String, String> getDevDependencies() {
        return devDependencies;
    }
}
