// Stand-in for the lifecycle library's process owner (not in this project): started and resumed counts and flags.
package androidx.lifecycle;

public class E_2 {
    /** Started activities. */
    public int P;
    /** Resumed activities. */
    public int Q;
    /** Pause sent. */
    public boolean R = true;
    /** Stop sent. */
    public boolean S = true;
    public final t_2 U = new t_2();
}
