// Stand-in for a bundled library's registry (not in this project): an entry's key.
package registry;

public class EntryKey {
}
