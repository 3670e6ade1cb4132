/*
 * Tests run NugetDependencyResolver on project trees written into a temporary folder. Each tree
 * has csproj, assets, lock or packages.config files and fake nupkg and dll files. Each test
 * resolves one csproj with properties built from command-line-style arguments. It then compares
 * the resulting dependency names, versions, SHA-1s and module paths. The SHA-1s are computed with
 * the same HashCalculator, and the tree is flattened to a bracketed string so a whole tree fits in
 * one assertion. A third test calls the version comparison helpers directly.
 */
package org.lorlerix.agent.dependency.resolver.nuget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.hash.HashCalculator;
import org.lorlerix.config.FSAConfigurationManager;

public class NugetDependencyResolverTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Parent folders are created first so nested paths can be written in one call. Every single
     * quote becomes a double quote, which lets JSON and XML sit in Java literals; as a result, the
     * text can never hold a literal apostrophe.
     */
    private File write(String path, String text) throws Exception {
        File file = new File(temp.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * The properties are built exactly as from a command line. The temporary root is the top
     * folder and the csproj's folder is the project folder. Each resolved project must be named
     * after the csproj without its extension. Dependencies of all projects go into one TreeMap
     * keyed by artifactId, so values iterate alphabetically and a later duplicate id replaces an
     * earlier one.
     */
    private Map<String, DependencyInfo> resolve(String csproj, String... args) throws Exception {
        Map<String, Object> properties = new FSAConfigurationManager(args).getPropertiesMap();
        File bomFile = new File(temp.getRoot(), csproj);
        Map<String, DependencyInfo> dependencies = new TreeMap<>();
        new NugetDependencyResolver(properties).resolveDependencies(temp.getRoot().getPath(), bomFile.getParent(),
                Collections.singleton(bomFile.getPath())).getResolvedProjects().keySet().forEach(project -> {
            assertEquals(bomFile.getName().replace(".csproj", ""), project.getCoordinates().getArtifactId());
            project.getDependencies().forEach(d -> dependencies.put(d.getArtifactId(), d));
        });
        return dependencies;
    }

    /**
     * Recursive: each dependency prints its id, then its children bracketed directly after it,
     * then a space. For example, Serilog with child System.Buffers gives "Serilog[System.Buffers]
     * ". The trim drops the last space, and an empty collection yields "[]".
     */
    private String names(Collection<DependencyInfo> dependencies) {
        StringBuilder names = new StringBuilder();
        dependencies.forEach(d -> names.append(d.getArtifactId()).append(d.getChildren().isEmpty() ? "" : names(d.getChildren())).append(' '));
        return "[" + names.toString().trim() + "]";
    }

    private String sha1(File file) throws Exception {
        return new HashCalculator().calculateSHA1(file);
    }

    @Test
    public void assetsFileGivesTheTreeWithNupkgSha1sAndDllPaths() throws Exception {
        write("App/App.csproj", "<Project><ItemGroup><PackageReference Include='Serilog' Version='2.10.0'/></ItemGroup></Project>");
        // This folder becomes the packageFolders key of the assets file. Backslashes are doubled
        // there so a Windows path survives JSON escaping.
        String packages = new File(temp.getRoot(), "Pkgs").getPath();
        File nupkg = write("Pkgs/serilog/2.10.0/serilog.2.10.0.nupkg", "serilog");
        File dll = write("Pkgs/serilog/2.10.0/lib/net46/Serilog.dll", "dll");
        write("Pkgs/system.buffers/4.5.1/system.buffers.4.5.1.nupkg", "buffers");
        // The same target map is used under two frameworks. The expected tree therefore shows that
        // a dependency listed twice is kept once.
        String target = "{'Serilog/2.10.0':{'type':'package','dependencies':{'System.Buffers':'4.5.1'},'compile':{'lib/net46/Serilog.dll':{}}},"
                + "'System.Buffers/4.5.1':{'type':'package','compile':{'lib/net461/System.Buffers.dll':{}}},"
                + "'Tool/1.0.0':{'type':'package','runtime':{'lib/net46/Tool.dll':{}}},"
                + "'System.Platform/1.0.0':{'type':'package','compile':{'lib/netstandard1.0/_._':{}}},"
                // a project reference: its unbuilt ref/Lib.dll is passed over for the built Helper.dll
                + "'Lib/1.0.0':{'type':'project','compile':{'ref/Lib.dll':{}},'runtime':{'Helper.dll':{}}}}";
        // The project reference Lib is expected to resolve to this built file, not to the
        // ref/Lib.dll named in its compile section.
        File helper = write("Lib/bin/Debug/Helper.dll", "helper");
        write("App/obj/project.assets.json", "{'targets':{'.NETFramework,Version=v4.7.2':" + target + ",'net6.0':" + target + "},"
                + "'libraries':{'Serilog/2.10.0':{'type':'package','path':'serilog/2.10.0','files':['serilog.2.10.0.nupkg.sha512']},"
                + "'System.Buffers/4.5.1':{'type':'package','path':'system.buffers/4.5.1','files':['system.buffers.4.5.1.nupkg.sha512']},"
                + "'System.Platform/1.0.0':{'type':'package','path':'system.platform/1.0.0','files':[]},"
                + "'Lib/1.0.0':{'type':'project','path':'../Lib/Lib.csproj'}},"
                + "'project':{},'packageFolders':{'" + packages.replace("\\", "\\\\") + "':{}}}");

        // Impact analysis is switched on so module-to-path maps are filled. System.Platform, whose
        // compile entry is only "_._", is missing here and appears only with
        // -nuget.resolveSystemPackages true.
        Map<String, DependencyInfo> dependencies = resolve("App/App.csproj", "-enableImpactAnalysis", "true");
        // Tool is named by no csproj and no package, so it stands at the top; a second framework repeats nothing
        assertEquals("[Lib Serilog[System.Buffers] Tool]", names(dependencies.values()));
        assertEquals(Collections.singletonMap("Helper.dll", helper.getPath()), dependencies.get("Lib").getDependencyModulesToPaths());
        assertEquals(sha1(nupkg), dependencies.get("Serilog").getSha1());
        assertEquals(Collections.singletonMap("lib/net46/Serilog.dll", dll.getPath()), dependencies.get("Serilog").getDependencyModulesToPaths());
        // Tool has no libraries entry and no nupkg on disk, so it is expected to carry no SHA-1.
        assertNull(dependencies.get("Tool").getSha1());

        assertTrue(resolve("App/App.csproj", "-nuget.resolveSystemPackages", "true").containsKey("System.Platform"));
    }

    @Test
    public void lockFileThenCsprojThenPackagesConfig() throws Exception {
        // Dapper gives its version as a child element and NUnit as an attribute; the test expects
        // both forms to be read.
        write("Old/Old.csproj", "<Project><ItemGroup><PackageReference Include='Dapper'><Version>2.0.0</Version></PackageReference>"
                + "<PackageReference Include='NUnit' Version='1.0.0'/></ItemGroup></Project>");
        // Missing has no folder under the packages directory and is expected not to appear in any
        // result.
        write("Old/packages.config", "<packages><package id='Newtonsoft.Json' version='13.0.1'/><package id='Missing' version='1.0'/></packages>");
        File nupkg = write("packages/Newtonsoft.Json.13.0.1/Newtonsoft.Json.13.0.1.nupkg", "nupkg");
        // Four framework folders give the resolver a choice. With the lock's 4.7.2 framework the
        // expected pick is net45: net48 is above 4.7.2 and net40 is lower.
        for (String framework : new String[]{"net40", "net45", "net48", "netstandard2.0"}) {
            write("packages/Newtonsoft.Json.13.0.1/lib/" + framework + "/Newtonsoft.Json.dll", framework);
        }
        String packagesDirectory = new File(temp.getRoot(), "packages").getPath();

        // With no lock file yet, the names come from the csproj plus packages.config, and NUnit
        // keeps the csproj's 1.0.0.
        Map<String, DependencyInfo> fromConfig = resolve("Old/Old.csproj", "-nuget.packagesDirectory", packagesDirectory);
        assertEquals("[Dapper NUnit Newtonsoft.Json]", names(fromConfig.values()));
        assertEquals(sha1(nupkg), fromConfig.get("Newtonsoft.Json").getSha1());
        assertEquals("1.0.0", fromConfig.get("NUnit").getVersion());

        // Written only after the first resolve. The lock's NUnit 3.13.0 is expected to replace the
        // csproj version. Dapper, absent from the lock, stays via the csproj. Other sits under the
        // bad-key framework and is expected not to appear.
        write("Old/packages.lock.json", "{'dependencies':{'.NETFramework,Version=v4.7.2':{'Newtonsoft.Json':{'resolved':'13.0.1'},"
                + "'NUnit':{'resolved':'3.13.0'}},'bad-key':{'Other':{'resolved':'1.0'}}}}");
        Map<String, DependencyInfo> fromLock = resolve("Old/Old.csproj", "-nuget.packagesDirectory", packagesDirectory,
                "-enableImpactAnalysis", "true");
        assertEquals("[Dapper NUnit Newtonsoft.Json]", names(fromLock.values()));
        assertEquals("3.13.0", fromLock.get("NUnit").getVersion());
        // the highest framework folder not above the project's 4.7.2
        assertEquals(Collections.singletonMap("Newtonsoft.Json" + File.separator + "13.0.1",
                new File(packagesDirectory, "Newtonsoft.Json.13.0.1/lib/net45/Newtonsoft.Json.dll").getPath()),
                fromLock.get("Newtonsoft.Json").getDependencyModulesToPaths());

        // With packages.config reading off, Newtonsoft.Json disappears. With csproj reading off
        // too, the result is empty even though the lock file is still present.
        assertEquals("[Dapper NUnit]", names(resolve("Old/Old.csproj", "-nuget.resolvePackagesConfigFiles", "false").values()));
        assertTrue(resolve("Old/Old.csproj", "-nuget.resolvePackagesConfigFiles", "false", "-nuget.resolveCsProjFiles", "false").isEmpty());
    }

    @Test
    public void versionRules() {
        assertEquals(0, NugetUtils.versionCompare("1.2", "1.2.0"));
        assertEquals(1, NugetUtils.versionCompare("1.10", "1.9.9"));
        assertEquals(2, NugetUtils.versionCompare("450", "472"));
        try {
            // A non-numeric part throws NumberFormatException; assertTrue(false) fails the test if
            // nothing is thrown.
            NugetUtils.versionCompare("standard20", "472");
            assertTrue(false);
        } catch (NumberFormatException expected) {
            // setModulesToPath skips such folders
        }
        // True when "6.0.1" is in the first list and the second list holds "6.0.1". False for
        // "5.0.9" against "6.0". A null entry yields false rather than an exception.
        assertTrue(NugetDependencyResolver.versionLogicValidation(Arrays.asList("6.0.1", "1.0"), Collections.singletonList("6.0.1")));
        assertFalse(NugetDependencyResolver.versionLogicValidation(Collections.singletonList("5.0.9"), Collections.singletonList("6.0")));
        assertFalse(NugetDependencyResolver.versionLogicValidation(Collections.singletonList(null), Collections.singletonList("6.0")));
    }
}
