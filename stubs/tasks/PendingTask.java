// Stand-in for the play-services tasks library (not in this project): a task.
package tasks;

public class PendingTask {
}
