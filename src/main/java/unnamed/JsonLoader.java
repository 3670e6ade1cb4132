/*
 * Loads the exporter's fullTypeNames.json with Gson into nested maps, dll path to type name to
 * member names, the shape of DotNetAnalyzerHost.fullTypeNames.
 */
package unnamed;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Set;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class JsonLoader {

    /**
     * Reads fullTypeNames.json: each dll's path to its types' full names to their members.
     */
    public static Map<String, Map<String, Set<String>>> load(String path) throws IOException {
        // I/O failures propagate as IOException, whereas EntryResolver and DotNetAnalyzerHost wrap
        // theirs in AnalysisException.
        try (Reader reader = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, new TypeToken<Map<String, Map<String, Set<String>>>>() { }.getType());
        }
    }
}
