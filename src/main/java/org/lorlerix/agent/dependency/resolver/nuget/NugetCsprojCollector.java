/*
 * Turns a parsed csproj into NuGet dependencies, one for each PackageReference, in the document
 * order of the ItemGroups. Each is built by NugetUtils with the csproj path as its dependency
 * file.
 */
package org.lorlerix.agent.dependency.resolver.nuget;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.dependency.resolver.nuget.model.csproj.Csproj;
import org.lorlerix.agent.dependency.resolver.nuget.model.csproj.ItemGroup;
import org.lorlerix.agent.dependency.resolver.nuget.model.csproj.PackageReference;

/**
 * The packages that a csproj file references, by name and version.
 */
public class NugetCsprojCollector {

    // the references name no files, so impact analysis adds nothing here
    public NugetCsprojCollector(boolean enableImpactAnalysis) {
    }

    public List<DependencyInfo> collectDependencies(Csproj csproj, String bomFile) {
        List<DependencyInfo> dependencies = new LinkedList<>();
        // A csproj that failed to parse arrives as null and yields an empty list.
        if (csproj != null) {
            for (ItemGroup group : csproj.getItemGroups()) {
                for (PackageReference reference : group.getPackagesReference()) {
                    // A reference lacking either a name or a version is skipped, such as an
                    // Update-only element whose Include is null; ProjectReference entries are
                    // never read.
                    if (StringUtils.isNotBlank(reference.getInclude()) && StringUtils.isNotBlank(reference.getVersion())) {
                        dependencies.add(NugetUtils.buildNugetDependencyInfo(reference.getInclude(), reference.getVersion(), bomFile));
                    }
                }
            }
        }
        return dependencies;
    }
}
