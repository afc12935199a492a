// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.algo;

/** How a join treats rows without a match; the names are the ones the data-set viewer's help lists. */
public enum JoinType {
    INNER("InnerJoin"), LEFT("LeftJoin"), RIGHT("RightJoin"), FULL("FullJoin"), CROSS("CrossJoin");

    private final String name;

    JoinType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
