// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.mq;

public interface MessagePublisher {
    void publish(Object message);

    void close();
}
