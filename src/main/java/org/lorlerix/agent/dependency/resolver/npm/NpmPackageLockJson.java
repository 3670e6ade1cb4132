/*
 * Gson-bound model of an npm package-lock.json: each annotated field names the JSON key it is read
 * from, and dependencies maps each package name to its lock entry. The getters and setters only
 * store and return values.
 */
package org.lorlerix.agent.dependency.resolver.npm;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class NpmPackageLockJson {
    @SerializedName("name")
    private String name;

    @SerializedName("version")
    private String version;

    @SerializedName("lockfileVersion")
    private Integer lockfileVersion;

    @SerializedName("requires")
    private Boolean requires;

    @SerializedName("dependencies")
    private Map<String, NpmPackageLockDependencies> dependencies;

    /**
     * Has no SerializedName, so Gson fills it only from a key spelled rootPath; otherwise it stays
     * null until setRootPath is called.
     */
    private String rootPath;


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Integer getLockfileVersion() {
        return lockfileVersion;
    }

    public void setLockfileVersion(Integer lockfileVersion) {
        this.lockfileVersion = lockfileVersion;
    }

    public Boolean getRequires() {
        return requires;
    }

    public void setRequires(Boolean requires) {
        this.requires = requires;
    }

    public Map<String, NpmPackageLockDependencies> getDependencies() {
        return dependencies;
    }

    public void setDependencies(Map<String, NpmPackageLockDependencies> dependencies) {
        this.dependencies = dependencies;
    }

    public String getRootPath() {
        return rootPath;
    }

    public void setRootPath(String rootPath) {
        this.rootPath = rootPath;
    }
}
