// Stand-in for the bundled futures library (not in this project): a resource closed when a task completes.
package cleanup;

public interface ClosableResource {
    void close();
}
