// Stand-in for the bundled scanner library (not in this project): locked while a scan is handled.
package scanner;

public class ScannerState {
    public boolean locked;
}
