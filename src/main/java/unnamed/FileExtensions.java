package unnamed;

/**
 * Suffixes carry their leading dot; the NuGet placeholder is a whole file name.
 */
public enum FileExtensions {
    // NuGet's placeholder for a framework folder that holds no file
    UNDERSCORE_EXTENSION("_._"),
    DLL_EXTENSION(".dll"),
    EXE_EXTENSION(".exe"),
    SO_EXTENSION(".so"),
    DYLIB_EXTENSION(".dylib");

    public final String extension;

    FileExtensions(String extension) {
        this.extension = extension;
    }
}
