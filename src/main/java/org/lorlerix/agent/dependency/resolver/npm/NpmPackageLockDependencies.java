package org.lorlerix.agent.dependency.resolver.npm;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * One locked package of package-lock.json's "dependencies".
 */
public class NpmPackageLockDependencies {
    @SerializedName("version")
    private String version;

    /**
     * Keyed by package name; each value is the version range this package requires.
     */
    @SerializedName("requires")
    private Map<String, String> requires;

    /**
     * These are packages installed under this one, each with the same shape, so the tree can nest
     * to any depth.
     */
    @SerializedName("dependencies")
    private Map<String, NpmPackageLockDependencies> dependencies;

    public String getVersion() {
        return version;
    }

    public Map<String, String> getRequires() {
        return requires;
    }

    public Map<String, NpmPackageLockDependencies> getDependencies() {
        return dependencies;
    }
}
