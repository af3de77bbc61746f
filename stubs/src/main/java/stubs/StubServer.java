// Stand-in for the message server and the config service of the client library (002_com):
// start, STOMP-over-SockJS topics, acknowledgements, commands on /topic/public, configurations.
package stubs;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.ResponseEntity;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.messaging.simp.config.ChannelRegistration;
import org.springframework.messaging.simp.config.MessageBrokerRegistry;
import org.springframework.messaging.simp.stomp.StompCommand;
import org.springframework.messaging.simp.stomp.StompHeaderAccessor;
import org.springframework.messaging.support.ChannelInterceptor;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.socket.config.annotation.EnableWebSocketMessageBroker;
import org.springframework.web.socket.config.annotation.StompEndpointRegistry;
import org.springframework.web.socket.config.annotation.WebSocketMessageBrokerConfigurer;

@SpringBootApplication
@EnableWebSocketMessageBroker
@RestController
public class StubServer implements WebSocketMessageBrokerConfigurer {
    /** Every acknowledgement received, in order: batch posts and STOMP ACK ids. */
    public static final List<String> ACKS = Collections.synchronizedList(new ArrayList<>());

    @Value("${stub.endpoint}")
    private String endpoint;
    @Value("${stub.config-dir}")
    private String configDir;

    private final SimpMessagingTemplate template;
    private final Queues queues;

    public StubServer(@Lazy SimpMessagingTemplate template, @Lazy Queues queues) {
        this.template = template;
        this.queues = queues;
    }

    public static void main(String[] args) {
        SpringApplication.run(StubServer.class, args);
    }

    static void ack(String how, String ack) {
        ACKS.add(ack);
        // a long PUBLIC: answer comes gzipped
        System.out.println("[stub] ack (" + how + "): " + (ack.startsWith("PUBLIC:") && !ack.startsWith("PUBLIC:{") ? "PUBLIC:" + gunzip(ack.substring(7)) : ack));
    }

    @Override
    public void registerStompEndpoints(StompEndpointRegistry registry) {
        registry.addEndpoint("/" + endpoint).withSockJS();
    }

    @Override
    public void configureMessageBroker(MessageBrokerRegistry registry) {
        registry.enableSimpleBroker("/topic");
    }

    /** Records the ACK frames: receipts of topic messages, and the PUBLIC: answers to commands. */
    @Override
    public void configureClientInboundChannel(ChannelRegistration registration) {
        registration.interceptors(new ChannelInterceptor() {
            @Override
            public Message<?> preSend(Message<?> message, MessageChannel channel) {
                StompHeaderAccessor headers = StompHeaderAccessor.wrap(message);
                if (StompCommand.ACK.equals(headers.getCommand())) {
                    ack("stomp", headers.getFirstNativeHeader("id"));
                }
                return message;
            }
        });
    }

    public static String gunzip(String base64) {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(base64)))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return base64;
        }
    }

    /** Sends a command on /topic/public ("CHECK", "STOP_SUB:topic", "START_SUB:topic"); returns its id. */
    @PostMapping("/admin/public")
    public String command(@RequestBody String command) {
        String id = UUID.randomUUID().toString();
        System.out.println("[stub] to /topic/public: " + id + ":" + command);
        template.convertAndSend("/topic/public", id + ":" + command);
        return id;
    }

    /** Sends the server's UNSUBSCRIBE to a topic's listener. */
    @PostMapping("/admin/unsubscribe")
    public String unsubscribe(@RequestBody String topic) throws Exception {
        queues.unsubscribe(topic);
        return topic;
    }

    @GetMapping("/admin/acks")
    public List<String> acks() {
        return ACKS;
    }

    /** The config service: {"configurations": {...}} from {config-dir}/{appId}/{cluster}/{namespace}.properties. */
    @GetMapping("/configs/{appId}/{cluster}/{namespace}")
    public ResponseEntity<Map<String, Map<Object, Object>>> configs(@PathVariable String appId, @PathVariable String cluster,
            @PathVariable String namespace) throws Exception {
        Path file = Paths.get(configDir, appId, cluster, namespace + ".properties");
        if (!Files.isRegularFile(file)) {
            return ResponseEntity.notFound().build();
        }
        Properties configurations = new Properties();
        try (InputStream in = new FileInputStream(file.toFile())) {
            configurations.load(in);
        }
        return ResponseEntity.ok(Collections.singletonMap("configurations", configurations));
    }
}
