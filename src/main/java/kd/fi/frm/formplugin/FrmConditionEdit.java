/*
 * Edits a condition in a dialog that extends the designer's condition editor. On open it loads the
 * formula from the "formula" parameter into the expression, description and translated-text
 * fields, and it prepares the filter grid. On OK it rebuilds the formula from the form, translates
 * it, validates it and hands it back to the parent. Tree clicks insert field ids into the
 * expression, except ids listed in the "nonFields" parameter. tranExpression turns raw field ids
 * into tree captions; both the initial load and tranFormula use it, and tranFormula also puts the
 * filter grid's description in front.
 */
package kd.fi.frm.formplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.FormulaEditHelper;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.FormulaException;
import kd.fi.frm.common.model.ReturnData;
import kd.fi.frm.common.util.DapEntityTypeUtil;
import kd.fi.frm.common.util.EntityFieldUtil;
import kd.fi.frm.mservice.bizdata.CommonFilterAnalyseUtil;

/**
 * 通用条件编辑插件
 */
public class FrmConditionEdit extends kd.bos.designer.botp.ConditionEdit {

    public static final String TREE_VIEW_ROOT_VISIBLE = "treeViewRootVisible";
    /**
     * Custom parameter holding a JSON set of tree node ids that must not be inserted into the
     * expression.
     */
    private static final String NON_FIELDS = "nonFields";


    /**
     * Runs when the dialog opens. Filter columns come from the "filterColumns" parameter when it
     * is given, otherwise from the metadata of the entity named by "entitynumber". If neither
     * yields columns, the grid is left untouched.
     */
    public void afterCreateNewData(EventObject e) {
        String formulaJson = getView().getFormShowParameter().getCustomParam("formula");
        CRFormula formulaObj = deserialize(formulaJson);

        setFormulaObj(formulaObj);

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        // The expression tab page is removed only when hideExpression is present and true; the
        // value must be a Boolean for the cast to succeed.
        if (customParams.containsKey("hideExpression") && ((Boolean)customParams.get("hideExpression")).booleanValue()) {
            Tab tab = this.getControl("tabap_condition");
            tab.deleteControls(new String[]{"tabpageap_expression"});
        }
        String entityNumber = (String)customParams.get("entitynumber");
        List<Map<String, Object>> filterColumns = (List)customParams.get("filterColumns");

        if ((filterColumns == null) && StringUtils.isNotBlank(entityNumber)) {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
            filterColumns = DapEntityTypeUtil.getFilterColumns(entityType);
        }

        if (filterColumns != null) {
            FilterGrid filterGrid = this.getView().getControl("ffiltergrid");
            filterGrid.setFilterColumns(filterColumns);
            filterGrid.setEntityNumber(entityNumber);
        }
    }

    /**
     * Copies the formula into the three form fields. The translated text is derived from the
     * expression, so without the "treenodes" parameter the raw variable names stay in it.
     */
    protected void setFormulaObj(CRFormula formulaObj) {
        getModel().setValue("fexpression", formulaObj.getExpression());
        getModel().setValue("fdescription", formulaObj.getDescription().toString());

        String tranExpr = tranExpression(formulaObj.getExpression());
        getModel().setValue("ftranexpr", tranExpr);
    }

    /**
     * Returns a readable form of the expression. A blank expression gives "", and one without
     * variables is returned unchanged. Otherwise each variable is replaced by the text of its tree
     * node, or kept as is when the tree has no matching node.
     */
    protected String tranExpression(String expression) {

        if (StringUtils.isBlank(expression)) {
            return "";
        }
        String expressionDesc = expression;
        // The two helper passes rewrite function text first, while variables are still extracted
        // from the untouched expression.
        expressionDesc = CommonFilterAnalyseUtil.replaceFrmFunctionDesc(expressionDesc);
        expressionDesc = CommonFilterAnalyseUtil.dealFrmFunctionFormula(expressionDesc);
        String[] vars = FormulaEngine.extractVariables(expression);
        if (vars.length == 0 || StringUtils.isBlank(vars[0])) {
            return expression;
        }
        String json = getView().getFormShowParameter().getCustomParam("treenodes");
        TreeNode rootNode = new TreeNode();
        // Without the treenodes parameter an empty root is used, so every lookup misses and
        // variables keep their raw names.
        if (StringUtils.isNotBlank(json)) {
            rootNode = SerializationUtils.fromJsonString(json, TreeNode.class);
        }

        /* 按照变量长度从长到短的顺序排序 */
        List<String> orderVars = new ArrayList<>(10);
        for (int i = 0; i < vars.length; i++) {
            orderVars.add(vars[i]);
        }
        // Longest names are replaced first so that a name contained in a longer one cannot split
        // it. For example, with a.b and a.bc, a.bc becomes ###1### before a.b becomes ###2###.
        // Equal lengths fall back to reverse lexical order, which gives a fixed order.
        Collections.sort(orderVars, (String o1, String o2) -> {
            if (o1.length() > o2.length()) {
                return -1;
            } else if (o1.length() < o2.length()) {
                return 1;
            } else {
                return o2.compareTo(o1);
            }
        });

        Map<String, String> placeholderCaptions = new HashMap<>(16);
        int index = 1;
        // Replacing in two passes through numbered placeholders stops a caption inserted for one
        // variable from being matched by a later, shorter variable name.
        for (String var : orderVars) {
            String placeholder = String.format("###%s###", index);
            String varCaption = var;
            TreeNode node = rootNode.getTreeNode(var, 5);
            if (node != null)
                varCaption = node.getText();
            placeholderCaptions.put(placeholder, varCaption);
            expressionDesc = expressionDesc.replace(var, placeholder);
            index++;
        }
        for (Iterator<Map.Entry<String, String>> i = placeholderCaptions.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry<String, String> placeholderCaption = i.next();
            expressionDesc = expressionDesc.replace(placeholderCaption.getKey(), placeholderCaption.getValue());
        }
        return expressionDesc;
    }


    /**
     * OK runs the checks in checkOutEntry instead of the base handling, and any other control goes
     * to the base editor. An error from either path is shown as a notification rather than
     * propagated.
     */
    public void click(EventObject evt) {
        try {
            Control ctlSource = (Control)evt.getSource();
            // 判断点击的是否就是确定按钮
            if ("btnok".equalsIgnoreCase(ctlSource.getKey())) {
                // 此处增加检查表达式
                checkOutEntry();
            } else {
                super.click(evt);
            }
        } catch (Throwable e) {
            getView().showErrorNotification(e.getMessage());
        }
    }

    /**
     * Root visibility changes only when the treeViewRootVisible parameter is supplied; otherwise
     * the tree keeps its default.
     */
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        TreeView treeView = getControl("tv_fields");
        Boolean rootVisible = getView().getFormShowParameter().getCustomParam(TREE_VIEW_ROOT_VISIBLE);
        if (rootVisible != null) {
            treeView.setRootVisible(rootVisible.booleanValue());
        }
    }



   /**
    * Node ids found in the nonFields JSON set are ignored when clicked. Every other id is inserted
    * into fexpression through the designer helper.
    */
   public void treeNodeClick(TreeNodeEvent e) {
        //点击树节点时，检查是否是隐藏节点
       String nodeID = e.getNodeId().toString();
       String nonFieldsJson = getView().getFormShowParameter().getCustomParam(NON_FIELDS);
       if(StringUtils.isNotBlank(nonFieldsJson)) {
           Set<String> nonFieldIds = (Set<String>) SerializationUtils.fromJsonString(nonFieldsJson, Set.class);
           if(!nonFieldIds.contains(nodeID)) {
               FormulaEditHelper.insertExpression(getView(), "tv_fields", "fexpression", nodeID);
           }
       } else {
           FormulaEditHelper.insertExpression(getView(), "tv_fields", "fexpression", nodeID);
       }
    }

    /**
     * Builds a fresh formula from the form fields rather than from the opening parameter,
     * translates it, and returns it only after EntityFieldUtil accepts it. A translation error
     * keeps the dialog open and shows the message. A rejection with an empty message leaves the
     * dialog open with nothing shown.
     */
    private void checkOutEntry() {
        CRFormula formulaObj = deserialize("");
        getFormulaObj(formulaObj);
        try {
            String tranExpr = tranFormula(formulaObj);
            formulaObj.setExprTran(tranExpr);
        } catch (FormulaException exp) {
            getView().showErrorNotification(
                    String.format(ResManager.loadKDString("表达式有语法错误：%s", "FrmConditionEdit_0", "bos-designer-plugin"),
                            exp.getCause() != null ? exp.getCause().getMessage() : exp.getMessage()));
            return;
        } catch (Throwable exp) {
            getView().showErrorNotification(
                    String.format(ResManager.loadKDString("表达式有语法错误：%s", "FrmConditionEdit_0", "bos-designer-plugin"),
                            exp.getMessage()));
            return;
        }
        String currentFormId = getView().getFormShowParameter().getCustomParam("ai_button_key");
        String entitynumber = getView().getFormShowParameter().getCustomParam("entitynumber");
        String cacheValue = EntityFieldUtil.getCacheValueFromFormParameter(getView());
        // Validation also receives the ai_button_key parameter, the entity number and a cached
        // value read from the form parameters.
        ReturnData returnData = EntityFieldUtil.validateDiffEntry(formulaObj, currentFormId, entitynumber, cacheValue);
        if (returnData.isStatus()) {
            // The whole ReturnData is serialized as JSON for the parent before this dialog closes.
            getView().returnDataToParent(SerializationUtils.toJsonString(returnData));
            getView().close();
        } else if (!returnData.isStatus() && StringUtils.isNotEmpty(returnData.getMessage())) {
            getView().showTipNotification(returnData.getMessage());
        }
    }

    /**
     * Combines the filter grid and the expression. With no entity number, only the expression
     * translation is returned. Otherwise a non-empty filter's description comes first: filter text
     * A and expression text B give "A 且 B", and a blank filter text gives just B.
     */
    protected String tranFormula(CRFormula formulaObj) {
        String tranExpr = tranExpression(formulaObj.getExpression());
        //将过滤条件添加进去
        String entityNumber = getView().getFormShowParameter().getCustomParam("entitynumber");
        if (StringUtils.isBlank(entityNumber)) {
            return tranExpr;
        }
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);

        // The cast requires the object built in checkOutEntry to be a CRCondition; if it is not,
        // checkOutEntry catches the exception and reports it as a syntax error.
        FilterCondition filterCondition = ((CRCondition) formulaObj).getFilterCondition();
        if ((filterCondition != null) && (filterCondition.getFilterRow().size() > 0)) {
            FilterBuilder filterBuilder = new FilterBuilder(mainType, filterCondition);
            // Element 1 of the built script array is used as the readable filter text.
            String[] scripts = filterBuilder.buildFilterScript();
            List<String> descs = new ArrayList<>();
            if (StringUtils.isNotBlank(scripts[1])) {
                descs.add(scripts[1]);
            }
            if (StringUtils.isNotBlank(tranExpr)) {
                descs.add(tranExpr);
            }
            tranExpr = StringUtils.join(descs.toArray(), ResManager.loadKDString(" 且 ", "FrmConditionEdit_1", "bos-designer-plugin"));
        }

        return tranExpr;
    }

}
