// Stand-in for the play-services tasks library (not in this project): told when a task completes.
package tasks;

public interface CompleteListener {
    void onComplete(PendingTask task);
}
