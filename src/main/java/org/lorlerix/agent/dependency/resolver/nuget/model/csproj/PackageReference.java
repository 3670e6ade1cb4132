/*
 * Immutable Include, Update and Version values of one csproj reference element; NugetParser stores
 * null for any of them that is absent or blank.
 */
package org.lorlerix.agent.dependency.resolver.nuget.model.csproj;

public class PackageReference {

    private final String include;
    private final String update;
    private final String version;

    public PackageReference(String include, String update, String version) {
        this.include = include;
        this.update = update;
        this.version = version;
    }

    public String getInclude() {
        return include;
    }

    public String getUpdate() {
        return update;
    }

    public String getVersion() {
        return version;
    }
}
