package org.lorlerix.agent.utils;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.lorlerix.agent.api.model.ChecksumType;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.hash.HashCalculator;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * Helpers for copying, hashing, counting and logging DependencyInfo trees.
 */
public class DependencyInfoUtils {

    private static final Logger logger = LoggerFactory.getLogger(DependencyInfoUtils.class);

    /**
     * gets a DependencyInfo and returns a partial(shallow(for linked elements like children)) clone of it
     * @param source the element to clone
     * @return a partial clone of the source
     */
    public static DependencyInfo shallowPartialClone(DependencyInfo source) {
        // Children and other linked elements are not copied, so the clone starts with no children.
        DependencyInfo clone = new DependencyInfo();
        clone.setGroupId(source.getGroupId());
        clone.setArtifactId(source.getArtifactId());
        clone.setVersion(source.getVersion());
        clone.setType(source.getType());
        clone.setClassifier(source.getClassifier());
        clone.setScope(source.getScope());
        clone.setSha1(source.getSha1());
        clone.setCommentlessSha1(source.getCommentlessSha1());
        clone.setOtherPlatformSha1(source.getOtherPlatformSha1());
        clone.setAdditionalSha1(source.getAdditionalSha1());
        clone.setSystemPath(source.getSystemPath());
        clone.setFilename(source.getFilename());
        clone.setDependencyType(source.getDependencyType());
        clone.setCommit(source.getCommit());
        clone.setDependencyFile(source.getDependencyFile());
        clone.setArchitecture(source.getArchitecture());
        clone.setChecksums(source.getChecksums());
        clone.setLanguageVersion(source.getLanguageVersion());
        // The clone gets its own HashMap, so puts on it do not reach the source's map; a null map
        // on the source leaves the clone's setter uncalled.
        if (source.getDependencyModulesToPaths() != null) {
            Map<String, String> modulesToPaths = new HashMap<>();
            source.getDependencyModulesToPaths().forEach(modulesToPaths::put);
            clone.setDependencyModulesToPaths(modulesToPaths);
        }
        return clone;
    }

    /**
     * Calculates additionalSha1 by name version and type
     *
     * @param depName the dependency name
     * @param version the dependency version
     * @param type	  the dependency type
     *
     * @return        the additionalSha1, or null if it could not be calculated
     */
    public static String calculateAdditionalSha1 (String depName, String version, DependencyType type) {
        // Stays null when hashing throws IOException, and that failure is logged only at debug
        // level.
        String additionalSha1 = null;
        try {
            HashCalculator hashCalculator = new HashCalculator();
            additionalSha1 = hashCalculator.calculateSha1ByNameVersionAndType(depName, version, type);
        } catch (IOException ioException) {
            logger.debug("Failed to calculate additionalSha1 for : {} - {}, Type: {} ", depName, version, type);
        }

        return additionalSha1;

    }

    /**
     * sums the current DependencyInfo node and all its children
     *
     * @param dependencyInfo calculated node
     * @return the sum of the node and iterative children
     */
    public static int countTreeSize(DependencyInfo dependencyInfo) {
        if (dependencyInfo == null) {
            return 0;
        }
        // Counts this node plus every descendant; e.g. a root with two children, one of which has
        // one child, gives 4. Recursion depth follows tree depth.
        return 1+ countTreeSize(dependencyInfo.getChildren());
    }

    /**
     * sums all DependencyInfo nodes and children from the current list of nodes
     *
     * @param dependencyInfos calculated list
     * @return the sum of nodes and their iterative children
     */
    public static int countTreeSize(Collection<DependencyInfo> dependencyInfos) {
        int count = 0;
        for (DependencyInfo dependency : dependencyInfos) {
            count += countTreeSize(dependency);
        }
        return count;
    }

    public static void calcAndSetAdditionalSha1ForJava (DependencyInfo dependencyInfo) {
        String additionalSha1;
        // A null dependency or any blank group, artifact or version leaves the dependency
        // unchanged.
        if (dependencyInfo == null
                || StringUtils.isBlank(dependencyInfo.getGroupId())
                || StringUtils.isBlank(dependencyInfo.getArtifactId())
                || StringUtils.isBlank(dependencyInfo.getVersion())) {
            return;
        }
        HashCalculator hashCalculator = new HashCalculator();
        try {
            // The type is always JAVA, whatever type the dependency itself carries. On success the
            // value is stored both as the field and as the ADDITIONAL_SHA1 checksum.
            additionalSha1 = hashCalculator.calculateSha1ByGAVCoordinatesAndType(dependencyInfo.getGroupId(),dependencyInfo.getArtifactId(),dependencyInfo.getVersion(), DependencyType.JAVA);
            dependencyInfo.setAdditionalSha1(additionalSha1);
            dependencyInfo.addChecksum(ChecksumType.ADDITIONAL_SHA1, additionalSha1);
        } catch (IOException ioException) {
            logger.warn("could not calculate additionalSha1 for {} {} {} ", dependencyInfo.getGroupId(),dependencyInfo.getArtifactId(),dependencyInfo.getVersion());
        }
    }


    /**
     * Logs the tree at debug level, with each dependency's sha1; each level adds two spaces before
     * the "-", so level 2 gives four spaces.
     */
    public static void printTree(Collection<DependencyInfo> dependencyInfos, int level) {
        StringBuilder prefix = new StringBuilder("-");
        for (int i = 0; i<level; i++) {
            prefix.insert(0, " ");
            prefix.insert(0, " ");
        }
        for (DependencyInfo dep : dependencyInfos) {
            // Each line recounts its whole subtree, so lower nodes are walked once per ancestor.
            logger.debug("{} {} {}:{} {}",countTreeSize(dep),prefix.toString(), dep.getArtifactId(), dep.getVersion(), StringUtils.defaultString(dep.getSha1()));
            printTree(dep.getChildren(), level + 1);
        }

    }

}
