/*
 * Forwards each finished fetch's status to the route task as a progress update, which the task
 * turns into an error flag; start events are ignored.
 */
package app.ui;

public class RouteStatusCallback implements HttpFetcher.RequestListener {

    public final RouteRequestTask task;

    public RouteStatusCallback(RouteRequestTask task) {
        this.task = task;
    }

    @Override
    public void onStart(int status, String text) {

    }

    @Override
    public void onFinish(int status, String text) {
        RouteRequestTask.publishUpdate(task, new Integer[]{status});
    }
}
