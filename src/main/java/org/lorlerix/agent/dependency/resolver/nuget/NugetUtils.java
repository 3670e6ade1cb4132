package org.lorlerix.agent.dependency.resolver.nuget;

import org.lorlerix.agent.api.model.ChecksumType;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.utils.DependencyInfoUtils;

/**
 * Helpers for building NuGet dependencies and for comparing dotted versions.
 */
public class NugetUtils {

    /**
     * A NuGet dependency known by name and version only.
     */
    public static DependencyInfo buildNugetDependencyInfo(String artifactId, String version, String bomFile) {
        DependencyInfo dependencyInfo = new DependencyInfo(artifactId, artifactId, version);
        dependencyInfo.setDependencyType(DependencyType.NUGET);
        dependencyInfo.setDependencyFile(bomFile);
        // The name is lower-cased only for the additional sha1, so "Newtonsoft.Json" and
        // "newtonsoft.json" hash alike while the stored id keeps its case.
        String additionalSha1 = DependencyInfoUtils.calculateAdditionalSha1(artifactId.toLowerCase(), version, DependencyType.NUGET);
        dependencyInfo.setAdditionalSha1(additionalSha1);
        dependencyInfo.addChecksum(ChecksumType.ADDITIONAL_SHA1, additionalSha1);
        return dependencyInfo;
    }

    /**
     * Compares dotted versions numerically part by part; a missing part counts as 0.
     *
     * @return 0 when equal, 1 when the first is higher, 2 when the second is higher
     * @throws NumberFormatException when a part is not a number
     */
    public static int versionCompare(String first, String second) {
        String[] firstParts = first.split("\\.");
        String[] secondParts = second.split("\\.");
        // For example, "1.2" against "1.2.0" gives 0, and "1.10" against "1.9" gives 1.
        for (int i = 0; i < Math.max(firstParts.length, secondParts.length); i++) {
            // An empty part, as in "1..2", throws. A trailing dot does not, because split drops
            // trailing empty strings.
            long firstPart = i < firstParts.length ? Long.parseLong(firstParts[i]) : 0;
            long secondPart = i < secondParts.length ? Long.parseLong(secondParts[i]) : 0;
            if (firstPart != secondPart) {
                return firstPart > secondPart ? 1 : 2;
            }
        }
        return 0;
    }
}
