package org.lorlerix.agent.dependency.resolver.nuget.model.pkgconfig;

import java.util.Map;

import com.google.gson.annotations.SerializedName;

/**
 * packages.lock.json: the locked packages of each target framework.
 */
public class PackagesLockJson {

    /**
     * Keyed by framework, such as ".NETFramework,Version=v4.7.2", then by package name.
     */
    @SerializedName("dependencies")
    private Map<String, Map<String, PackagesLockJsonDependency>> dependencies;

    /**
     * Null when the JSON has no dependencies member.
     */
    public Map<String, Map<String, PackagesLockJsonDependency>> getDependencies() {
        return dependencies;
    }
}
