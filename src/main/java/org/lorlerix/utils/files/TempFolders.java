/*
 * A process-wide singleton naming a "Lorlerix" folder under java.io.tmpdir; the path is fixed when
 * the class loads, and no folder is created here.
 */
package org.lorlerix.utils.files;

import java.nio.file.Paths;

public class TempFolders {

    public static final String UNIQUE_PYTHON_TEMP_FOLDER = "Lorlerix-Python";

    private static final TempFolders INSTANCE = new TempFolders();

    private final String tempFolder = Paths.get(System.getProperty("java.io.tmpdir"), "Lorlerix").toString();

    public static TempFolders getInstance() {
        return INSTANCE;
    }

    public String getTempFolder() {
        return tempFolder;
    }
}
