// Stand-in for a bundled library's state holder (not in this project).
package state;

public class StateHolder {
}
