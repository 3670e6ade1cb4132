/*
 * Describes one dependency as a mutable bean: its coordinates, several checksum strings, where it
 * came from (dependency file, system path, filename, commit) and a collection of children that
 * forms a tree. Resolvers fill it through setters; the Bazel parser, for instance, sets the
 * coordinates, sha1, filename, commit and dependency file. Main walks the children to flatten the
 * tree into a set. equals and hashCode use exactly groupId, artifactId, version, classifier, sha1
 * and systemPath, so two objects that differ only in type, scope, checksums, dependency type or
 * children collapse into one entry of a hash set.
 */
package org.lorlerix.agent.api.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * One dependency and its children. Equality uses the identity fields only, never the children,
 * so a shallow partial clone equals its original.
 */
public class DependencyInfo {

    private String groupId;
    private String artifactId;
    private String version;
    private String type;
    private String classifier;
    private String scope;
    private String sha1;
    private String commentlessSha1;
    private String otherPlatformSha1;
    private String additionalSha1;
    private String systemPath;
    private String filename;
    private DependencyType dependencyType;
    private String commit;
    private String dependencyFile;
    private String architecture;
    /**
     * Holds at most one value per ChecksumType; the getter returns this map itself, so a caller's
     * changes show up here.
     */
    private Map<ChecksumType, String> checksums = new HashMap<>();
    private String languageVersion;
    private String euaArtifactId;
    /**
     * Is never null when set through setDependencyModulesToPaths, which replaces null with an
     * empty map.
     */
    private Map<String, String> dependencyModulesToPaths = new HashMap<>();
    /**
     * The getter returns this collection itself, so adding to it changes the tree; setChildren
     * replaces null with an empty list, so a walk such as Main.addTree never meets a null
     * collection.
     */
    private Collection<DependencyInfo> children = new ArrayList<>();

    public DependencyInfo() {
    }

    /**
     * All other fields stay null here, and the three collections start empty.
     */
    public DependencyInfo(String groupId, String artifactId, String version) {
        this.groupId = groupId;
        this.artifactId = artifactId;
        this.version = version;
    }

    /**
     * A second checksum of the same type replaces the first one.
     */
    public void addChecksum(ChecksumType checksumType, String checksum) {
        checksums.put(checksumType, checksum);
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getArtifactId() {
        return artifactId;
    }

    public void setArtifactId(String artifactId) {
        this.artifactId = artifactId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getClassifier() {
        return classifier;
    }

    public void setClassifier(String classifier) {
        this.classifier = classifier;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public String getSha1() {
        return sha1;
    }

    public void setSha1(String sha1) {
        this.sha1 = sha1;
    }

    public String getCommentlessSha1() {
        return commentlessSha1;
    }

    public void setCommentlessSha1(String commentlessSha1) {
        this.commentlessSha1 = commentlessSha1;
    }

    public String getOtherPlatformSha1() {
        return otherPlatformSha1;
    }

    public void setOtherPlatformSha1(String otherPlatformSha1) {
        this.otherPlatformSha1 = otherPlatformSha1;
    }

    public String getAdditionalSha1() {
        return additionalSha1;
    }

    public void setAdditionalSha1(String additionalSha1) {
        this.additionalSha1 = additionalSha1;
    }

    public String getSystemPath() {
        return systemPath;
    }

    public void setSystemPath(String systemPath) {
        this.systemPath = systemPath;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public DependencyType getDependencyType() {
        return dependencyType;
    }

    public void setDependencyType(DependencyType dependencyType) {
        this.dependencyType = dependencyType;
    }

    public String getCommit() {
        return commit;
    }

    public void setCommit(String commit) {
        this.commit = commit;
    }

    public String getDependencyFile() {
        return dependencyFile;
    }

    public void setDependencyFile(String dependencyFile) {
        this.dependencyFile = dependencyFile;
    }

    public String getArchitecture() {
        return architecture;
    }

    public void setArchitecture(String architecture) {
        this.architecture = architecture;
    }

    public Map<ChecksumType, String> getChecksums() {
        return checksums;
    }

    /**
     * Unlike the children and module-path setters, this stores null as given, and addChecksum
     * would then throw a NullPointerException.
     */
    public void setChecksums(Map<ChecksumType, String> checksums) {
        this.checksums = checksums;
    }

    public String getLanguageVersion() {
        return languageVersion;
    }

    public void setLanguageVersion(String languageVersion) {
        this.languageVersion = languageVersion;
    }

    public String getEuaArtifactId() {
        return euaArtifactId;
    }

    public void setEuaArtifactId(String euaArtifactId) {
        this.euaArtifactId = euaArtifactId;
    }

    public Map<String, String> getDependencyModulesToPaths() {
        return dependencyModulesToPaths;
    }

    public void setDependencyModulesToPaths(Map<String, String> dependencyModulesToPaths) {
        this.dependencyModulesToPaths = dependencyModulesToPaths == null ? new HashMap<>() : dependencyModulesToPaths;
    }

    public Collection<DependencyInfo> getChildren() {
        return children;
    }

    public void setChildren(Collection<DependencyInfo> children) {
        this.children = children == null ? new ArrayList<>() : children;
    }

    /**
     * Comparing getClass means that an instance of a subclass never equals a plain DependencyInfo.
     * Objects.equals treats two nulls as equal, so two objects built with new DependencyInfo(null,
     * "x", null) and no other fields set are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DependencyInfo that = (DependencyInfo) o;
        return Objects.equals(groupId, that.groupId) && Objects.equals(artifactId, that.artifactId)
                && Objects.equals(version, that.version) && Objects.equals(classifier, that.classifier)
                && Objects.equals(sha1, that.sha1) && Objects.equals(systemPath, that.systemPath);
    }

    /**
     * Uses the same six fields as equals. An object held in a hash set must not have those fields
     * changed, or lookups will miss it.
     */
    @Override
    public int hashCode() {
        return Objects.hash(groupId, artifactId, version, classifier, sha1, systemPath);
    }
}
