/*
 * Tests three DependencyInfoUtils helpers: counting the nodes of a dependency tree, taking a
 * shallow partial clone, and setting the additional SHA-1 computed from Java coordinates.
 */
package org.lorlerix.agent.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.lorlerix.agent.api.model.ChecksumType;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.hash.HashCalculator;

public class DependencyInfoUtilsTest {

    @Test
    public void treeSizeCountsEveryNode() {
        DependencyInfo root = new DependencyInfo("g", "root", "1");
        DependencyInfo child = new DependencyInfo("g", "child", "1");
        child.getChildren().add(new DependencyInfo("g", "grandchild", "1"));
        root.getChildren().addAll(Arrays.asList(child, new DependencyInfo("g", "other", "1")));

        // The count covers the root and every descendant: root, child, grandchild and other make
        // 4. The list form sums each element's tree, so a default DependencyInfo adds 1 to give 5.
        // A null root counts 0.
        assertEquals(4, DependencyInfoUtils.countTreeSize(root));
        assertEquals(5, DependencyInfoUtils.countTreeSize(Arrays.asList(root, new DependencyInfo())));
        assertEquals(0, DependencyInfoUtils.countTreeSize((DependencyInfo) null));
    }

    @Test
    public void cloneIsEqualButKeepsItsOwnChildrenAndModulePaths() {
        DependencyInfo source = new DependencyInfo("g", "a", "1");
        source.setSha1("sha");
        source.setDependencyType(DependencyType.NUGET);
        source.getChildren().add(new DependencyInfo("g", "b", "1"));
        source.getDependencyModulesToPaths().put("a.dll", "/p/a.dll");

        // The clone is expected to equal the source and share its hash code, yet start with no
        // children. It also has its own module map: adding to the clone leaves the source at one
        // entry.
        DependencyInfo clone = DependencyInfoUtils.shallowPartialClone(source);
        clone.getDependencyModulesToPaths().put("b.dll", "/p/b.dll");

        assertEquals(source, clone);
        assertEquals(source.hashCode(), clone.hashCode());
        assertEquals(DependencyType.NUGET, clone.getDependencyType());
        assertTrue(clone.getChildren().isEmpty());
        assertEquals(1, source.getDependencyModulesToPaths().size());
        assertEquals(2, clone.getDependencyModulesToPaths().size());
    }

    @Test
    public void additionalSha1ForJavaNeedsFullCoordinates() throws Exception {
        DependencyInfo dependency = new DependencyInfo("com.example", "lib", "1.0");
        dependency.setDependencyType(DependencyType.NPM);
        // The dependency is typed NPM, but the expected hash uses DependencyType.JAVA. The value
        // goes both to additionalSha1 and to the checksums map under ADDITIONAL_SHA1.
        DependencyInfoUtils.calcAndSetAdditionalSha1ForJava(dependency);
        String expected = new HashCalculator().calculateSha1ByGAVCoordinatesAndType("com.example", "lib", "1.0", DependencyType.JAVA);
        assertEquals(expected, dependency.getAdditionalSha1());
        assertEquals(expected, dependency.getChecksums().get(ChecksumType.ADDITIONAL_SHA1));

        // A blank version counts as missing, so no additional SHA-1 is set.
        DependencyInfo noVersion = new DependencyInfo("com.example", "lib", " ");
        DependencyInfoUtils.calcAndSetAdditionalSha1ForJava(noVersion);
        assertNull(noVersion.getAdditionalSha1());
    }
}
