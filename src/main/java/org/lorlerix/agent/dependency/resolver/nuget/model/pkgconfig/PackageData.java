/*
 * One package element of packages.config with its id, version and targetFramework attributes.
 * NugetParser passes DOM attribute values, so a missing attribute arrives as an empty string
 * rather than null.
 */
package org.lorlerix.agent.dependency.resolver.nuget.model.pkgconfig;

public class PackageData {

    private final String id;
    private final String version;
    private final String targetFramework;

    public PackageData(String id, String version, String targetFramework) {
        this.id = id;
        this.version = version;
        this.targetFramework = targetFramework;
    }

    public String getId() {
        return id;
    }

    public String getVersion() {
        return version;
    }

    public String getTargetFramework() {
        return targetFramework;
    }
}
