/*
 * Splits one side's bills and voucher lines into groups in three passes. First, a union-find over
 * all indices (bills first, then lines) joins each voucher line to every bill whose entity and id
 * match its source bill, so lines and bills that share sources end up in one group. Next, each
 * leftover bill takes the first leftover line with the same currency, amount and dimensions.
 * Anything still alone becomes a one-member group, and finally all groups are sorted by an order
 * key.
 */
package kd.fi.frm.mservice.impl.detail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.fi.frm.common.enums.DetailDataTypeEnum;

/**
 * 单据与凭证分录的配对（同一方向）：凭证分录按来源单据连到其单据，连在一起的成一组；
 * 余下的单据与凭证分录按币别、维度与金额一对一配对；再余下的各自成组
 */
final class DetailMatcher {
    /** Paired through the voucher's source bill. */
    static final int BY_SOURCE = 1;
    /** Paired by dimensions and amount. */
    static final int BY_AMOUNT = 2;
    /**
     * Neither pass paired this bill or line, so a group of this kind has exactly one member.
     */
    static final int UNMATCHED = 0;

    /** Bills and voucher lines that belong together. */
    static final class Group {
        final List<DetailLine> bills = new ArrayList<>(1);
        final List<DetailLine> lines = new ArrayList<>(1);
        /**
         * This is BY_SOURCE, BY_AMOUNT or UNMATCHED, set by the pass that built the group.
         */
        int sourceType;
        /**
         * This is the sort key match fills in; smaller values come first.
         */
        int order;

        BigDecimal getBizAmount() {
            return sum(bills);
        }

        BigDecimal getGlAmount() {
            return sum(lines);
        }

        /** Both sides are there and their amounts agree. */
        boolean isEqual() {
            // An empty side makes the group unequal even when the other side sums to zero.
            // compareTo ignores scale, so 100.0 equals 100.00.
            return !bills.isEmpty() && !lines.isEmpty() && getBizAmount().compareTo(getGlAmount()) == 0;
        }

        /** The kind of difference; null when the group agrees. */
        DetailDataTypeEnum getDetailType() {
            if (isEqual()) {
                return null;
            }
            // No voucher lines gives HAND_BILL, no bills gives HAND_VCH, and both sides with
            // different sums gives NOT_EQUAL.
            return lines.isEmpty() ? DetailDataTypeEnum.HAND_BILL : bills.isEmpty() ? DetailDataTypeEnum.HAND_VCH
                    : DetailDataTypeEnum.NOT_EQUAL;
        }

        private static BigDecimal sum(List<DetailLine> items) {
            BigDecimal total = BigDecimal.ZERO;
            for (DetailLine item : items) {
                total = total.add(item.amount);
            }
            return total;
        }
    }

    private DetailMatcher() {
    }

    /** The groups of the bills and voucher lines, in the order of their first bill, then of their first line. */
    static List<Group> match(List<DetailLine> bills, List<DetailLine> lines) {
        int size = bills.size() + lines.size();
        int[] parent = new int[size];
        for (int i = 0; i < size; i++) {
            parent[i] = i;
        }
        // Several bill entries can share one entity and id, so each key holds a list, and a line
        // is joined to all of them.
        Map<String, List<Integer>> billsById = new HashMap<>();
        for (int i = 0; i < bills.size(); i++) {
            billsById.computeIfAbsent(key(bills.get(i).entity, bills.get(i).id), k -> new ArrayList<>()).add(i);
        }
        boolean[] linked = new boolean[size];
        for (int i = 0; i < lines.size(); i++) {
            DetailLine line = lines.get(i);
            // A line with no source id, or whose source is not among these bills, stays unlinked
            // and is left for the later passes.
            List<Integer> sources = line.sourceBillId == 0L ? null : billsById.get(key(line.sourceEntity, line.sourceBillId));
            if (sources == null) {
                continue;
            }
            int lineIndex = bills.size() + i;
            linked[lineIndex] = true;
            for (int billIndex : sources) {
                linked[billIndex] = true;
                // Joining is transitive: two lines from one bill, or one line whose source has two
                // bill entries, all land in a single group.
                union(parent, lineIndex, billIndex);
            }
        }
        Map<Integer, Group> byRoot = new LinkedHashMap<>();
        List<Group> groups = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            if (!linked[i]) {
                continue;
            }
            // Walking the indices in order keeps each group's bills and lines in list order, and
            // the root map yields one group per connected set.
            Group group = byRoot.computeIfAbsent(find(parent, i), r -> {
                Group g = new Group();
                g.sourceType = BY_SOURCE;
                groups.add(g);
                return g;
            });
            add(group, bills, lines, i);
        }
        // what no source links: one bill with one line of the same currency, dimensions and amount
        boolean[] taken = linked.clone();
        // In this greedy pass, bills are tried in order and each takes the first free line that
        // fits, so no line is used twice.
        for (int b = 0; b < bills.size(); b++) {
            if (taken[b]) {
                continue;
            }
            DetailLine bill = bills.get(b);
            for (int l = 0; l < lines.size(); l++) {
                DetailLine line = lines.get(l);
                // Objects.equals lets two null currencies match.
                if (!taken[bills.size() + l] && Objects.equals(bill.currency, line.currency)
                        && bill.amount.compareTo(line.amount) == 0 && sameDims(bill, line)) {
                    taken[b] = true;
                    taken[bills.size() + l] = true;
                    Group group = new Group();
                    group.sourceType = BY_AMOUNT;
                    group.bills.add(bill);
                    group.lines.add(line);
                    // The order is the bill's index, the same key that the other groups with bills
                    // get below.
                    group.order = b;
                    groups.add(group);
                    break;
                }
            }
        }
        for (int i = 0; i < size; i++) {
            if (!taken[i]) {
                Group group = new Group();
                group.sourceType = UNMATCHED;
                add(group, bills, lines, i);
                groups.add(group);
            }
        }
        for (Group group : groups) {
            if (group.sourceType != BY_AMOUNT) {
                group.order = group.bills.isEmpty() ? size + lines.indexOf(group.lines.get(0)) : bills.indexOf(group.bills.get(0));
            }
        }
        // The result runs in bill position, followed by the voucher-only groups in line order.
        Collections.sort(groups, Comparator.comparingInt(g -> g.order));
        return groups;
    }

    private static void add(Group group, List<DetailLine> bills, List<DetailLine> lines, int index) {
        if (index < bills.size()) {
            group.bills.add(bills.get(index));
        } else {
            group.lines.add(lines.get(index - bills.size()));
        }
    }

    /** Every dimension that both have a value for holds the same value. */
    private static boolean sameDims(DetailLine bill, DetailLine line) {
        // Only positions both lists have are compared, and a null on either side counts as a
        // match, so a missing dimension never blocks a pair.
        for (int i = 0; i < bill.assistValues.size() && i < line.assistValues.size(); i++) {
            Long billValue = bill.assistValues.get(i);
            Long lineValue = line.assistValues.get(i);
            if (billValue != null && lineValue != null && !billValue.equals(lineValue)) {
                return false;
            }
        }
        return true;
    }

    private static String key(String entity, long id) {
        // A null entity counts as empty text, so the key is "#" followed by the id.
        return (entity == null ? "" : entity) + "#" + id;
    }

    private static int find(int[] parent, int i) {
        while (parent[i] != i) {
            // This is path halving: each step points the node at its grandparent, which shortens
            // later lookups.
            parent[i] = parent[parent[i]];
            i = parent[i];
        }
        return i;
    }

    private static void union(int[] parent, int a, int b) {
        // The root of a is hung under the root of b. For indices that are already joined this
        // changes nothing.
        parent[find(parent, a)] = find(parent, b);
    }
}
