// Stand-in for the bundled futures library (not in this project): a function of one value.
package functions;

public interface ValueFunction {
    Object call(Object input);
}
