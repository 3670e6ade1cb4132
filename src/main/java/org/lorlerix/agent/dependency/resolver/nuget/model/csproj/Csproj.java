/*
 * Holds the ItemGroups of a csproj in document order; the list starts empty and NugetParser adds
 * to it through the getter.
 */
package org.lorlerix.agent.dependency.resolver.nuget.model.csproj;

import java.util.LinkedList;
import java.util.List;

public class Csproj {

    private final List<ItemGroup> itemGroups = new LinkedList<>();

    public List<ItemGroup> getItemGroups() {
        return itemGroups;
    }
}
