/*
 * Drives a formula editor dialog. On bind it builds a field tree from the entity in
 * "entitynumber", shows it, and caches it as JSON in the page cache under "treenodes"; every later
 * translation and search reads that cached tree. Tree clicks and the operator buttons append
 * space-separated tokens to fexpression, and each change to fexpression is translated again into
 * ftranexpr1 through BuildTree. OK checks the expression syntax, attaches the translated text,
 * validates through EntityFieldUtil and returns the result to the parent. Cancel drops the cached
 * trees and closes the dialog.
 */
package kd.fi.frm.formplugin;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.FormulaException;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.frm.common.model.ReturnData;
import kd.fi.frm.common.util.BuildTree;
import kd.fi.frm.common.util.EntityFieldUtil;
import kd.fi.frm.common.util.ExpressionType;

/**
 * 公式编辑界面组件
 *
 */
public class FrmFormulaEdit extends AbstractFormPlugin implements TreeNodeClickListener, SearchEnterListener {

    // 树型结构是否展开根节点属性
    public static final String TREE_VIEW_ROOT_VISIBLE = "treeViewRootVisible";
    // 树相关自定义参数
    public static final String CustParamKey_TreeNodes = "treenodes";
    // 描述
    private static final String Key_FDescription = "fdescription";
    // 表达式
    private static final String Key_FExpression = "fexpression";
    // 中文解释
    private static final String Key_FTranExpr = "ftranexpr1";
    // 确定按钮
    private static final String Key_btnOK = "btnok";
    // 返回按钮
    private static final String Key_btnCancel = "btncancel";
    // 树型结构标识
    private static final String Key_TreeView = "tv_fields";
    // 函数定义标识
    private static final String BUILD = "build";

    // 实体编码KEY
    public static final String CustParamKey_EntityNumber = "entitynumber";
    //函数类型
    public static final String CustParamKey_FunctionTypes = "functiontypes";

    /**
     * Registers click handling for OK, Cancel and the operator buttons, node-click handling for
     * the field tree, and Enter handling for the search box when the form has one.
     */
    @Override
    public void initialize() {
        super.initialize();

        // 增加事件处理
        addClickListeners(Key_btnOK, Key_btnCancel);
        addClickListeners("btnadd", "btnsubtraction", "btnmultiplication", "btndivison", "btnequal",
                "btnnotequal", "btnlessthen", "btnmorethen", "btnlessequal", "btnmoreequal", "btnand", "btnor",
                "btnleft", "btnright", "clr");
        TreeView tv = this.getView().getControl(Key_TreeView);
        tv.addTreeNodeClickListener(this);
        Search search = this.getView().getControl("searchfield");
        if (search != null)
            search.addEnterListener(this);

    }

    /**
     * A blank formula parameter leaves the fields empty. Otherwise the expression and description
     * are loaded, and afterBindData is called here so the tree is in the page cache before the
     * translation is computed. The cache check at the top of afterBindData keeps a second call
     * from building the tree again.
     */
    @Override
    public void afterCreateNewData(EventObject e) {

        String formulaJson = getView().getFormShowParameter().getCustomParam("formula");

        if (StringUtils.isBlank(formulaJson)) {
            return;
        }

        CRFormula crFormula = SerializationUtils.fromJsonString(formulaJson, CRFormula.class);
        getModel().setValue(Key_FExpression, crFormula.getExpression());
        getModel().setValue(Key_FDescription, crFormula.getExprDesc());

        afterBindData(e);

        String json = getPageCache().get(CustParamKey_TreeNodes);
        String tranExpr = BuildTree.tranExpression(crFormula.getExpression(), json);
        getModel().setValue(Key_FTranExpr, tranExpr);

    }

    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // afterCreateNewData may have built the tree already; the host's own bind step then adds nothing.
        if (getPageCache().get(CustParamKey_TreeNodes) != null) {
            return;
        }
        // The expressionType parameter must name an ExpressionType constant; a missing one becomes
        // the text "null", which valueOf rejects.
        Object id = this.getView().getFormShowParameter().getCustomParam(CustParamKey_EntityNumber);
        ExpressionType expressionType = ExpressionType
                .valueOf(getView().getFormShowParameter().getCustomParam("expressionType") + "");
        TreeNode rootNode = new TreeNode();
        TreeNode rootNode_nottext = new TreeNode();
        if (StringUtils.isNotBlank((String) id)) {
            MainEntityType srcMainET = MetadataServiceHelper.getDataEntityType((String) id);
            String onlyAmount= this.getView().getFormShowParameter().getCustomParam("onlyamount");
            Class clazz=null;
            // Sets the field filter for the tree. For Formula expressions, the tree lists only
            // amount fields when onlyamount parses as true (the text "true" in any case), and
            // decimal fields otherwise. Other expression types get no class filter.
            if(Boolean.parseBoolean(onlyAmount)){
                clazz= ExpressionType.Formula == expressionType ? AmountProp.class: null;
            }else{
                clazz=ExpressionType.Formula == expressionType ? DecimalProp.class: null;
            }
            rootNode = BuildTree.buildTree(srcMainET, "fexplanation", expressionType, true, clazz, false);

           // A second tree is cached under treenodes_nottext; it is always built as a Formula tree
           // with no field-class filter.
           rootNode_nottext=BuildTree.buildTree(srcMainET, "fexplanation", ExpressionType.Formula, true, null, false);
            getPageCache().put("treenodes_nottext", SerializationUtils.toJsonString(rootNode_nottext));
        }

        // With a blank entity number an empty root is cached and shown, so translation and search
        // find no captions.
        getPageCache().put(CustParamKey_TreeNodes, SerializationUtils.toJsonString(rootNode));
        TreeView tree = this.getView().getControl(Key_TreeView);
        tree.addNode(rootNode);
        tree.expand(rootNode.getId());

    }

    /**
     * The base handler runs first for every click; the key then selects OK, Cancel or an operator
     * token.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctlSource = (Control) evt.getSource();
        // 判断点击的是否就是确定按钮
        if (Key_btnOK.equalsIgnoreCase(ctlSource.getKey())) {
            // 此处增加检查表达式
            // 缓存定义对象的JSON字符串
            String formulaJson = getView().getFormShowParameter().getCustomParam("formula");
            // Reusing the opening formula keeps whatever else it carries. getFormulaObj then
            // overwrites only the expression and the description.
            CRFormula formulaObj = deserialize(formulaJson);
            getFormulaObj(formulaObj);
            try {
                // 检查表达式
                if (StringUtils.isNotBlank(formulaObj.getExpression())) {
                    // extractVariables is called only as a syntax check: a malformed expression
                    // throws, is reported below, and keeps the dialog open.
                    FormulaEngine.extractVariables(formulaObj.getExpression());
                }
                // A translation already on the form, kept current by propertyChanged, is used as
                // is. It is recomputed from the cached tree only when the field is blank.
                if (StringUtils.isBlank(getModel().getValue(Key_FTranExpr))) {
                    String json = getPageCache().get(CustParamKey_TreeNodes);
                    String tranExpr = BuildTree.tranExpression(formulaObj.getExpression(), json);
                    formulaObj.setExprTran(tranExpr);
                }
                else {
                    formulaObj.setExprTran((String) getModel().getValue(Key_FTranExpr));
                }

            } catch (FormulaException exp) {
                getView().showErrorNotification(
                        String.format(ResManager.loadKDString("表达式有语法错误：%s", "AiFormulaEdit_0", "bos-designer-plugin"),
                                exp.getCause() != null ? exp.getCause().getMessage() : exp.getMessage()));
                return;
            } catch (Throwable exp) {
                getView().showErrorNotification(
                        String.format(ResManager.loadKDString("表达式有语法错误：%s", "AiFormulaEdit_0", "bos-designer-plugin"),
                                exp.getMessage()));
                return;
            }
            String currentFormId = getView().getFormShowParameter().getCustomParam("ai_button_key");
            String entitynumber = getView().getFormShowParameter().getCustomParam(CustParamKey_EntityNumber);
            String cacheValue = EntityFieldUtil.getCacheValueFromFormParameter(getView());
            // Success sends the serialized ReturnData to the parent and closes the dialog. A
            // failure shows its message, and a failure without a message shows nothing.
            ReturnData returnData = EntityFieldUtil.validateDiffEntry(formulaObj, currentFormId, entitynumber, cacheValue);
            if (returnData.isStatus()) {
                getView().returnDataToParent(SerializationUtils.toJsonString(returnData));
                getView().close();
            } else if (!returnData.isStatus() && StringUtils.isNotEmpty(returnData.getMessage())) {
                getView().showTipNotification(returnData.getMessage());
            }
        } else if (Key_btnCancel.equalsIgnoreCase(ctlSource.getKey())) {
            // Both cached trees are removed from the page cache before the dialog closes.
            getPageCache().remove(CustParamKey_TreeNodes);
            getPageCache().remove("treenodes_nottext");
            getView().close();

        } else {
            // Every other key, including the operator buttons, goes to clickCompareButton, where
            // unknown keys change nothing.
            clickCompareButton(ctlSource.getKey());

        }

    }

    /**
     * 将界面上的表达式和描述写入公式对象
     *
     * @param formulaObj
     */
    protected void getFormulaObj(CRFormula formulaObj) {
        String expression = (String) getModel().getValue(Key_FExpression);
        formulaObj.setExpression(expression);

        String desc = (String) getModel().getValue(Key_FDescription);
        // The description is stored only under the default language key.
        formulaObj.getDescription().setItem(Lang.defaultLang().toString(), desc);
    }

    /**
     * 根据传入的定义JSON字符串生成定义的对象
     * 
     * @param json
     * @return
     */
    protected CRFormula deserialize(String json) {
        CRFormula formulaObj = null;
        // A blank JSON gives a new, empty formula rather than null, so callers can fill it
        // directly.
        if (StringUtils.isBlank(json)) {
            formulaObj = new CRFormula();
        } else {

            formulaObj = SerializationUtils.fromJsonString(json, CRFormula.class);
        }

        return formulaObj;
    }

    @Override
    public void treeNodeClick(TreeNodeEvent event) {
        String expression = (String) getModel().getValue(Key_FExpression);
        // The node id, not its caption, is appended after one space: expression "a" and node "b.c"
        // give "a b.c".
        expression = expression + " " + event.getNodeId();
        getModel().setValue(Key_FExpression, expression);

    }

    @Override
    public void treeNodeDoubleClick(TreeNodeEvent e) {

    }

    private void clickCompareButton(String compareKey) {
        String compareValue = "";
        // Each operator button maps to one token appended after a space; for example, "a" followed
        // by btnnotequal gives "a <>". Equality is written "==" and inequality "<>".
        switch (compareKey) {
            case "btnadd":
                compareValue = "+";
                break;
            case "btnsubtraction":
                compareValue = "-";
                break;
            case "btnmultiplication":
                compareValue = "*";
                break;
            case "btndivison":
                compareValue = "/";
                break;
            case "btnequal":
                compareValue = "==";
                break;
            case "btnnotequal":
                compareValue = "<>";
                break;
            case "btnlessthen":
                compareValue = "<";
                break;
            case "btnmorethen":
                compareValue = ">";
                break;
            case "btnlessequal":
                compareValue = "<=";
                break;
            case "btnmoreequal":
                compareValue = ">=";
                break;
            case "btnand":
                compareValue = "and";
                break;
            case "btnor":
                compareValue = "or";
                break;
            case "btnleft":
                compareValue = "(";
                break;
            case "btnright":
                compareValue = ")";
                break;
            case "clr":
                compareValue = "";
                // 清空公式
                getModel().setValue(Key_FExpression, "");
                break;
            default:
                break;
        }
        if (!StringUtils.isBlank(compareValue)) {
            String expression = (String) getModel().getValue(Key_FExpression);
            expression = expression + " " + compareValue;
            getModel().setValue(Key_FExpression, expression);
        }

    }

    /**
     * 表达式字段变化事件 自动进行公式转化
     * 
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        super.propertyChanged(e);
        // Only changes to fexpression are translated again, which keeps ftranexpr1 current for the
        // OK handler.
        if (e.getProperty().getName().equalsIgnoreCase(Key_FExpression)) {

            String expression = (String) getModel().getValue(Key_FExpression);
            String tranExpr = "";
            try {
                String json = getPageCache().get(CustParamKey_TreeNodes);
                tranExpr = BuildTree.tranExpression(expression, json);
            } catch (FormulaException exp) {
                // A parse error puts the engine's message in the translation field, and any other
                // error puts a fixed localized text there, so a failed translation never stops the
                // edit.
                tranExpr = exp.getMessage();

            } catch (Throwable exp) {
                tranExpr = ResManager.loadKDString("表达式语法解析错误，自动翻译失败", "ExpressionEdit_0", "fi-ai-formplugin");
            }
            getModel().setValue(Key_FTranExpr, tranExpr);
        }

    }

    @Override
    public void search(SearchEnterEvent evt) {

        Search search = (Search) evt.getSource();
        String json = getPageCache().get(CustParamKey_TreeNodes);
        // Search runs only for the searchfield control and only once a tree has been cached.
        if (StringUtils.equals("searchfield", search.getKey()) && StringUtils.isNotBlank(json)) {

            String searchText = evt.getText();
            TreeNode rootNode = SerializationUtils.fromJsonString(json, TreeNode.class);
            TreeView tree = this.getView().getControl(Key_TreeView);
            // The cached tree is deserialized afresh on each search, and the node returned by
            // BuildTree.searchTree is pushed to the view through updateNode.
            TreeNode treeNode = BuildTree.searchTree(searchText, rootNode);
            tree.updateNode(treeNode);
        }
    }

}
