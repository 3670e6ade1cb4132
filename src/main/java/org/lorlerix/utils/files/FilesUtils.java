package org.lorlerix.utils.files;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;

import org.slf4j.Logger;
import org.lorlerix.utils.logger.LoggerFactory;

public class FilesUtils {

    private static final Logger logger = LoggerFactory.getLogger(FilesUtils.class);

    /**
     * Makes a folder under the temp folder: a new one with a unique suffix, or the one of that name.
     *
     * @return the folder's path, or null when it could not be made
     */
    public String createTmpFolder(boolean uniqueName, String folderName) {
        // The temp base is created first, because createTempDirectory needs its parent to exist.
        Path tempFolder = Paths.get(TempFolders.getInstance().getTempFolder());
        try {
            Files.createDirectories(tempFolder);
            // A unique folder gets a random suffix after "name_". A fixed name reuses the folder
            // if it already exists, without an error.
            Path folder = uniqueName ? Files.createTempDirectory(tempFolder, folderName + "_")
                    : Files.createDirectories(tempFolder.resolve(folderName));
            return folder.toString();
        } catch (IOException e) {
            logger.warn("Failed creating temp folder {}: {}", folderName, e.getMessage());
            return null;
        }
    }

    /**
     * Adds one message per permission that the existing file or folder lacks.
     */
    public static void checkPermissions(String path, boolean read, boolean write, boolean execute, Set<String> errors, String title) {
        // A null or missing path adds no messages.
        if (path == null || !new File(path).exists()) {
            return;
        }
        File file = new File(path);
        if (read && !file.canRead()) {
            errors.add(title + ": no read permission for " + file.getAbsolutePath());
        }
        if (write && !file.canWrite()) {
            errors.add(title + ": no write permission for " + file.getAbsolutePath());
        }
        if (execute && !file.canExecute()) {
            errors.add(title + ": no execute permission for " + file.getAbsolutePath());
        }
    }
}
