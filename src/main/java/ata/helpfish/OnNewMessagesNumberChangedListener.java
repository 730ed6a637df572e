package ata.helpfish;

/**
 * Listener for changing the number of unread messages which arrived to the user.
 */
public interface OnNewMessagesNumberChangedListener {
    /**
     * Called when the number of unread messages changed.
     * @param newNumber New number of unread messages (arrived to the user)
     */
    void onNewMessagesNumberChanged(int newNumber);
}
