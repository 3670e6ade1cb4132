package unnamed;

import org.lorlerix.analysis.ar.nodes.ARType;

/**
 * A type looked up in a dll, and the type tree that the analyzer host found for it.
 */
public class TypeQuery {

    private final String dllPath;
    private final String typeName;
    /**
     * Null until a host sets it. DotNetAnalyzerHost sets it and returns this same query.
     */
    private ARType arFile;

    public TypeQuery(String dllPath, String typeName) {
        this.dllPath = dllPath;
        this.typeName = typeName;
    }

    public String getDllPath() {
        return dllPath;
    }

    public String getTypeName() {
        return typeName;
    }

    public ARType getARFile() {
        return arFile;
    }

    public void setARFile(ARType arFile) {
        this.arFile = arFile;
    }
}
