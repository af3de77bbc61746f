// Stand-in for the message server: the HTTP JSON calls of the client library (002_com).
package stubs;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Replies are {code, msg, data, operation_identification}; code "1" is success. Error codes:
 * SDK20209 no queue manager name, SDK20211 unknown cid, SDK20212 no message within waitInterval,
 * SDK20213 unknown call. The paths with the suffix "Test" do the same work as the others.
 */
@RestController
public class AllerioController {
    private final Queues queues;
    // cid -> queue manager
    private final Map<String, String> connections = new ConcurrentHashMap<>();

    public AllerioController(Queues queues) {
        this.queues = queues;
    }

    static Map<String, Object> result(String code, String msg, Map<String, Object> data) {
        Map<String, Object> result = new HashMap<>();
        result.put("code", code);
        result.put("msg", msg);
        result.put("data", data);
        result.put("operation_identification", UUID.randomUUID().toString());
        return result;
    }

    static String text(Map<String, Object> vo, String name) {
        Object value = vo.get(name);
        return value == null ? null : value.toString();
    }

    static long number(Map<String, Object> vo, String name) {
        Object value = vo.get(name);
        return value == null ? 0 : ((Number) value).longValue();
    }

    @PostMapping("/allerioServer/batchReceiveAck")
    public Map<String, Object> batchReceiveAck(@RequestBody String receipts) {
        StubServer.ack("batch", receipts);
        return result("1", "success", null);
    }

    @PostMapping("/allerioServer/{operation}")
    public Map<String, Object> operation(@PathVariable String operation, @RequestBody Map<String, Object> vo) throws InterruptedException {
        String op = operation.endsWith("Test") ? operation.substring(0, operation.length() - 4) : operation;
        Map<String, Object> data = new HashMap<>();
        if (op.equals("clientDisconnect")) {
            return connections.remove(String.valueOf(vo.get("cid"))) != null ? result("1", "success", null)
                    : result("SDK20211", "connection not found", null);
        }
        // these calls name their queue manager and get a new cid; the others come with a cid
        boolean named = op.startsWith("serverCompose") || op.equals("serverConnect") || op.equals("getTopicUrl");
        String qm = named ? text(vo, "queueManagerName") : connections.get(String.valueOf(vo.get("cid")));
        if (!named && qm == null) {
            return result("SDK20211", "connection not found", null);
        }
        if (qm == null || qm.isEmpty()) {
            return result("SDK20209", "queue manager name is empty", null);
        }
        if (named) {
            String cid = UUID.randomUUID().toString();
            connections.put(cid, qm);
            data.put("cid", cid);
        }
        String queue = Queues.key(qm, op.equals("getTopicUrl") ? text(vo, "queueName") : text(vo, "dataChannel"));
        String id = text(vo, "messageId");
        long wait = number(vo, "waitInterval");
        Queues.Msg msg;
        switch (op.replace("Compose", "")) {
            case "serverConnect":
                return result("1", "success", data);
            case "getTopicUrl":
                data.put("topicUrl", queues.topicFor(queue));
                return result("1", "success", data);
            case "serverPutMsg":
            case "serverPutMsgWithId":
                data.put("messageId", queues.put(queue, id, text(vo, "message")).id);
                return result("1", "success", data);
            case "serverGetMsg":
            case "serverGetMsgById":
                msg = queues.get(queue, id, wait, true, null);
                break;
            case "serverBrowseMsg":
            case "serverBrowseMsgById":
                msg = queues.get(queue, id, wait, false, null);
                break;
            case "serverPutAndGetMsg":
            case "serverPutWithIdAndGetMsg":
                // request and reply on one channel: the reply is the message put with the request's id
                Queues.Msg request = queues.put(queue, id, text(vo, "message"));
                msg = queues.get(queue, request.id, wait, true, request);
                break;
            default:
                return result("SDK20213", "unknown call " + operation, null);
        }
        if (msg == null) {
            return result("SDK20212", "no message within " + wait + " ms", null);
        }
        data.put("messageId", msg.id);
        data.put("message", msg.body);
        return result("1", "success", data);
    }

    /** Simple MQ: queues named by queue manager and queue name; put2get takes "put#get". */
    @PostMapping("/simple-mq/{operation}")
    public Map<String, Object> simpleMq(@PathVariable String operation, @RequestBody Map<String, Object> vo) throws InterruptedException {
        String qm = text(vo, "queueManager");
        String[] names = String.valueOf(vo.get("queueName")).split("#");
        long wait = number(vo, "waitInterval");
        Map<String, Object> data = new HashMap<>();
        Queues.Msg msg;
        if (operation.equals("put")) {
            msg = queues.put(Queues.key(qm, names[0]), text(vo, "msgId"), text(vo, "xml"));
        } else if (operation.equals("get")) {
            msg = queues.get(Queues.key(qm, names[0]), text(vo, "msgId"), wait, true, null);
        } else if (operation.equals("put2get") && names.length == 2) {
            // the request goes to the put queue, the reply is the first message on the get queue
            queues.put(Queues.key(qm, names[0]), null, text(vo, "xml"));
            msg = queues.get(Queues.key(qm, names[1]), null, wait, true, null);
        } else {
            return result("SDK20213", "unknown call " + operation, null);
        }
        if (msg == null) {
            return result("SDK20212", "no message within " + wait + " ms", null);
        }
        data.put("msgId", msg.id);
        data.put("xml", operation.equals("put") ? null : msg.body);
        return result("1", "success", data);
    }
}
