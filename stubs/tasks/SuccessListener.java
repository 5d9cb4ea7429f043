// Stand-in for the play-services tasks library (not in this project): told of a task's value.
package tasks;

public interface SuccessListener {
    void onSuccess(Object value);
}
