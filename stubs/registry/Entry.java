// Stand-in for a bundled library's registry (not in this project): an entry.
package registry;

public class Entry {
}
