package unnamed;

import java.util.HashSet;
import java.util.Set;

/**
 * A library that the application imports, and the sha1s of the dependencies it was linked to.
 */
public class LibraryEntry {

    private final String name;
    /**
     * The set is returned as it is, so callers add sha1s through getSha1s.
     */
    private final Set<String> sha1s = new HashSet<>();

    public LibraryEntry(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Set<String> getSha1s() {
        return sha1s;
    }
}
