// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.entity.property;

/** An entry whose rows form a tree (pid, rid). */
public class TreeEntryProp extends EntryProp {
}
