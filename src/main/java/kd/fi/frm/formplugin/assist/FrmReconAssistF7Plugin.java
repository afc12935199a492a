/*
 * Lets the user pick reconciliation assist factors from two trees: base data (entity objects
 * grouped by cloud and app) and auxiliary data groups grouped by cloud. Tree clicks and searches
 * refill the entry grid through fillEntryEntityByNode and fillEntryEntity. Row clicks and removals
 * in the selected list toggle picks. Picks persist between requests in the page cache under
 * "factorInfos" (key to FactorInfo) and "keylist" (key to 0-based grid row, or -1 when the key is
 * not in the current grid). afterCreateNewData seeds "factorInfos" before the first fill, and OK
 * hands the map back to the parent form.
 */
package kd.fi.frm.formplugin.assist;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ValueTextItem;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.list.F7SelectedList;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 对账辅助项因子选择插件
 */
public class FrmReconAssistF7Plugin extends AbstractListPlugin implements ClickListener, RowClickEventListener,
        TreeNodeClickListener, TreeNodeQueryListener, HyperLinkClickListener, ItemClickListener,
        ListRowClickListener, SearchEnterListener, F7SelectedListRemoveListener {
    /**
     * Root ids of the two trees. Child ids carry a "1_" or "2_" prefix, and fillEntryEntityByNode
     * splits on "_" to tell the trees apart.
     */
    private static final String BASE_ROOT_ID = "1";
    private static final String AUXILIARY_ROOT_ID = "2";
    /**
     * Set in initialize and read by afterCreateNewData, search and fillEntryEntityByNode to add
     * nodes and find the focused node.
     */
    private TreeView treeView;

    @Override
    public void initialize() {
        super.initialize();
        TreeView fieldTree = getView().getControl("treeview");
        fieldTree.addTreeNodeClickListener(this);
        fieldTree.addTreeNodeQueryListener(this);
        this.treeView = fieldTree;
    }

    /**
     * Both the single-remove and remove-all listeners point at this plugin, so RemoveClick handles
     * both cases.
     */
    public void registerListener(final EventObject e) {
        final Search search = this.getControl("searchap");
        search.addEnterListener(this);

        final EntryGrid entryentity = this.getControl("entryentity");
        entryentity.addRowClickListener(this);

        final F7SelectedList f7SelectedList = this.getControl("f7selectedlistap");
        f7SelectedList.addF7SelectedListRemoveListener(this);
        f7SelectedList.addF7SelectedListRemoveAllListener(this);

        this.addClickListeners("btnok");
    }

    public void afterCreateNewData(final EventObject e) {
        // Both trees are built before any grid fill. Building them also writes "baseInfo",
        // "idAndMatserId" and "auxiliaryInfo" to the page cache.
        final TreeNode baseTree = this.initBaseTree();
        final TreeNode auxiliaryTree = this.initAuxiliaryTree();
        this.treeView.addNode(baseTree);
        this.treeView.addNode(auxiliaryTree);
        this.treeView.collapse(BASE_ROOT_ID);
        this.treeView.collapse(AUXILIARY_ROOT_ID);
        this.treeView.focusNode(baseTree);
        // The "info" parameter is a Base64-serialized map of earlier picks. When it is missing or
        // empty, the form starts with an empty map.
        String infoString = this.getView().getFormShowParameter().getCustomParam("info");
        Map<Object, FactorInfo> factorInfoMap = null;
        if (StringUtils.isEmpty(infoString)) {
            factorInfoMap = new HashMap<Object, FactorInfo>(8,1);
        } else {
            factorInfoMap = SerializationUtils.deSerializeFromBase64(infoString);
        }

        // This must be cached before fillEntryEntityByNode, because fillEntryEntity reads it to
        // tick rows and build "keylist".
        getPageCache().put("factorInfos", SerializationUtils.serializeToBase64(factorInfoMap));

        final EntryGrid entry = this.getView().getControl("entryentity");
        entry.setColumnProperty("selectkey", "isFixed", true);
        entry.setColumnProperty("fseq", "isFixed", true);

        // Id "1" has no underscore, so the first fill lists every base-data entity object without
        // a tree filter.
        this.fillEntryEntityByNode(BASE_ROOT_ID);

        F7SelectedList f7SelectedList = this.getControl("f7selectedlistap");
        f7SelectedList.removeAllItems();
        // Seeds the selected list from the incoming picks, with srcPropKey as the value and
        // factorName as the shown text.
        List<ValueTextItem> items = new ArrayList<>(factorInfoMap.size());
        for (Map.Entry<Object, FactorInfo> factorEntry: factorInfoMap.entrySet()) {
            items.add(new ValueTextItem(factorEntry.getValue().getSrcPropKey(), factorEntry.getValue().getFactorName()));
        }

        f7SelectedList.addItems(items);
    }

    public void treeNodeClick(final TreeNodeEvent evt) {
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        // Clears the search box selection, because the grid now shows the clicked node's rows
        // rather than search results.
        clientViewProxy.setFieldProperty("searchap", "selected", new Object[0]);
        String selectedNodeId = (String) evt.getNodeId();
        this.fillEntryEntityByNode(selectedNodeId);
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        // The row set has just been replaced, so paging goes back to the first page.
        entryGrid.setPageIndex(1);
    }

    public void entryRowClick(final RowClickEvent evt) {
        // A negative row index is ignored.
        final int row = evt.getRow();
        if (row < 0) {
            return;
        }

        IDataModel model = this.getModel();
        Object key = model.getValue("key", row);
        String keyRowsStr = getPageCache().get("keylist");
        String factorInfos = getPageCache().get("factorInfos");
        Map<Object, FactorInfo> factorInfoMap = null;
        Map<Object, Integer> keyRows = null;
        // "factorInfos" is read only when "keylist" exists. Without "keylist", both maps start
        // empty.
        if (StringUtils.isNotEmpty(keyRowsStr)) {
            keyRows = SerializationUtils.deSerializeFromBase64(keyRowsStr);
            factorInfoMap = SerializationUtils.deSerializeFromBase64(factorInfos);
        } else {
            keyRows = new HashMap<Object, Integer>(8);
            factorInfoMap = new HashMap<Object, FactorInfo>(8,1);
        }

        // A click toggles the row: a key already in keyRows is deselected and dropped from both
        // maps. Otherwise a new FactorInfo is built from the row and the checkbox is set.
        if (keyRows.containsKey(key)) {
            keyRows.remove(key);
            factorInfoMap.remove(key);
            model.setValue("selectkey", false, row);
        } else {
            model.setValue("selectkey", true, row);
            keyRows.put(key, row);
            FactorInfo info = new FactorInfo();
            info.setSrcPropKey(String.valueOf(key));
            info.setSrcEntityName((String) model.getValue("name", row));
            info.setSrcEntityNumber((String) model.getValue("number", row));
            info.setFactorName((String) model.getValue("name", row));
            // The type column holds the '0' or '1' literal from the two queries, so base rows get
            // 0 and auxiliary rows get 1.
            info.setBDType(Integer.parseInt((String)model.getValue("type",row)));
            factorInfoMap.put(key, info);
        }

        F7SelectedList f7SelectedList = this.getControl("f7selectedlistap");
        // The shown list is rebuilt from every key in keyRows, including those marked -1, so
        // selections from other nodes stay visible.
        List<ValueTextItem> items = new ArrayList<>(8);
        for (Object mapKey : keyRows.keySet()) {
            FactorInfo info = factorInfoMap.get(mapKey);
            items.add(new ValueTextItem(info.getSrcPropKey(), info.getFactorName()));
        }
        f7SelectedList.removeAllItems();
        f7SelectedList.addItems(items);

        // Both maps are written back so the next row click, removal or OK sees this toggle.
        getPageCache().put("factorInfos", SerializationUtils.serializeToBase64(factorInfoMap));
        getPageCache().put("keylist", SerializationUtils.serializeToBase64(keyRows));
    }

    public void hyperLinkClick(final HyperLinkClickEvent evt) {
    }

    public void queryTreeNodeChildren(final TreeNodeEvent evt) {
    }

    /**
     * A null param means remove-all. Every key with a grid row is unticked, keys marked -1 are
     * skipped because they have no row in the current grid, and both maps are emptied. Otherwise
     * only the named key is removed and its row unticked.
     */
    public void RemoveClick(F7SelectedListRemoveEvent evt) {
        //暂存的因子信息
        String factorInfoStr = getPageCache().get("factorInfos");
        //暂存的所有已选要素key与在分录中行号map
        String keyRowsStr = getPageCache().get("keylist");
        // Returns without changes if no picks were ever cached.
        if (factorInfoStr == null)
            return;

        Map<Object, FactorInfo> factorInfoMap = SerializationUtils.deSerializeFromBase64(factorInfoStr);
        Map<Object, Integer> keyRows = SerializationUtils.deSerializeFromBase64(keyRowsStr);

        String param = (String) evt.getParam();
        if (param == null) {
            for (Map.Entry<Object, Integer> keyRow: keyRows.entrySet()) {
                if (keyRow.getValue() != -1)
                    getModel().setValue("selectkey", false, keyRow.getValue());
            }
            factorInfoMap.clear();
            keyRows.clear();
        } else {
            Integer rowIndex = keyRows.remove(param);
            factorInfoMap.remove(param);
            if (rowIndex != -1)
                getModel().setValue("selectkey", false, rowIndex);
        }

        getPageCache().put("factorInfos", SerializationUtils.serializeToBase64(factorInfoMap));
        getPageCache().put("keylist", SerializationUtils.serializeToBase64(keyRows));
    }

    @Override
    public void click(EventObject evt) {
        // Only the OK button is handled. It returns the current picks to the parent and then
        // closes this form.
        String key = ((Button)evt.getSource()).getKey();
        if (key.equals("btnok")) {
            this.getView().returnDataToParent(this.getCurrentSelector());
            this.getView().close();
        }
    }

    public void search(SearchEnterEvent evt) {
        List<Map<String, Object>> searchFields = evt.getSearchFields();
        // Null search fields means the search was cleared, so the grid goes back to the focused
        // tree node.
        if (searchFields == null) {
            String focusNodeId = this.treeView.getTreeState().getFocusNodeId();
            this.fillEntryEntityByNode(focusNodeId);
            return;
        }

        QFilter qFilter = null;
        //模糊查询只选取第一个关键字
        for (Map<String, Object> searchMap: searchFields) {
            List<String> fieldNames = (List<String>)searchMap.get("fieldName");
            List<String> searchValues = (List<String>) searchMap.get("value");
            // Every field name is joined with OR against the same text. With fields number and
            // name and value "ab", the filter is number like '%ab%' or name like '%ab%'.
            for (String fieldName: fieldNames) {
                if (qFilter == null) {
                    qFilter = new QFilter(fieldName, "like", "%" + searchValues.get(0) + "%");
                } else {
                    qFilter = qFilter.or(new QFilter(fieldName, "like", "%" + searchValues.get(0) + "%"));
                }
            }
        }
        // Type 0 runs the filter against both sources and unions the results, so a search covers
        // both trees whatever node is focused.
        this.fillEntryEntity(0, qFilter);
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        entryGrid.setPageIndex(1);
    }

    /**
     * Builds the auxiliary tree from data groups ordered by cloud number. Each cloud gets one "2_"
     * node, tracked in addedCloudIds and attached to the root immediately. Each group becomes a
     * "2_"+id node whose parent is its cloud, or "2_"+parent.id when it has a parent group.
     */
    private TreeNode initAuxiliaryTree() {
        TreeNode secondRoot = new TreeNode();
        secondRoot.setParentid("");
        secondRoot.setId(AUXILIARY_ROOT_ID);
        secondRoot.setText(ResManager.loadKDString("辅助资料", "AccountfactorlistF7Plugin_0", "fi-ai-formplugin"));
        secondRoot.setIsOpened(false);

        Map<String, TreeNode> nodesById = new HashMap<String, TreeNode>(10);
        DynamicObject[] groups = BusinessDataServiceHelper.load("bos_assistantdatagroup", "id,name,fbizcloudid.id,fbizcloudid.name,parent.id",null, "fbizcloudid.number");
        TreeNode cloudNode = null;
        List<String> addedCloudIds = new ArrayList<String>();
        for (DynamicObject entity : groups) {
            String cloudId = entity.getString("fbizcloudid.id");
            if (!addedCloudIds.contains(cloudId)) {
                cloudNode = new TreeNode();
                cloudNode.setType("2");
                cloudNode.setParentid(AUXILIARY_ROOT_ID);
                cloudNode.setId("2_" + cloudId);
                cloudNode.setText(entity.getString("fbizcloudid.name"));
                cloudNode.setIsOpened(false);
                secondRoot.addChild(cloudNode);
                addedCloudIds.add(cloudId);
                nodesById.put("2_" + cloudId, cloudNode);
            }
            String parentid = entity.getString("parent.id");
            TreeNode groupNode = new TreeNode();
            groupNode.setType("2");
            if (parentid == null || parentid.equals("")) {
                groupNode.setParentid("2_" + cloudId);
                groupNode.setId("2_" + entity.getString("id"));
                groupNode.setText(entity.getString("name"));
                groupNode.setIsOpened(false);
            } else {
                groupNode.setParentid("2_" + entity.getString("parent.id"));
                groupNode.setId("2_" + entity.getString("id"));
                groupNode.setText(entity.getString("name"));
                groupNode.setIsOpened(false);
            }
            // The type set earlier is overwritten here, so group nodes end up with type "group".
            groupNode.setType("group");
            nodesById.put("2_" + entity.getString("id"), groupNode);
        }

        // The second pass links each node to its parent once all nodes exist, so group order in
        // the query does not matter. Cloud nodes point at root "2", which is not in nodesById, so
        // they are not added twice. A group whose parent was not loaded stays unattached.
        for (Map.Entry<String, TreeNode> treeEntry: nodesById.entrySet()) {
            TreeNode node = treeEntry.getValue();
            TreeNode parentNode = nodesById.get(node.getParentid());
            if (parentNode != null)
                parentNode.addChild(node);
        }

        this.getPageCache().put("auxiliaryInfo", SerializationUtils.serializeToBase64(nodesById));

        return secondRoot;
    }

    /**
     * Builds the base tree from business apps. The loop relies on the ordering by cloud number,
     * starting a new cloud node only when the cloud id differs from the previous row. A cloud node
     * is attached only if at least one app without a masterid fell under it, checked when the
     * cloud changes and once after the loop.
     */
    private TreeNode initBaseTree() {
        final TreeNode firstRoot = new TreeNode();
        firstRoot.setParentid("");
        firstRoot.setId(BASE_ROOT_ID);
        firstRoot.setType("1");
        firstRoot.setText(ResManager.loadKDString("基础资料", "AccountfactorlistF7Plugin_1", "fi-ai-formplugin"));
        firstRoot.setIsOpened(true);
        Map<String, List<String>> basedataInfo = new HashMap<String, List<String>>();
        DynamicObject[] apps = BusinessDataServiceHelper.load("bos_devportal_bizapp", "id,name,bizcloud.id,bizcloud.name,masterid",
                null, "bizcloud.number");
        String currentCloudId = "";
        int childNum = 0;
        TreeNode cloudNode = null;
        Map<String, Set<String>> appIdsByMasterId = new HashMap<String, Set<String>>(apps.length);
        for (DynamicObject entity : apps) {
            String cloudId = entity.getString("bizcloud.id");
            // Apps with no cloud are skipped entirely and do not reset the current cloud.
            if (cloudId == null) {
                continue;
            }
            if (!currentCloudId.equalsIgnoreCase(cloudId)) {
                if (cloudNode != null && childNum > 0) {
                    firstRoot.addChild(cloudNode);
                    childNum = 0;
                }
                currentCloudId = cloudId;
                cloudNode = new TreeNode();
                cloudNode.setParentid(BASE_ROOT_ID);
                cloudNode.setId("1_" + currentCloudId);
                cloudNode.setType("1");
                cloudNode.setText(entity.getString("bizcloud.name"));
                cloudNode.setIsOpened(false);
            }
            // An app with a masterid gets no tree node and is grouped under that masterid. An app
            // without one becomes a node and maps to itself in appIdsByMasterId.
            if (!StringUtils.isEmpty(entity.getString("masterid"))) {
                appIdsByMasterId.computeIfAbsent(entity.getString("masterid"), p -> new HashSet<>()).add(entity.getString("id"));
            } else {
                TreeNode appNode = new TreeNode();
                appNode.setType("1");
                appNode.setParentid("1_" + currentCloudId);
                appNode.setId("1_" + entity.getString("id"));
                appNode.setText(entity.getString("name"));
                appNode.setIsOpened(false);
                appNode.setType("app");
                if (cloudNode != null) {
                    cloudNode.addChild(appNode);
                }
                childNum++;
                // Both branches append the app id to its cloud's list. basedataInfo thus maps each
                // cloud id to the ids of the apps shown under it.
                if (basedataInfo.get(currentCloudId) == null) {
                    basedataInfo.computeIfAbsent(currentCloudId, p -> new ArrayList<String>()).add(entity.getString("id"));
                } else {
                    basedataInfo.get(currentCloudId).add(entity.getString("id"));
                }
                // An app without a masterid maps to itself. For example, app x and app y with
                // masterid x give {x: [x, y]}, but only x appears in the tree.
                appIdsByMasterId.computeIfAbsent(entity.getString("id"), p -> new HashSet<>()).add(entity.getString("id"));
            }
        }

        if (cloudNode != null && childNum > 0) {
            firstRoot.addChild(cloudNode);
        }

        // Stored as JSON, unlike the Base64 entries, under the keys spelled as shown.
        this.getPageCache().put("baseInfo", SerializationUtils.toJsonString(basedataInfo));
        this.getPageCache().put("idAndMatserId", SerializationUtils.toJsonString(appIdsByMasterId));

        return firstRoot;
    }


    /**
     * Maps a node id to a grid fill. Null and "1" list all base data, and "2" lists all auxiliary
     * groups. "2_x" filters groups by fbizcloudid = x. "1_x" reads the focused node instead of the
     * id passed in.
     */
    private void fillEntryEntityByNode(final String selectedNodeId) {
        if (selectedNodeId == null) {
            this.fillEntryEntity(1, null);
        } else {
            String[] nodeIds = selectedNodeId.split("_");
            String type = nodeIds[0];
            if (nodeIds.length == 1) {
                if (AUXILIARY_ROOT_ID.equals(nodeIds[0])) {
                    this.fillEntryEntity(2, null);
                } else {
                    this.fillEntryEntity(1, null);
                }
            } else {
                String nodeId = nodeIds[1];
                if (AUXILIARY_ROOT_ID.equals(type)) {
                    QFilter qFilter = new QFilter("fbizcloudid", "=", nodeId);
                    this.fillEntryEntity(2, qFilter);
                } else {
                    QFilter qFilter = null;
                    // For base nodes, the focused node's parent decides the filter. A parent of
                    // "1" means the node is a cloud, so "1_abc" under "1" filters
                    // bizappid.bizcloud = abc. Otherwise the node is an app and filters bizappid.
                    // If either value is missing, no filter is applied.
                    Object parentId = this.treeView.getTreeState().getFocusNode().get("parentid");
                    Object id = this.treeView.getTreeState().getFocusNode().get("id");
                    if (parentId != null && id != null) {
                        String[] parentIds = parentId.toString().split("_");
                        String[] ids = id.toString().split("_");
                        if (parentIds.length == 1) {
                            qFilter = new QFilter("bizappid.bizcloud", "=", ids[1]);
                        } else {
                            qFilter = new QFilter("bizappid", "=", ids[1]);
                        }
                    }
                    this.fillEntryEntity(1, qFilter);
                }
            }
        }
    }

    /**
     * Type 1 queries base data, type 2 auxiliary groups, and any other type queries both with the
     * same filter. It then replaces every grid row and rebuilds "keylist" from scratch.
     */
    private void fillEntryEntity(int type, QFilter qFilter) {
        DataSet entryRowSet = null;
        if (type == 1) {
            entryRowSet = this.getBaseInfo(qFilter);
        } else if (type == 2) {
            entryRowSet = this.getAuxiliaryInfo(qFilter);
        } else {
            entryRowSet = this.getBaseInfo(qFilter);
            DataSet auxRowSet = this.getAuxiliaryInfo(qFilter);
            // The auxiliary key is cast to string so its column matches the base key and the union
            // can run.
            auxRowSet = auxRowSet.updateField("key", "cast(key as string)");
            entryRowSet = entryRowSet.union(auxRowSet);
        }

        TableValueSetter tableValueSetter = new TableValueSetter();
        tableValueSetter.addField("fseq");
        tableValueSetter.addField("selectkey");
        tableValueSetter.addField("key");
        tableValueSetter.addField("type");
        tableValueSetter.addField("cloud");
        tableValueSetter.addField("group");
        tableValueSetter.addField("number");
        tableValueSetter.addField("name");
        String factorInfoStr = getPageCache().get("factorInfos");
        Map<Object, FactorInfo> factorInfoMap = null;
        if (StringUtils.isNotEmpty(factorInfoStr)) {
            factorInfoMap = SerializationUtils.deSerializeFromBase64(factorInfoStr);
        } else {
            factorInfoMap = new HashMap<Object, FactorInfo>(8,1);
        }
        // Built fresh, so row indexes from the previous grid never survive a refill.
        Map<Object, Integer> keyRows = new HashMap<Object, Integer>(factorInfoMap.size(),1);

        final AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        // Old rows are deleted first. beginInit and endInit wrap the batch insert so the rows are
        // loaded as initial data.
        model.deleteEntryData("entryentity");
        model.beginInit();
        int rowIndex = 0;

        for (Row row : entryRowSet) {
            boolean selectKey = false;
            String key = row.getString("key");
            if (factorInfoMap.containsKey(key)) {
                selectKey = true;
                keyRows.put(key, rowIndex);
            }
            // fseq is 1-based while keyRows holds the 0-based index, so the third row shows fseq 3
            // and is stored as 2.
            tableValueSetter.addRow(new Object[]{rowIndex + 1, selectKey, row.get("key"), row.get("type"), row.get("cloud"), row.get("group"), row.get("number"), row.get("name")});
            rowIndex++;
        }

        // Picks whose key did not appear in this result get -1. keyRows therefore covers every
        // picked key even when it is not shown. With an empty result, every pick gets -1.
        for (Map.Entry<Object, FactorInfo> entry: factorInfoMap.entrySet()) {
            if (keyRows.containsKey(entry.getKey())) {
                continue;
            }

            keyRows.put(entry.getKey(), -1);
        }

        model.batchCreateNewEntryRow("entryentity", tableValueSetter);
        model.endInit();
        // The grid is refreshed only after endInit, once all rows are in the model.
        this.getView().updateView("entryentity");

        // Overwrites the previous "keylist", so later toggles and removals use this grid's row
        // numbers.
        this.getPageCache().put("keylist", SerializationUtils.serializeToBase64(keyRows));
    }

    /**
     * Lists base-form entity objects, excluding apps numbered "ds" and the two named entities. The
     * literal '0' marks the rows as base data for entryRowClick.
     */
    private DataSet getBaseInfo(QFilter qFilter) {
        final QFilter appFilter = new QFilter("bizappid.number", "!=", "ds");
        final QFilter modelFilter = new QFilter("modeltype", "=", "BaseFormModel");
        final QFilter aiFilter = new QFilter("id", "!=", "ai_accountmaptype");
        final QFilter orgFilter = new QFilter("id", "!=", "bos_adminorg_structure");
        final QFilter[] filters = { qFilter, appFilter, modelFilter, aiFilter, orgFilter };
        return QueryServiceHelper.queryDataSet("AccountfactorlistF7Plugin.getBaseInfo", "bos_entityobject",
                "id key, '0' type, bizappid.bizcloud.name cloud, bizappid.name group,number,name", filters, null);
    }

    /**
     * Every row carries type '1' and a blank group column, so auxiliary rows line up with base
     * rows in the grid and in a union.
     */
    private DataSet getAuxiliaryInfo(QFilter qFilter) {
        return QueryServiceHelper.queryDataSet("FrmReconAssistF7Plugin.getAuxiliaryInfo", "bos_assistantdatagroup",
                "id key, '1' type, fbizcloudid.name cloud, ' ' group, number,name", new QFilter[]{qFilter}, null);
    }

    /**
     * Builds the data returned on OK: closeType "ok" plus the picked factors. If "factorInfos" was
     * never cached, the factors are an empty map.
     */
    private Map<String,Object> getCurrentSelector() {
        final Map<String,Object> returnData = new HashMap<String, Object>(4);
        returnData.put("closeType", "ok");
        String factorInfos = getPageCache().get("factorInfos");

        if (factorInfos != null) {
            Map<Object, FactorInfo> factorInfoMap = SerializationUtils.deSerializeFromBase64(factorInfos);
            returnData.put("factorInfoMap", factorInfoMap);
        } else {
            returnData.put("factorInfoMap", Collections.emptyMap());
        }

        return returnData;
    }
}
