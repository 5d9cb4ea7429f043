// Stand-in for the lifecycle library's process owner (not in this project): started and resumed counts and flags.
package androidx.lifecycle;

public class ProcessLifecycleOwner {
    /** Started activities. */
    public int startedCounter;
    /** Resumed activities. */
    public int resumedCounter;
    public boolean pauseSent = true;
    public boolean stopSent = true;
    public final LifecycleRegistry registry = new LifecycleRegistry();
}
