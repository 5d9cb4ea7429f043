// Stand-in for the play-services tasks library (not in this project): told of a task's failure.
package tasks;

public interface FailureListener {
    void onFailure(Exception failure);
}
