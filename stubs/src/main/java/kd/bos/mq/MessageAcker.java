// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.mq;

public interface MessageAcker {
    void ack(String messageId);

    /** The message is not taken; it is delivered again. */
    void deny(String messageId);
}
