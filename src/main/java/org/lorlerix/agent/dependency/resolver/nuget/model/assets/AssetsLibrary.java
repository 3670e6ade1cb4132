package org.lorlerix.agent.dependency.resolver.nuget.model.assets;

import java.util.List;

import com.google.gson.annotations.SerializedName;

/**
 * One package or project of the assets file: its folder under the package folders and its files.
 */
public class AssetsLibrary {

    /**
     * Tells a package from a project entry.
     */
    @SerializedName("type")
    private String type;

    @SerializedName("path")
    private String path;

    /**
     * Null when the JSON has no files member.
     */
    @SerializedName("files")
    private List<String> files;

    public String getType() {
        return type;
    }

    public String getPath() {
        return path;
    }

    public List<String> getFiles() {
        return files;
    }
}
