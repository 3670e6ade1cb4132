/*
 * Collects the references of one csproj ItemGroup as NugetParser fills them. Both lists start
 * empty, can be changed through the getters and hold elements in document order; ProjectReference
 * entries reuse the PackageReference type.
 */
package org.lorlerix.agent.dependency.resolver.nuget.model.csproj;

import java.util.LinkedList;
import java.util.List;

/**
 * The PackageReference and ProjectReference elements of one ItemGroup.
 */
public class ItemGroup {

    private final List<PackageReference> packagesReference = new LinkedList<>();
    private final List<PackageReference> projectReference = new LinkedList<>();

    public List<PackageReference> getPackagesReference() {
        return packagesReference;
    }

    public List<PackageReference> getProjectReference() {
        return projectReference;
    }
}
