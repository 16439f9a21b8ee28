package manage.message;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * App-wide message bus: receivers listen to a message name and every send reaches them at once,
 * on the sender's thread.
 */
public class MessageHandlerManager {
    private static final MessageHandlerManager instance = new MessageHandlerManager();
    private final HashMap<String, ArrayList<MessageReceiver>> listeners = new HashMap<>();

    public static MessageHandlerManager sharedManager() {
        return instance;
    }

    /**
     * A receiver already listening to this name is not added twice.
     */
    public synchronized void listenToMessage(String name, MessageReceiver r) {
        // A name gets its list the first time it is listened to; lists are never removed.
        ArrayList<MessageReceiver> list = listeners.computeIfAbsent(name, k -> new ArrayList<>());
        if (!list.contains(r)) {
            list.add(r);
        }
    }

    public void sendMessage(String name, Object param, Object sender) {
        ArrayList<MessageReceiver> receivers;
        synchronized (this) {
            // A copy is taken under the lock and walked outside it, so receivers may listen to
            // more names while handling a message. An unknown name gives an empty copy.
            receivers = new ArrayList<>(listeners.getOrDefault(name, new ArrayList<>()));
        }
        for (MessageReceiver r : receivers) {
            r.messageReceived(sender, name, param);
        }
    }
}
