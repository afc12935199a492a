// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.designer.botp;

import java.util.EventObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;

/**
 * The host's plug-in of the condition dialog: expression field fexpression, description
 * fdescription, filter grid ffiltergrid, field tree tv_fields (from custom param "treenodes"),
 * buttons btnok and btncancel.
 */
public class ConditionEdit extends AbstractFormPlugin implements TreeNodeClickListener {
    protected static final String KEY_EXPRESSION = "fexpression";
    protected static final String KEY_DESCRIPTION = "fdescription";
    protected static final String KEY_FILTERGRID = "ffiltergrid";
    protected static final String KEY_TREEVIEW = "tv_fields";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok", "btncancel");
        TreeView tree = getControl(KEY_TREEVIEW);
        if (tree != null) {
            tree.addTreeNodeClickListener(this);
        }
    }

    /** Shows the field tree that the opener passed as JSON. */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String json = (String) getView().getFormShowParameter().getCustomParam("treenodes");
        TreeView tree = getControl(KEY_TREEVIEW);
        if (tree != null && json != null && !json.trim().isEmpty()) {
            TreeNode root = SerializationUtils.fromJsonString(json, TreeNode.class);
            tree.addNode(root);
            tree.expand(root.getId());
        }
    }

    @Override
    public void click(EventObject evt) {
        if ("btncancel".equalsIgnoreCase(((Control) evt.getSource()).getKey())) {
            getView().close();
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        FormulaEditHelper.insertExpression(getView(), KEY_TREEVIEW, KEY_EXPRESSION, String.valueOf(e.getNodeId()));
    }

    /** The condition of the JSON; blank JSON gives an empty one. */
    protected CRFormula deserialize(String json) {
        if (json == null || json.trim().isEmpty()) {
            return new CRCondition();
        }
        return SerializationUtils.fromJsonString(json, CRCondition.class);
    }

    /** Copies the form into the object: expression, description and the filter grid's rows. */
    protected void getFormulaObj(CRFormula formula) {
        formula.setExpression((String) getModel().getValue(KEY_EXPRESSION));
        formula.getDescription().setItem(Lang.get().toString(), (String) getModel().getValue(KEY_DESCRIPTION));
        FilterGrid grid = getControl(KEY_FILTERGRID);
        if (formula instanceof CRCondition && grid != null) {
            ((CRCondition) formula).setFilterCondition(grid.getFilterCondition());
        }
    }

    /** Shows the object on the form; the product's plug-in does it in its override. */
    protected void setFormulaObj(CRFormula formula) {
    }
}
