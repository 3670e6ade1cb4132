/*
 * One locked package; Gson fills version from the JSON "resolved" key, so the field name differs
 * from the key.
 */
package org.lorlerix.agent.dependency.resolver.nuget.model.pkgconfig;

import com.google.gson.annotations.SerializedName;

public class PackagesLockJsonDependency {

    @SerializedName("resolved")
    private String version;

    public String getVersion() {
        return version;
    }
}
