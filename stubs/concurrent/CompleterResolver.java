// Stand-in for the bundled futures library (not in this project): attaches a completer and names the future.
package concurrent;

public interface CompleterResolver {
    Object attachCompleter(FutureCompleter completer);
}
