package unnamed;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;

/**
 * Finds the folder of an analysis' tools; no tools ship with the program.
 */
public class ResourceExtractor {

    /**
     * @return the folder that the setting of the resource's name gives, else the relative path from
     * the lorlerix folder; it must hold a path that the filter accepts
     */
    public Path extract(Map<String, Object> settings, AnalysisContext context, String platform, String resourceName,
                        String relativePath, Predicate<String> filter) throws IOException {
        Object setting = settings.get(resourceName);
        // A missing or blank setting falls back to the lorlerix folder joined with relativePath.
        // For example, /opt/lorlerix with tools/../dotnet gives /opt/lorlerix/dotnet.
        Path folder = setting != null && StringUtils.isNotBlank(setting.toString()) ? Paths.get(setting.toString())
                : context.getLorlerixPath().resolve(relativePath).normalize();
        if (!Files.isDirectory(folder)) {
            throw new AnalysisException("The " + platform + " analysis tools folder " + folder + " does not exist");
        }
        // The walk includes the folder itself and everything below it; closing the stream releases
        // its directory handles.
        try (Stream<Path> paths = Files.walk(folder)) {
            // The filter sees each path's full text, not only its file name.
            if (paths.noneMatch(path -> filter.test(path.toString()))) {
                throw new AnalysisException("No " + platform + " analysis tools in " + folder);
            }
        }
        return folder;
    }
}
