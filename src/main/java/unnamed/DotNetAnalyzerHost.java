/*
 * Answers a type query for a .NET dll by running the type-tree parser tool through dotnet and
 * rebuilding its JSON output as ARType nodes. initialize prepares the output folder that the tool
 * writes into. analyze may first reject the type against the exporter's known names, then runs the
 * tool, which writes outPath/ar.json, and parses that file recursively in toARType. Failures in
 * analyze surface as an AnalysisException.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;

/**
 * Reads a dll's type tree with the type-tree parser tool, which writes it as JSON: nodes of a kind
 * ("class", "method" or another), a name, declarations and direct subtypes.
 */
public class DotNetAnalyzerHost implements AnalyzerHost {

    private static final String NO_TYPE = "Could not find type definition";

    /**
     * Defaults to the shared runner, so the tool runs in whatever folder that shared instance is
     * set to.
     */
    public ProcessRunner processRunner = ProcessRunner.DEFAULT;
    /**
     * Each dll's path to its types' full names to their members, as the exporter found them.
     */
    public Map<String, Map<String, Set<String>>> fullTypeNames;

    private final String outPath;
    private final Consumer<String> errorCallback;
    private DotnetFramework framework = FrameworkResolvers.defaultFramework;

    public DotNetAnalyzerHost(String outPath, Consumer<String> errorCallback) {
        this.outPath = outPath;
        this.errorCallback = errorCallback;
    }

    @Override
    public void initialize() {
        // An existing folder is kept; a failed creation is only reported through the callback,
        // never thrown.
        if (!new File(outPath).isDirectory() && !new File(outPath).mkdirs()) {
            errorCallback.accept("Cannot create the analysis output folder " + outPath);
        }
    }

    public void setFramework(DotnetFramework framework) {
        this.framework = framework;
    }

    @Override
    public TypeQuery analyze(TypeQuery query, String importsPath, File arPath) {
        // a dll whose types are known needs no parser run to miss a type
        Map<String, Set<String>> types = fullTypeNames == null ? null : fullTypeNames.get(query.getDllPath());
        String typeName = query.getTypeName();
        // A type passes if it equals a known name or is nested under one: with A.B known, A.B.C
        // passes but A.Bx throws. A null map, or no entry for this dll, skips the check.
        if (types != null && types.keySet().stream().noneMatch(type -> typeName.equals(type) || typeName.startsWith(type + "."))) {
            throw new AnalysisException(NO_TYPE + " " + typeName + " in " + query.getDllPath());
        }
        File arFile = new File(outPath, "ar.json");
        // String.valueOf turns a null imports path into the text null; every call writes the same
        // ar.json, so each run overwrites the previous tree.
        String errors = processRunner.run(framework.toolDll(arPath.toPath()), query.getDllPath(), typeName, String.valueOf(importsPath), arFile.getPath());
        // The runner returns "" after a successful run, so any text here comes from a run that
        // exited with an error.
        if (!errors.isEmpty()) {
            throw new AnalysisException(errors);
        }
        try (Reader reader = Files.newBufferedReader(arFile.toPath(), StandardCharsets.UTF_8)) {
            query.setARFile(toARType(JsonParser.parseReader(reader).getAsJsonObject()));
        } catch (IOException | RuntimeException e) {
            throw new AnalysisException("Cannot read the type tree of " + query.getDllPath() + ": " + e.getMessage());
        }
        return query;
    }

    private ARType toARType(JsonObject node) {
        String kind = node.get("kind").getAsString();
        String name = node.get("name").getAsString();
        // The kind picks ARClass or ARMethod; any other kind becomes a plain ARType.
        ARType type = "class".equals(kind) ? new ARClass(name) : "method".equals(kind) ? new ARMethod(name) : new ARType(name);
        // Declarations, then subtypes, are converted depth-first, so each child's whole subtree is
        // built before its next sibling.
        for (JsonElement declaration : node.getAsJsonArray("declarations")) {
            type.getDeclarations().add(toARType(declaration.getAsJsonObject()));
        }
        for (JsonElement subtype : node.getAsJsonArray("directSubtypes")) {
            type.getDirectSubtypes().add(toARType(subtype.getAsJsonObject()));
        }
        return type;
    }
}
