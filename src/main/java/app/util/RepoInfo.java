package app.util;

/**
 * An EventBus message that the main screen shows in a dialog.
 */
public class RepoInfo {
    public String content = "";
}
