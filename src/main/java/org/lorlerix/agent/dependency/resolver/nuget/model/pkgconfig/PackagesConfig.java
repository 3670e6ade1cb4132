/*
 * The package entries of a packages.config in document order; the list starts empty and
 * NugetParser adds to it through the getter.
 */
package org.lorlerix.agent.dependency.resolver.nuget.model.pkgconfig;

import java.util.LinkedList;
import java.util.List;

/**
 * packages.config: its package elements.
 */
public class PackagesConfig {

    private final List<PackageData> packageList = new LinkedList<>();

    public List<PackageData> getPackageList() {
        return packageList;
    }
}
