// Stand-in for the message server: its queues, kept in memory, and the topics that listen to them.
package stubs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.springframework.context.event.EventListener;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.messaging.simp.stomp.StompHeaderAccessor;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.messaging.AbstractSubProtocolEvent;
import org.springframework.web.socket.messaging.SessionDisconnectEvent;
import org.springframework.web.socket.messaging.SessionSubscribeEvent;
import org.springframework.web.socket.messaging.SessionUnsubscribeEvent;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Queues keyed by queue manager and queue (or channel) name. A queue tied to a topic whose
 * listener is subscribed hands its messages to that topic instead of keeping them.
 */
@Component
public class Queues {

    public static class Msg {
        public final String id;
        public final String body;

        Msg(String id, String body) {
            this.id = id;
            this.body = body;
        }
    }

    private final Map<String, LinkedList<Msg>> queues = new HashMap<>();
    private final Map<String, String> topicQueue = new HashMap<>();
    // STOMP session id + subscription id -> destination
    private final Map<String, String> subscriptions = new HashMap<>();
    private final ScheduledExecutorService later = Executors.newSingleThreadScheduledExecutor();
    private final SimpMessagingTemplate template;
    private final ObjectMapper json = new ObjectMapper();

    public Queues(SimpMessagingTemplate template) {
        this.template = template;
    }

    static String key(String queueManager, String queue) {
        return queueManager + "/" + queue;
    }

    /** Puts a message (a new id when none is given) and returns it. */
    public synchronized Msg put(String key, String id, String body) {
        Msg msg = new Msg(id == null || id.isEmpty() ? UUID.randomUUID().toString() : id, body);
        queues.computeIfAbsent(key, k -> new LinkedList<>()).add(msg);
        notifyAll();
        dispatch(key);
        return msg;
    }

    /**
     * The first message, or the first with the given id other than {@code except}, waiting up to
     * waitMillis for one; null when none came. Taken off the queue unless only browsed.
     */
    public synchronized Msg get(String key, String id, long waitMillis, boolean remove, Msg except) throws InterruptedException {
        long end = System.currentTimeMillis() + Math.max(waitMillis, 0);
        while (true) {
            for (Msg msg : queues.getOrDefault(key, new LinkedList<>())) {
                if (msg != except && (id == null || id.isEmpty() || id.equals(msg.id))) {
                    if (remove) {
                        queues.get(key).remove(msg);
                    }
                    return msg;
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
    }

    /** A new topic for a queue; its listener then receives what is put on the queue. */
    public synchronized String topicFor(String key) {
        String topic = "/topic/" + key.replace('/', '.') + "." + UUID.randomUUID();
        topicQueue.put(topic, key);
        return topic;
    }

    /** Sends the topic's listener the server's UNSUBSCRIBE. */
    public void unsubscribe(String topic) throws Exception {
        send(topic, "UNSUBSCRIBE", "", "");
    }

    private void dispatch(String key) {
        for (Map.Entry<String, String> tq : topicQueue.entrySet()) {
            if (tq.getValue().equals(key) && subscriptions.containsValue(tq.getKey())) {
                LinkedList<Msg> queue = queues.get(key);
                while (queue != null && !queue.isEmpty()) {
                    Msg msg = queue.poll();
                    try {
                        send(tq.getKey(), msg.body, msg.id, UUID.randomUUID().toString());
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }
                return;
            }
        }
    }

    private void send(String topic, String message, String messageId, String operationId) throws Exception {
        Map<String, String> frame = new HashMap<>();
        frame.put("message", message);
        frame.put("messageId", messageId);
        frame.put("operation_identification", operationId);
        System.out.println("[stub] to " + topic + ": " + frame);
        template.convertAndSend(topic, json.writeValueAsString(frame));
    }

    private static String subscription(AbstractSubProtocolEvent event) {
        StompHeaderAccessor headers = StompHeaderAccessor.wrap(event.getMessage());
        return headers.getSessionId() + " " + headers.getSubscriptionId();
    }

    @EventListener
    public synchronized void subscribed(SessionSubscribeEvent event) {
        String topic = StompHeaderAccessor.wrap(event.getMessage()).getDestination();
        subscriptions.put(subscription(event), topic);
        String key = topicQueue.get(topic);
        if (key != null) {
            // the broker registers the subscription just after this event: hand on what waits then
            later.schedule(() -> {
                synchronized (this) {
                    dispatch(key);
                }
            }, 300, TimeUnit.MILLISECONDS);
        }
    }

    @EventListener
    public synchronized void unsubscribed(SessionUnsubscribeEvent event) {
        subscriptions.remove(subscription(event));
    }

    @EventListener
    public synchronized void disconnected(SessionDisconnectEvent event) {
        List<String> gone = new ArrayList<>();
        for (String s : subscriptions.keySet()) {
            if (s.startsWith(event.getSessionId() + " ")) {
                gone.add(s);
            }
        }
        subscriptions.keySet().removeAll(gone);
    }
}
