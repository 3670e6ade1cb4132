package org.lorlerix.agent.dependency.resolver.npm;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.dependency.resolver.AbstractDependencyResolver;

/**
 * The base of the npm resolvers.
 */
public abstract class NpmDependencyResolver extends AbstractDependencyResolver {

    protected static final String FILE_SEPARATOR = File.separator;

    protected NpmBomParser npmBomParser;

    protected NpmBomParser getBomParser() {
        return npmBomParser;
    }

    @Override
    public Collection<String> getExcludes() {
        return new LinkedList<>();
    }

    @Override
    public DependencyType getDependencyType() {
        return DependencyType.NPM;
    }

    @Override
    public String getDependencyTypeName() {
        return DependencyType.NPM.name();
    }

    @Override
    public Collection<String> getManifestFiles() {
        return Collections.singletonList("package.json");
    }

    @Override
    protected Collection<String> getLanguageExcludes() {
        return new LinkedList<>();
    }

    @Override
    public Collection<String> getSourceFileExtensions() {
        return Collections.singletonList(".js");
    }

    @Override
    public Collection<String> getRecommendationIncludes() {
        return new LinkedList<>();
    }

    @Override
    public void recommendationHandler(Set<String> filesSet, Map<String, Object> params) {
    }

    @Override
    public String[] getValidateCommandParams() {
        return new String[]{"npm", "--version"};
    }
}
