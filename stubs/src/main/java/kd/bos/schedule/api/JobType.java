// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME
}
