/*
 * Gson mirror of one package entry under a framework in project.assets.json. The four file maps
 * are keyed by each file's path within the package and keep their values as raw JSON objects.
 */
package org.lorlerix.agent.dependency.resolver.nuget.model.assets;

import java.util.Map;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

/**
 * One package of a target framework: its sub-dependencies and its files, keyed by their paths.
 */
public class AssetsTarget {

    /**
     * The entry's type string, read as it stands in the file.
     */
    @SerializedName("type")
    private String type;

    /**
     * Sub-dependency name to version range.
     */
    @SerializedName("dependencies")
    private Map<String, String> dependencies;

    /**
     * A key absent from the file leaves this map, and each of the others, null, so callers must
     * check before iterating.
     */
    @SerializedName("compile")
    private Map<String, JsonObject> compile;

    @SerializedName("runtime")
    private Map<String, JsonObject> runtime;

    @SerializedName("resource")
    private Map<String, JsonObject> resource;

    @SerializedName("runtimeTargets")
    private Map<String, JsonObject> runtimeTargets;

    public String getType() {
        return type;
    }

    public Map<String, String> getDependencies() {
        return dependencies;
    }

    public Map<String, JsonObject> getCompile() {
        return compile;
    }

    public Map<String, JsonObject> getRuntime() {
        return runtime;
    }

    public Map<String, JsonObject> getResource() {
        return resource;
    }

    public Map<String, JsonObject> getRuntimeTargets() {
        return runtimeTargets;
    }
}
