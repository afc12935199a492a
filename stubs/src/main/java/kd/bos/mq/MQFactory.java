// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.mq;

import kd.bos.stub.Queues;

public class MQFactory {
    private static final MQFactory FACTORY = new MQFactory();

    public static MQFactory get() {
        return FACTORY;
    }

    /** A publisher to the queue of a region; its messages go to the consumer registered for it. */
    public MessagePublisher createSimplePublisher(String region, String queue) {
        return new MessagePublisher() {
            public void publish(Object message) {
                Queues.publish(region + "." + queue, message);
            }

            public void close() {
            }
        };
    }
}
