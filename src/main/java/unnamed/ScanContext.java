package unnamed;

/**
 * The scan that an analysis resolves its entries for; it carries nothing the .NET analysis reads.
 */
public class ScanContext {
}
