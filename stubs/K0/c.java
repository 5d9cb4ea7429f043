// Stand-in for the data-transport library's priority (not in this project).
package K0;

public enum c {
    DEFAULT, VERY_LOW, HIGHEST
}
