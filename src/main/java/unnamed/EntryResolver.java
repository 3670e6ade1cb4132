/*
 * Turns the imports JSON into a map from a new LibraryEntry per imported assembly name to the type
 * names imported from it.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

/**
 * Reads the application's imports (imports.json: each imported assembly's name to the types
 * imported from it) into library entries.
 */
public class EntryResolver {

    public Map<LibraryEntry, Set<String>> resolve(String importsPath, ScanContext scanContext, Map<Path, String> artifactIdToPath) {
        Map<LibraryEntry, Set<String>> entries = new HashMap<>();
        // A null path, a missing file or a path naming a folder gives an empty map rather than an
        // error.
        if (importsPath == null || !new File(importsPath).isFile()) {
            return entries;
        }
        try (Reader reader = Files.newBufferedReader(Paths.get(importsPath), StandardCharsets.UTF_8)) {
            Map<String, Set<String>> imports = new Gson().fromJson(reader, new TypeToken<Map<String, Set<String>>>() { }.getType());
            // LibraryEntry does not override equals, so each name keys its own entry, which starts
            // with an empty sha1 set.
            imports.forEach((name, types) -> entries.put(new LibraryEntry(name), types));
        } catch (IOException e) {
            // An I/O failure becomes an unchecked AnalysisException that names the path.
            throw new AnalysisException("Cannot read " + importsPath + ": " + e.getMessage());
        }
        return entries;
    }
}
