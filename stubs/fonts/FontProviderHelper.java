// Stand-in for the bundled font provider library (not in this project).
package fonts;

public class FontProviderHelper {
}
