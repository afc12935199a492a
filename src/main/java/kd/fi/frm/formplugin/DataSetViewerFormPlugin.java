/*
 * A form plugin that reads JSON lines typed into a code editor and, when the exec toolbar item is
 * clicked, builds algo data sets from entity queries. It can combine them through groupBy, join,
 * filter, select, union and copy steps, then either renders the result in the entry grid or
 * exports it. The model value "function" picks the action: view, export, or viewsysparam, which
 * shows a JVM system property instead. calcDataSet keeps a name-to-DataSet map shared by all
 * lines, hands the final data set to a consumer, and closes what it opened afterwards. For
 * viewing, grid columns are pushed to the client before the row data.
 */
package kd.fi.frm.formplugin;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.frm.common.util.ThrowableHelper;
import kd.fi.frm.formplugin.util.ExportDataSetUtil;

/**
 * @description: dataSet查看器
 */
public class DataSetViewerFormPlugin extends AbstractFormPlugin{

    /**
     * Toolbar item key; click listeners are registered for it and for "help".
     */
    private static final String BAR_EXEC = "exec";

    /**
     * Key of the code editor whose text holds the JSON lines, or a property name for viewsysparam.
     */
    private static final String KSQL_TEXT = "ksqltext";

    /**
     * Key of the grid entry that receives both the generated columns and the rows.
     */
    private static final String TABLE_KEY_ENTRYENTITY = "entryentity";

    private static final String FSEQ_NAME = "fseq";

    /**
     * Page size reported to the grid; it is also used to compute the page count.
     */
    private static final int PAGE_ROW = 50;

    /**
     * Captures the text inside DATE('...') reluctantly, so two DATE calls in one expression are
     * matched separately.
     */
    private static final String EXPR_DATE_REGEX = "DATE\\('(.+?)'\\)";

    private static final Pattern EXPR_DATE_PATTERN = Pattern.compile(EXPR_DATE_REGEX);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both keys route through click, so any other key is ignored there.
        this.addClickListeners(BAR_EXEC,"help");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        final Control ctrl = (Control)evt.getSource();
        final String key = ctrl.getKey();
        if(BAR_EXEC.equals(key)){
            exec();
        }else if("help".equals(key)){
            help();
        }
    }

    /**
     * Help text exists only for view and export; other function values show nothing.
     */
    private void help(){
        final Object function = this.getModel().getValue("function");
        if("view".equals(function) || "export".equals(function)){
            viewHelp();
        }
    }

    private void viewHelp(){
        StringBuilder sb = new StringBuilder();
        // Square brackets in these samples mark optional parts; the first line is a query
        // definition and the rest are operation lines.
        sb.append("{[\"dataSetName\":\"xx\",]\"entityName\":\"xx\",\"selectFields\":\"xx,xx\",\"filters\":\"[xx, xx, xx=DATE('xx')]\"[,\"orderBys\":\"xx\",\"top\":-1]}").append("<br>");
        sb.append("{\"type\":\"groupBy\", \"src\":\"xxx\", \"dest\":\"yyy\", \"dim\":\"xxx,xxxx\", \"sum\":\"xxx,xxxx\"}").append("<br>");
        sb.append("{\"type\":\"join\", \"first\":\"xxx\", \"second\":\"xxxx\", \"dest\":\"yyy\", \"joinType\":\"InnerJoin|LeftJoin|RightJoin|FullJoin|CrossJoin\", \"on\":\"xx,xx;xx,xx\"[, \"select\":\"xx,xx\"]}").append("<br>");
        sb.append("{\"type\":\"filter\",\"src\":\"xx\",\"dest\":\"xx\",\"filter\":\"xx\"[,\"select\":\"xx\"]}").append("<br>");
        sb.append("{\"type\":\"select\",\"src\":\"xx\",\"dest\":\"xx\",\"select\":\"xx\"}").append("<br>");
        sb.append("{\"type\":\"union\",\"dest\":\"xx\",\"dataSetNames\":\"xx,xx,xx,...\"}").append("<br>");
        sb.append("{\"type\":\"copy\",\"src\":\"xx\",\"dest\":\"xx\"}").append("<br>");
        this.getView().showMessage(sb.toString());
    }

    /**
     * Function values other than the three listed leave the click without effect.
     */
    private void exec(){
        final Object function = this.getModel().getValue("function");
        if("view".equals(function)){
            view();
        }else if("export".equals(function)){
            export();
        }else if("viewsysparam".equals(function)){
            viewsysparam();
        }
    }

    private void viewsysparam(){
        CodeEdit sqlEditor = this.getControl(KSQL_TEXT);
        final String paramName = sqlEditor.getText();
        // A property that is absent shows the literal text "not setted".
        final String property = System.getProperty(paramName,"not setted");
        this.getView().showTipNotification(property);
    }

    private void export(){
        calcDataSet(this::exportDataSet);
    }

    private void exportDataSet(DataSet ds){
        ExportDataSetUtil.export(ds,this.getView());
    }

    private void view(){
        calcDataSet(this::showDataSet);
    }

    /**
     * With one line, that line is always treated as a query, whether or not it has dataSetName.
     * With several lines, each line carrying dataSetName is queried first and every other line is
     * queued as an operation. The consumer then receives one data set, and every data set opened
     * here is closed in finally, even if the consumer throws.
     */
    private void calcDataSet(Consumer<DataSet> fn){
        CodeEdit sqlEditor = this.getControl(KSQL_TEXT);
        String bigtext = sqlEditor.getText();
        // String.split drops trailing empty strings, so a single line ending in a newline still
        // takes the one-line branch.
        String[] lines = bigtext.split("\n");
        if(lines.length==1){
            String line = lines[0];
            Map<String,String> params = SerializationUtils.fromJsonString(line, Map.class);
            DataSet ds = getDataSet(params);
            try {
                fn.accept(ds);
            } finally {
                ds.close();
            }
        } else {
            Map<String,DataSet> dataSetMap = new HashMap<>();
            List<DataSet> allDataSet = new ArrayList<>();
            List<Map> operateLst = new ArrayList<Map>();
            String lastName = null;
            try {
                for(String line:lines){
                    Map<String,String> params = SerializationUtils.fromJsonString(line, Map.class);
                    // The presence of dataSetName alone separates query lines from operation
                    // lines, so the two kinds may be interleaved in any order.
                    String dataSetName = params.get("dataSetName");
                    if(dataSetName!=null){
                        DataSet ds = getDataSet(params);
                        dataSetMap.put(dataSetName,ds);
                        allDataSet.add(ds);
                        lastName = dataSetName;
                    } else {
                        operateLst.add(params);
                    }
                }
                // Operations run in input order after all queries exist, so an operation may use
                // any query name but only dest names from earlier operations; for example, "a"
                // then "b" works only if "b" does not read "a"'s dest before "a" runs.
                for(Map<String,String> operateParam:operateLst){
                    String type = operateParam.get("type");
                    if("groupBy".equals(type)){
                        String src = operateParam.get("src");
                        DataSet srcDs = dataSetMap.get(src);
                        // "dim" and "sum" are comma lists; each sum field is added to the same
                        // group-by before finish builds the result.
                        GroupbyDataSet groupByDs = srcDs.groupBy(operateParam.get("dim").split(","));
                        String[] sumArr = operateParam.get("sum").split(",");
                        for(String sum:sumArr){
                            groupByDs = groupByDs.sum(sum);
                        }
                        DataSet dest = groupByDs.finish();
                        dataSetMap.put(operateParam.get("dest"),dest);
                        allDataSet.add(dest);
                    } else if("join".equals(type)){
                        DataSet first = dataSetMap.get(operateParam.get("first"));
                        DataSet second = dataSetMap.get(operateParam.get("second"));
                        // "on" holds pairs separated by ';', each "x,y" becoming on(x,y); for
                        // example "id,pid;org,org" adds two join conditions.
                        String[] onArr = operateParam.get("on").split(";");
                        JoinDataSet join = first.join(second,getJoinType(operateParam));
                        for(String on:onArr){
                            String[] split = on.split(",");
                            join = join.on(split[0],split[1]);
                        }
                        String select = operateParam.get("select");
                        DataSet dest;
                        if(select!=null){
                            dest = join.select(select.split(",")).finish();
                        } else {
                            dest = join.finish();
                        }
                        dataSetMap.put(operateParam.get("dest"),dest);
                        allDataSet.add(dest);
                    } else if("filter".equals(type)){
                        String src = operateParam.get("src");
                        DataSet srcDs = dataSetMap.get(src);
                        // The filter string is passed to DataSet.filter as an expression; the
                        // optional select then narrows the filtered result.
                        DataSet dest = srcDs.filter(operateParam.get("filter"));
                        String select = operateParam.get("select");
                        if(select!=null){
                            dest = dest.select(select.split(","));
                        }
                        dataSetMap.put(operateParam.get("dest"),dest);
                        allDataSet.add(dest);
                    } else if("select".equals(type)){
                        String src = operateParam.get("src");
                        DataSet srcDs = dataSetMap.get(src);
                        DataSet dest = srcDs.select(operateParam.get("select").split(","));
                        dataSetMap.put(operateParam.get("dest"),dest);
                        allDataSet.add(dest);
                    } else if("union".equals(type)){
                        // Folds left over the listed names: for "a,b,c", dest starts as a, becomes
                        // a∪b (closing a), then (a∪b)∪c (closing the intermediate).
                        DataSet dest = null;
                        String[] dataSetNameArr = operateParam.get("dataSetNames").split(",");
                        for(String dataSetName:dataSetNameArr){
                            if(dest==null){
                                dest = dataSetMap.get(dataSetName);
                            }else {
                                DataSet unionDs = dest.union(dataSetMap.get(dataSetName));
                                dest.close();
                                dest = unionDs;
                            }
                        }
                        dataSetMap.put(operateParam.get("dest"),dest);
                        allDataSet.add(dest);
                    } else if("copy".equals(type)){
                        String src = operateParam.get("src");
                        DataSet srcDs = dataSetMap.get(src);
                        // copy gives a separate data set under a new name, so later steps can read
                        // the same source under two names.
                        DataSet dest = srcDs.copy();
                        dataSetMap.put(operateParam.get("dest"),dest);
                        allDataSet.add(dest);
                    }
                }
                // Without an operation line, the last data set defined is the result.
                Object resultName = operateLst.isEmpty() ? lastName : operateLst.get(operateLst.size() - 1).get("dest");
                // When operations exist, the result is the dest of the final operation line, not
                // of whichever step was registered last.
                DataSet lastDs = dataSetMap.get(resultName);
                fn.accept(lastDs);
            } finally {
                // Every query result and operation result was added to allDataSet, and this loop
                // closes each of them after use.
                for(DataSet ds:allDataSet){
                    ds.close();
                }
            }
        }

    }

    /**
     * Columns are created first, then at most 666 rows are read. Each row holds its 1-based number
     * twice, for the rk and fseq columns, followed by every field value in field order. With 3
     * fields, a row has 5 entries matching data indices 0 to 4.
     */
    private void showDataSet(DataSet ds){
        final Field[] fields = ds.getRowMeta().getFields();
        this.createGrid(fields);
        final List<List<Object>> datas = new ArrayList<>(200);
        final int limit = 666;
        int i = 1;
        for(Row row:ds){
            if(i>limit){
                break;
            }
            List<Object> data = new ArrayList<>(fields.length);
            data.add(i);
            data.add(i);
            for(Field field:fields){
                Object value = row.get(field.getName());
                if(value!=null){
                    // Non-null values are sent as strings, so the grid shows them as text; nulls
                    // stay null.
                    value = value.toString();
                }
                data.add(value);
            }
            datas.add(data);
            i++;
        }
        this.setGridData(fields,datas);
    }

    /**
     * Matches the string against each JoinType's getName, and returns null when no name matches.
     */
    private JoinType getJoinType(Map<String, String> operateParam){
        String joinType = operateParam.get("joinType");
        if(JoinType.INNER.getName().equals(joinType)){
            return JoinType.INNER;
        } else if(JoinType.LEFT.getName().equals(joinType)){
            return JoinType.LEFT;
        } else if(JoinType.RIGHT.getName().equals(joinType)){
            return JoinType.RIGHT;
        } else if(JoinType.FULL.getName().equals(joinType)){
            return JoinType.FULL;
        } else if(JoinType.CROSS.getName().equals(joinType)){
            return JoinType.CROSS;
        }
        return null;
    }

    /**
     * The algo key defaults to this class's name and top defaults to -1. "filters" must be
     * present, because getQFilterArr calls substring on it.
     */
    private DataSet getDataSet(Map<String, String> params){
        String algoKey = params.get("algoKey");
        if(algoKey==null){
            algoKey = this.getClass().getName();
        }
        String entityName = params.get("entityName");
        String selectFields = params.get("selectFields");
        QFilter[] filters = getQFilterArr(params.get("filters"));
        String orderBys = params.get("orderBys");
        int top = -1;
        if(params.get("top")!=null){
            top = Integer.parseInt(params.get("top"));
        }
        return QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, filters, orderBys, top);
    }

    /**
     * All collected rows go to the client in one payload with isSplitPage false. The page count is
     * derived from the row count: 120 rows with 50 per page gives 3.
     */
    private void setGridData(Field[] fields,List<List<Object>> datas){
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("dataindex", this.getDataIndex(fields));
        data.put("rows", datas);
        data.put("datacount", datas.size());
        data.put("isSelectedAll", Boolean.FALSE);
        data.put("isSplitPage", Boolean.FALSE);
        data.put("pagerows", PAGE_ROW);
        data.put("pageindex", 1);
        int pageCount = this.getPageCount(PAGE_ROW, datas.size());
        data.put("pagecount", pageCount);
        data.put("realPageCount", pageCount);
        data.put("rowcount", PAGE_ROW);
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        clientViewProxy.setEntryProperty(TABLE_KEY_ENTRYENTITY, "data", data);
    }

    private int getPageCount(int pageRow, int total) {
        // Integer division plus one for any remainder is a ceiling: 100 rows give 2, 101 give 3,
        // and 0 give 0.
        int pageCount = total / pageRow;
        if (total % pageRow > 0) {
            ++pageCount;
        }

        if (pageCount < 0) {
            pageCount = 0;
        }

        return pageCount;
    }

    /**
     * Index 0 is rk, 1 is fseq, and fields start at 2, matching the row layout built in
     * showDataSet. Names get the same lowercase and dot-to-middle-dot change as createColumn, so
     * "Org.Name" maps to "org·name".
     */
    private Object getDataIndex(final Field[] fields){
        Map<String, Integer> dataIndex = new LinkedHashMap<>(2+fields.length);
        dataIndex.put("rk",0);
        dataIndex.put(FSEQ_NAME,1);
        for(int i=0; i<fields.length; i++){
            dataIndex.put(fields[i].getName().toLowerCase().replace(".","·"),i+2);
        }
        return dataIndex;
    }

    /**
     * Column order, rk then fseq then fields, must match getDataIndex and the row lists.
     */
    private List<Map<String,Object>> createColumns(final Field[] fields){
        List<Map<String, Object>> cols = new ArrayList<>(2+fields.length);
        cols.add(genRKColumn());
        cols.add(genSeqColumn());
        for(Field field:fields){
            cols.add(createColumn(field));
        }
        return cols;
    }

    /**
     * Asks the client to run createGridColumns on the entry grid, naming rk as the row key and
     * fseq as the sequence column.
     */
    private void createGrid(final Field[] fields){
        Map<String, Object> meta = new HashMap<>();
        meta.put("key", TABLE_KEY_ENTRYENTITY);
        meta.put("methodname", "createGridColumns");
        Map<String, Object> args = new HashMap<>();
        args.put("rk", "rk");
        args.put("seq", FSEQ_NAME);
        args.put("columns", createColumns(fields));
        meta.put("args", new Map[] { args });
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        clientViewProxy.addAction("InvokeControlMethod", meta);
    }

    /**
     * 生成序号行
     */
    private Map<String, Object> genSeqColumn(){
        // A fixed numeric column whose header text is loaded as a localized resource.
        Map<String, Object> map = new HashMap<>();
        map.put("dataIndex", FSEQ_NAME);
        map.put("header", new LocaleString(ResManager.loadKDString("序号", "DataSetViewerFormPlugin_0", "fi-ai-formplugin", new Object[0])));
        map.put("isColPageFixed", Boolean.TRUE);
        map.put("type", "numberfield");
        map.put("width", 100);
        return map;
    }

    /**
     * Hidden column holding each row's number as its row key.
     */
    private Map<String, Object> genRKColumn(){
        Map<String, Object> map = new HashMap<>();
        map.put("dataIndex", "rk");
        map.put("header", new LocaleString("rk"));
        map.put("visible", Boolean.FALSE);
        map.put("width", "50");
        return map;
    }

    /**
     * The lowercased, dot-replaced name serves as both data index and header, so the header is not
     * the original field name.
     */
    private Map<String, Object> createColumn(Field field) {
        Map<String, Object> map = new HashMap<>();
        String fieldName = field.getName().toLowerCase();
        fieldName = fieldName.replace(".","·");
        map.put("dataIndex", fieldName);
        map.put("header", fieldName);
        map.put("visible", true);
        return map;
    }

    /**
     * 把str解析成 QFilter[] ，例如：[DOCUMENTSTATUS=C, DATE=DATE('2022-12-12') ]
     */
    private QFilter[] getQFilterArr(String str){
        // The first and last characters are dropped as brackets, and parts are split only on comma
        // followed by space. In "[a=1, b in (1,2)]" the inner "1,2" stays inside one expression,
        // and parts that read "null" are skipped.
        str = str.substring(1,str.length()-1);
        String[] split = str.split(", ");
        List<QFilter> filterLst = new ArrayList<>();
        for(String expr : split){
            if(expr==null||"null".equals(expr)){
                continue;
            }
            List<Date> dateLst = handleExprContainsDate(expr);
            if(!dateLst.isEmpty()){
                // Each DATE('...') becomes a ? placeholder, and the parsed dates bind to them in
                // the order found.
                expr = expr.replaceAll(EXPR_DATE_REGEX,"?");
                filterLst.add(QFilter.of(expr,dateLst.toArray()));
            } else{
                filterLst.add(QFilter.of(expr, new Object[0]));
            }
        }
        return filterLst.toArray(new QFilter[0]);
    }

    /**
     * 处理表达式中包含DATE(xx)，并返回时间List
     */
    private List<Date> handleExprContainsDate(String expr){
        // The pattern is matched repeatedly, so every DATE('...') in one expression adds one Date
        // to the list, in order.
        Matcher m = EXPR_DATE_PATTERN.matcher(expr);
        List<Date> dateLst = new ArrayList<>();
        while(m.find()){
            try {
                String dateStr = m.group(1);
                // A colon selects the yyyy-MM-dd HH:mm:ss pattern; otherwise only yyyy-MM-dd is
                // parsed.
                if(dateStr.contains(":")){
                    dateLst.add(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateStr));
                }else{
                    dateLst.add(new SimpleDateFormat("yyyy-MM-dd").parse(dateStr));
                }
            }catch (ParseException e){
                // An unparsable date ends the whole request with a KDException instead of skipping
                // the filter.
                throw new KDException(ThrowableHelper.toString(e));
            }
        }
        return dateLst;
    }



}
