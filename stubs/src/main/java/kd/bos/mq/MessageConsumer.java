// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.mq;

public interface MessageConsumer {
    void onMessage(Object message, String messageId, boolean resend, MessageAcker acker);
}
