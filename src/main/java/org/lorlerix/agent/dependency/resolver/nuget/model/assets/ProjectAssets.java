package org.lorlerix.agent.dependency.resolver.nuget.model.assets;

import java.util.Map;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

/**
 * obj/project.assets.json: the packages that a restore chose for each target framework.
 */
public class ProjectAssets {

    /**
     * Keyed by framework, then by "name/version".
     */
    @SerializedName("targets")
    private Map<String, Map<String, AssetsTarget>> targets;

    /**
     * Keyed by "name/version".
     */
    @SerializedName("libraries")
    private Map<String, AssetsLibrary> libraries;

    /**
     * Kept as raw JSON. Nothing in this class looks inside it.
     */
    @SerializedName("project")
    private JsonObject project;

    /**
     * Keyed by the folders that hold the packages.
     */
    @SerializedName("packageFolders")
    private Map<String, JsonObject> packageFolders;

    /**
     * Each getter returns null when the JSON lacks that member, because Gson leaves absent fields
     * unset.
     */
    public Map<String, Map<String, AssetsTarget>> getTargets() {
        return targets;
    }

    public Map<String, AssetsLibrary> getLibraries() {
        return libraries;
    }

    public JsonObject getProject() {
        return project;
    }

    public Map<String, JsonObject> getPackageFolders() {
        return packageFolders;
    }
}
