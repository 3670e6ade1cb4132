/*
 * Gives every npm resolver its fixed traits: the NPM dependency type, package.json as the
 * manifest, .js as the source extension and "npm --version" as the check command. The parser field
 * is only read here and subclasses assign it, so getBomParser returns null until they do.
 */
package org.lorlerix.agent.dependency.resolver.npm;

import java.io.File;
import java.util.Collection;
import java.util.Collections;

import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.dependency.resolver.AbstractDependencyResolver;

/**
 * The base of the npm resolvers.
 */
public abstract class NpmDependencyResolver extends AbstractDependencyResolver {

    /**
     * The platform's path separator, for subclasses that build paths by joining strings.
     */
    protected static final String FILE_SEPARATOR = File.separator;

    protected NpmBomParser npmBomParser;

    protected NpmBomParser getBomParser() {
        return npmBomParser;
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
    public Collection<String> getSourceFileExtensions() {
        return Collections.singletonList(".js");
    }

    @Override
    public String[] getValidateCommandParams() {
        return new String[]{"npm", "--version"};
    }
}
