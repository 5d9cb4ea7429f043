// Stand-in for the bundled scanner library (not in this project): told of a scan result.
package scanner;

public interface SuccessHandler {
    void handle(Object value);
}
