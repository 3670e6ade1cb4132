/*
 * Lists the platforms an analyzer host can be made for.
 */
package unnamed;

public enum Platform {
    DotNet
}
