// Stand-in for the bundled scanner library (not in this project): told of a scan failure.
package scanner;

public interface ErrorHandler {
    void handle(String message);
}
