package manage.message;

/**
 * Listener of messages sent through MessageHandlerManager.
 */
public interface MessageReceiver {
    /**
     * Called on the sender's thread, with sender and param as given to sendMessage.
     */
    void messageReceived(Object sender, String message, Object param);
}
