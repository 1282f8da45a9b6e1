/*
 * Callback set for an operation's start, error and completion.
 */
package id.alrotix.crm;

public interface ProgressListener {
    public void onBeforeStartListener();

    public void onErrorListener();

    public void onCompletionListener();

}
