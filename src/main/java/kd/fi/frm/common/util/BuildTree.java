package kd.fi.frm.common.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.formula.FormulaEngine;

/**
 * 公式编辑的字段树：构建、查找，以及把表达式中的字段翻译为字段名称
 */
public class BuildTree {
    // deep enough for root > bill > entry > sub-entry > field
    private static final int DEPTH = 10;

    /**
     * The expression with each variable replaced by the text of its node in the tree (JSON of a
     * TreeNode); variables without a node, and quoted texts, stay as written. A syntax error throws
     * the engine's FormulaException.
     */
    public static String tranExpression(String expression, String treeNodesJson) {
        if (StringUtils.isBlank(expression)) {
            return "";
        }
        Set<String> vars = new LinkedHashSet<>();
        for (String var : FormulaEngine.extractVariables(expression)) {
            if (StringUtils.isNotBlank(var)) {
                vars.add(var.trim());
            }
        }
        if (vars.isEmpty()) {
            return expression;
        }
        TreeNode root = StringUtils.isBlank(treeNodesJson) ? new TreeNode()
                : SerializationUtils.fromJsonString(treeNodesJson, TreeNode.class);
        List<String> names = new ArrayList<>(vars);
        // longer first, so that "a.b" is never taken for the start of "a.b.c"
        names.sort((a, b) -> b.length() - a.length());
        StringBuilder alternation = new StringBuilder();
        for (String name : names) {
            alternation.append(alternation.length() == 0 ? "" : "|").append(Pattern.quote(name));
        }
        Pattern token = Pattern.compile("('[^']*'|\"[^\"]*\")|(?<![\\w.])(" + alternation + ")(?![\\w.])");
        Matcher matcher = token.matcher(expression);
        StringBuffer text = new StringBuffer(expression.length());
        while (matcher.find()) {
            String replacement = matcher.group(1);
            if (replacement == null) {
                TreeNode node = root.getTreeNode(matcher.group(2), DEPTH);
                replacement = node == null || StringUtils.isBlank(node.getText()) ? matcher.group(2) : node.getText();
            }
            matcher.appendReplacement(text, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(text);
        return text.toString();
    }

    /**
     * The field tree of the entity under a root node of that id: the bill node with its header
     * fields (id = field key) and, with readEntry, its entries with their fields (id =
     * "entry.key"). With fieldType only fields of that class, and entries that have some. With
     * openAll every node is opened, else the root and the bill node.
     */
    public static TreeNode buildTree(MainEntityType type, String rootId, ExpressionType exprType, boolean readEntry,
                                     Class<?> fieldType, boolean openAll) {
        EntityFieldTreeOption option = EntityFieldTreeOption.create();
        option.setEntityType(type);
        option.setReadEntryEntity(readEntry);
        option.setExprType(exprType);
        option.setFieldType(fieldType);
        EntityFieldTreeResult result = EntityTreeUtil.getEntityFieldNodes(option);
        List<TreeNode> nodes = result.getNodes();
        if (fieldType != null) {
            removeEmptyEntries(nodes, result.getNonFields(), type.getName());
        }
        TreeNode root = EntityTreeUtil.buildBillTree(nodes);
        if (StringUtils.isNotBlank(rootId)) {
            root.setId(rootId);
            if (root.getChildren() != null) {
                for (TreeNode child : root.getChildren()) {
                    child.setParentid(rootId);
                }
            }
        }
        for (TreeNode node : nodes) {
            node.setIsOpened(node.getChildren() != null && (openAll || type.getName().equals(node.getId())));
        }
        root.setIsOpened(true);
        return root;
    }

    private static void removeEmptyEntries(List<TreeNode> nodes, Set<String> groupIds, String headId) {
        boolean removed = true;
        while (removed) {
            Set<String> parents = new HashSet<>();
            for (TreeNode node : nodes) {
                parents.add(node.getParentid());
            }
            removed = nodes.removeIf(node -> groupIds.contains(node.getId()) && !headId.equals(node.getId())
                    && !parents.contains(node.getId()));
        }
    }

    /**
     * A copy of the tree holding the nodes whose text or id contains the text (ignoring case),
     * each with all below it, and the nodes above them, opened. A blank text gives the tree as it is.
     */
    public static TreeNode searchTree(String text, TreeNode root) {
        if (root == null || StringUtils.isBlank(text)) {
            return root;
        }
        TreeNode found = filter(root, text.trim().toLowerCase());
        if (found == null) {
            found = copy(root);
            found.setIsOpened(true);
        }
        return found;
    }

    private static TreeNode filter(TreeNode node, String text) {
        if (matches(node, text)) {
            return node;
        }
        TreeNode copy = null;
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                TreeNode kept = filter(child, text);
                if (kept != null) {
                    if (copy == null) {
                        copy = copy(node);
                        copy.setIsOpened(true);
                    }
                    copy.addChild(kept);
                }
            }
        }
        return copy;
    }

    private static boolean matches(TreeNode node, String text) {
        return node.getText() != null && node.getText().toLowerCase().contains(text)
                || node.getId() != null && node.getId().toLowerCase().contains(text);
    }

    private static TreeNode copy(TreeNode node) {
        TreeNode copy = new TreeNode(node.getParentid(), node.getId(), node.getText());
        return copy;
    }
}
