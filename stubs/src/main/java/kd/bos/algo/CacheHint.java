// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.algo;

/** How long a cached data set is kept; the stand-in keeps it for the process. */
public class CacheHint {
}
