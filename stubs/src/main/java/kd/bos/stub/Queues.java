// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.stub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import org.apache.commons.io.IOUtils;

/**
 * The stand-in's message queues. An app registers its consumers in the resources mq/consumers.properties
 * ("region.queue=class"). A published message is copied as the host sends it (serialized) and
 * delivered to a new consumer on a worker thread; a denied message is delivered again.
 */
public final class Queues {
    private static final Log LOG = LogFactory.getLog(Queues.class);
    private static final ExecutorService WORKERS = Executors.newFixedThreadPool(4, r -> {
        Thread thread = new Thread(r, "mq-consumer");
        thread.setDaemon(true);
        return thread;
    });
    private static final AtomicInteger PENDING = new AtomicInteger();
    private static final AtomicLong IDS = new AtomicLong();
    private static Properties consumers;

    private Queues() {
    }

    public static void publish(String queue, Object message) {
        String className = consumers().getProperty(queue);
        if (className == null) {
            throw new IllegalArgumentException("no consumer for queue " + queue);
        }
        deliver(className, copy(message), String.valueOf(IDS.incrementAndGet()), false);
    }

    /** Runs work on a worker thread; the queues count as busy until it ends. */
    public static void runInBackground(Runnable work) {
        PENDING.incrementAndGet();
        WORKERS.submit(() -> {
            try {
                work.run();
            } finally {
                PENDING.decrementAndGet();
            }
        });
    }

    /** Whether every message published so far has been taken, and all background work has ended. */
    public static boolean isIdle() {
        return PENDING.get() == 0;
    }

    private static void deliver(String className, Object message, String id, boolean resend) {
        PENDING.incrementAndGet();
        WORKERS.submit(() -> {
            boolean[] denied = {false};
            try {
                MessageConsumer consumer = (MessageConsumer) Class.forName(className).getDeclaredConstructor().newInstance();
                consumer.onMessage(message, id, resend, new MessageAcker() {
                    // ack does nothing in this stub, so acknowledging a message has no effect,
                    // unlike the platform's acker, which confirms the message to the queue; here
                    // only deny changes what happens next.
                    public void ack(String messageId) {
                    }

                    public void deny(String messageId) {
                        denied[0] = true;
                    }
                });
            } catch (Throwable e) {
                LOG.error("consumer " + className + " failed: " + e);
            } finally {
                if (denied[0]) {
                    deliver(className, message, id, true);
                }
                PENDING.decrementAndGet();
            }
        });
    }

    private static Object copy(Object message) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(message);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                return in.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException("message cannot be sent: " + e, e);
        }
    }

    private static synchronized Properties consumers() {
        if (consumers == null) {
            consumers = new Properties();
            try {
                for (URL url : Collections.list(Queues.class.getClassLoader().getResources("mq/consumers.properties"))) {
                    consumers.load(new StringReader(IOUtils.toString(url, java.nio.charset.StandardCharsets.UTF_8)));
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return consumers;
    }
}
