/*
 * Drives a reconciliation console form where the user picks accounting organizations, a book type,
 * a period type, a period, business apps and an init flag. When the form opens it fills in
 * defaults. Each field change then fills in or clears the fields that depend on it. On confirm it
 * opens either a result report or an assistant form. State is shared through the page cache:
 * "model" holds the JSON of a ReconciliationParamModel, and the "periodtype", "booktype", "period"
 * and "periodnumber" keys hold account-book data. orgChanged must fill that data before the F7
 * filters, bookTypeChanged and periodTypeChanged read it. checkAccount relies on storeParam having
 * already put the org ids into the cached model.
 */
package kd.fi.frm.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.frm.common.enums.PermissonType;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.task.TaskDao;
import kd.fi.frm.common.util.AccSysUtil;
import kd.fi.frm.common.util.DapUtil;
import kd.fi.frm.common.util.ShowConfirmUtil;

/**
 * 智能对账主控台界面
 */
public class BizReconciliationIndexNewPlugin extends AbstractFormPlugin
    implements BeforeF7SelectListener {


  private static Log logger = LogFactory.getLog(BizReconciliationIndexNewPlugin.class);
  public static final String FormId_Key = "frm_reconciliation_index";
  private static final String Key_Button_account = "buttonap";
  /**
   * Button key that opens the task list; afterCreateNewData also lists it in the
   * "pageCacheShiftMBtn" cache entry.
   */
  private static final String KEY_RECON_TASK = "recontask";
  private static final String KEY_PERIODTYPE = "periodtype";
  public static final String KEY_PERIOD = "period";
  /**
   * Despite the name, the page cache value under this key is the smallest start-period id of the
   * selected books, not a period number; the period F7 uses it as a lower bound.
   */
  public static final String KEY_PERIODNUMBER = "periodnumber";
  /**
   * Key of the multi-select organization field; storeParam also uses it as the only type it acts
   * on.
   */
  public static final String KEY_ORG = "orgs";
  public static final String KEY_INIT = "init";
  private static final String KEY_BOOKTYPE = "booktype";
  private static final String KEY_APP = "bizapps";
  /**
   * Page cache key that orgChanged removes when the selected organizations share a single book
   * type.
   */
  private static final String KEY_BOOKTYPSIDS = "booktypeids";
  private static final String ENTITY_GL_ACCOUNTBOOK = "gl_accountbook";
  /**
   * Page cache key, and custom parameter key for opened forms, holding the serialized
   * ReconciliationParamModel.
   */
  public static final String MODEL = "model";
  /**
   * Boolean field; when true, checkAccount opens the assistant form instead of the result report.
   */
  public static final String IGNORE_RESULT = "ignoreresult";

  /**
   * Registers the two buttons for click events and makes this plugin the before-select listener of
   * all five lookup fields, so beforeF7Select can narrow each lookup list.
   */
  @Override
  public void initialize() {
    super.initialize();
    this.addClickListeners(new String[]{Key_Button_account, KEY_RECON_TASK});

    BasedataEdit periodF7 = this.getView().getControl(KEY_PERIOD);
    periodF7.addBeforeF7SelectListener(this);
    BasedataEdit booktype = this.getView().getControl(KEY_BOOKTYPE);
    booktype.addBeforeF7SelectListener(this);
    MulBasedataEdit org = this.getView().getControl(KEY_ORG);
    org.addBeforeF7SelectListener(this);
    MulBasedataEdit bizapp = this.getView().getControl(KEY_APP);
    bizapp.addBeforeF7SelectListener(this);
    BasedataEdit periodTypeF7 = this.getView().getControl(KEY_PERIODTYPE);
    periodTypeF7.addBeforeF7SelectListener(this);
  }

  /**
   * Dispatches on the clicked control's key, compared case-insensitively; clicks on other controls
   * do nothing here.
   */
  @Override
  public void click(EventObject evt) {
    super.click(evt);

    Control btn = (Control) evt.getSource();
    String key = btn.getKey();
    if (Key_Button_account.equalsIgnoreCase(key)) {
      this.checkAccount();
    } else if (KEY_RECON_TASK.equalsIgnoreCase(key)) {
      this.showReconTask();
    }
  }

  /**
   * Chooses one default organization. The current org is kept if it appears in the orgs the user
   * may view vouchers for; otherwise the first entry of that list is used. Example: current 100
   * and list [200, 300] gives 200. Only when the list is empty does it fall back to DapUtil's set.
   * Taking the first element of a set follows set order, not any ranking.
   */
  private void setDefaultValue() {
    // 设置默认的核算组织
    long curOrgId = RequestContext.get().getOrgId();
    Long orgId = curOrgId;
    List<Long> pkList = AccSysUtil.getAcctOrgPkList("gl_voucher", false,
        PermissonType.VIEW);
    if (pkList.size() > 0) {
      if (!pkList.contains(curOrgId)) {
        orgId = (pkList.toArray(new Long[]{}))[0];
      }
    } else {
      // Fallback branch: the current org is replaced only when the set is non-empty and lacks it;
      // otherwise the current org stays.
      Set<Long> acctOrgs = DapUtil.getAcctOrgIncludeSelf(curOrgId);
      if (!acctOrgs.contains(curOrgId) && acctOrgs.size() > 0) {
        orgId = (acctOrgs.toArray(new Long[]{}))[0];
      }
    }
    // 触发账簿过滤
    this.getModel().setValue(KEY_ORG, new Long[]{orgId});
    // 带出期间，账簿类型参数
    this.orgChanged();

    // 设置默认的业务系统
    this.setCustomerApp();
  }

  /**
   * 自定义入口，设置业务系统
   */
  private void setCustomerApp() {
    // Reads the optional "appNumber" custom parameter, a comma-separated list of app numbers,
    // loads the matching app records and stores their keys in the apps field. It then locks the
    // field so the entry point decides the apps. Without the parameter the field is left untouched
    // and editable.
    FormShowParameter showParameter = getView().getFormShowParameter();
    Map<String, Object> customParams = showParameter.getCustomParams();
    Object appNumberObj = customParams.get("appNumber");
    if (appNumberObj != null) {
      String appNumberStr = String.valueOf(appNumberObj);
      String[] split = appNumberStr.split(",");
      Map<Object, DynamicObject> cacheMap = BusinessDataServiceHelper.loadFromCache(
          "bos_devportal_bizapp",
          new QFilter[]{new QFilter("number", "in", split)});
      List<Object> appObjs = new ArrayList<>(cacheMap.keySet());
      this.getModel().setValue(KEY_APP, appObjs.toArray());
      this.getView().setEnable(Boolean.FALSE, new String[]{KEY_APP});
      // With exactly one matched app the locked field is also hidden; with zero or several matches
      // it stays visible.
      if (appObjs.size() == 1) {
        this.getView().setVisible(Boolean.FALSE, new String[]{KEY_APP});
      }
    }
  }

  /**
   * Validates the inputs in a fixed order: orgs, book type, period type, period (only when init is
   * off) and apps. The first missing one shows a tip and aborts. It then completes the cached
   * parameter model and either starts the result view or asks about running tasks.
   */
  private void checkAccount() {
    IDataModel model = this.getView().getModel();
    DynamicObjectCollection orgs = (DynamicObjectCollection) model.getValue(KEY_ORG);
    if (null == orgs || 0 == orgs.size()) {
      this.getView().showTipNotification(
          ResManager.loadKDString("\u8bf7\u9009\u62e9\u6838\u7b97\u7ec4\u7ec7\u3002",
              "BizReconciliationIndexNewPlugin_0", "fi-frm-formplugin"));
      return;
    }
    DynamicObject bookType = (DynamicObject) model.getValue(KEY_BOOKTYPE);
    if (null == bookType) {
      this.getView().showTipNotification(
          ResManager.loadKDString("\u8bf7\u9009\u62e9\u8d26\u7c3f\u7c7b\u578b\u3002",
              "BizReconciliationIndexNewPlugin_1", "fi-frm-formplugin"));
      return;
    }
    DynamicObject periodType = (DynamicObject) model.getValue(KEY_PERIODTYPE);
    if (null == periodType) {
      this.getView().showTipNotification(
          ResManager.loadKDString("\u8bf7\u9009\u62e9\u5bf9\u8d26\u671f\u95f4\u3002",
              "BizReconciliationIndexNewPlugin_2", "fi-frm-formplugin"));
      return;
    }
    boolean init = (boolean) model.getValue(KEY_INIT);
    // Stays 0 when init is on, since the period field is then not required.
    long periodId = 0;
    if (!init) {
      DynamicObject period = (DynamicObject) model.getValue(KEY_PERIOD);
      if (null == period) {
        this.getView().showTipNotification(
            ResManager.loadKDString("\u8bf7\u9009\u62e9\u5bf9\u8d26\u671f\u95f4\u3002",
                "BizReconciliationIndexNewPlugin_2", "fi-frm-formplugin"));
        return;
      }
      periodId = (long) period.getPkValue();
    }

    // 取业务系统
    DynamicObjectCollection apps = (DynamicObjectCollection) model.getValue(KEY_APP);
    if (null == apps || 0 == apps.size()) {
      this.getView().showTipNotification(
          ResManager.loadKDString("\u8bf7\u9009\u62e9\u4e1a\u52a1\u5e94\u7528\u3002",
              "BizReconciliationIndexNewPlugin_3", "fi-frm-formplugin"));
      return;
    }

    // The cached model already carries the org ids that storeParam saved. Only the book type,
    // period, apps and init flag are overwritten here.
    String param = this.getPageCache().get(MODEL);
    ReconciliationParamModel paramModel = SerializationUtils.fromJsonString(param,
        ReconciliationParamModel.class);
    paramModel.setBookTypeId((long) bookType.getPkValue());
    paramModel.setPeriodId(periodId);
    // Starts from an empty app set so apps chosen on an earlier click do not accumulate.
    paramModel.setAppIds(new HashSet<>());
    for (DynamicObject app : apps) {
      // Each row of a multi-select field wraps the selected record under "fbasedataid"; app keys
      // are strings.
      DynamicObject basedataObj = app.getDynamicObject("fbasedataid");
      paramModel.addAppId((String) basedataObj.getPkValue());
    }
    paramModel.setInit((boolean) model.getValue(KEY_INIT));

    // Saved back before any form opens, because showReconciliationReport reads the model from the
    // page cache rather than taking it as an argument.
    this.getPageCache().put(MODEL, SerializationUtils.toJsonString(paramModel));

    // 如果存在计算中的，提醒停止上一个任务
    DynamicObjectCollection existTasks = TaskDao.getExistTasks(paramModel);
    // The result forms open only when TaskDao finds no existing task for these parameters;
    // otherwise ShowConfirmUtil shows a confirmation built from those tasks.
    if (existTasks.size() == 0) {
      boolean ignoreresult = (boolean) this.getModel().getValue(IGNORE_RESULT);
      if (ignoreresult) {
        this.showBizAssistForm(paramModel);
      } else {
        this.showReconciliationReport();
      }
    } else {
      ShowConfirmUtil.showTaskConfirm(this.getView(), this.getPageCache(), existTasks);
    }
  }

  /**
   * Handles only the "stopTask" callback and hands ShowConfirmUtil the task ids that this page
   * cache holds under "existTaskIds".
   */
  @Override
  public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
    if ("stopTask".equals(messageBoxClosedEvent.getCallBackId())) {
      ShowConfirmUtil.taskConfirm(messageBoxClosedEvent, getPageCache().get("existTaskIds"),
          this.getView());
    }
  }

  /**
   * Opens the task list in a new main tab.
   */
  private void showReconTask() {
    ListShowParameter showParameter = new ListShowParameter();
    showParameter.setBillFormId("frm_task");
    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
    // 设置返回true，使列表不进行权限过滤
    showParameter.setHasRight(true);
    this.getView().showForm(showParameter);
  }


  /**
   * Opens the result report in a new main tab inside the "tabap" container. It passes the cached
   * model JSON unchanged, so it must run after checkAccount has saved it.
   */
  private void showReconciliationReport() {
    FormShowParameter showParameter = new FormShowParameter();
    showParameter.setFormId("frm_reconciliation_rst_new");//结果报告
    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
    showParameter.getOpenStyle().setTargetKey("tabap");

    Map<String, Object> customParams = new HashMap<>();
    customParams.put(MODEL, getPageCache().get(MODEL));
    showParameter.setCustomParams(customParams);
    this.getView().showForm(showParameter);
  }

  /**
   * Expands the selection into one "orgId,appId" entry per pair and refuses more than 8. Example:
   * 3 orgs with 3 apps gives 9 pairs and shows a tip, while 2 orgs with 4 apps gives 8 and
   * proceeds. The assistant form receives one pair in its model and the rest as "appOrgList".
   */
  private void showBizAssistForm(ReconciliationParamModel paramModel) {
    Set<Long> orgIds = paramModel.getOrgIds();
    Set<String> appIds = paramModel.getAppIds();
    String paramStr = SerializationUtils.toJsonString(paramModel);

    // The set drops repeated pairs; its iteration order decides which pair goes first.
    Set<String> appOrgSet = new HashSet<>(12);// 用于去重的记录，循环用
    for (Long orgId : orgIds) {
      for (String appId : appIds) {
        appOrgSet.add(orgId + "," + appId);
      }
    }
    int maxCatTasks = 8;
    if (appOrgSet.size() > maxCatTasks) {
      this.getView().showTipNotification(
          ResManager.loadKDString("\u6838\u7b97\u7ec4\u7ec7\u548c\u4e1a\u52a1\u7cfb\u7edf\u7684\u7ec4\u5408\u5927\u4e8e8\u4e2a\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\uff01",
              "BizReconciliationIndexNewPlugin_6", "fi-ai-formplugin"));
      return;
    }
    List<String> appOrgList = new ArrayList<>(appOrgSet.size());// 用于执行，循环用
    for (String appOrgStr : appOrgSet) {
      appOrgList.add(appOrgStr);
    }
    // A copy made by a JSON round trip, so clearing its org and app sets leaves paramModel
    // unchanged.
    ReconciliationParamModel model = SerializationUtils.fromJsonString(paramStr,
        ReconciliationParamModel.class);
    // 把参数存进页面的自定义参数
    FormShowParameter showParameter = new FormShowParameter();
    showParameter.setFormId("frm_reconciliation_rst_fst");
    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
    model.getOrgIds()
        .clear();
    model.getAppIds()
        .clear();
    // Splits a pair such as "101,abc" into org 101 and app "abc".
    String appOrgStr = appOrgList.get(0);
    model.addOrg(Long.parseLong(appOrgStr.split(",")[0]));
    model.addAppId(appOrgStr.split(",")[1]);

    showParameter.setCustomParam(MODEL, SerializationUtils.toJsonString(model));
    // The pair already placed in the model is removed, so "appOrgList" holds only the pairs still
    // to process.
    appOrgList.remove(0);

    showParameter.setCustomParam("appOrgList", appOrgList);
    this.getView().showForm(showParameter);
  }

  @Override
  public void closedCallBack(ClosedCallBackEvent e) {
    super.closedCallBack(e);
  }

  /**
   * Book type and period type start hidden. setDefaultValue runs afterwards and, through
   * orgChanged, shows either field again only when the selected orgs offer more than one choice.
   */
  @Override
  public void afterCreateNewData(EventObject e) {
    super.afterCreateNewData(e);

    // 如果只存在一个账簿类型，账簿类型字段不展示，默认设为隐藏，只有存在多个账簿类型时才显示
    // 账簿类型 期间类型
    this.getView().getPageCache().put("pageCacheShiftMBtn", "recontask,ignoreresult");
    this.getView().setVisible(Boolean.FALSE, new String[]{KEY_BOOKTYPE, KEY_PERIODTYPE});

    this.setDefaultValue();

  }

  @Override
  public void afterBindData(EventObject e) {
    super.afterBindData(e);

  }

  /**
   * 设置核算组织，期间，账簿类型的过滤条件。
   */
  @Override
  public void beforeF7Select(BeforeF7SelectEvent e) {
    String name = e.getProperty()
        .getName();
    // The cached "booktype" JSON maps book type ids to org sets, as built by orgChanged. JSON
    // turns the Long keys into strings, so they are parsed back before filtering. With no cache
    // entry the lookup is left unfiltered.
    if (StringUtils.equals(name, KEY_BOOKTYPE)) {
      this.getView().setVisible(Boolean.TRUE, KEY_BOOKTYPE);
      String typeIdStr = getPageCache().get(KEY_BOOKTYPE);
      if (StringUtils.isEmpty(typeIdStr)) {
        return;
      }
      // 账簿类型，取核算组织相关的。
      // 核算组织选结算中心，授权了公司。
      // 只有会计核算体系的核算也可以。
      Map<String, Object> typeMap = SerializationUtils.fromJsonString(
          typeIdStr, Map.class);
      ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
      ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
      Set<Long> idSet = new HashSet<>();
      List<Long> idList = typeMap.keySet()
          .stream()
          .mapToLong(s -> (Long.parseLong(s)))
          .boxed()
          .collect(Collectors.toList());
      idSet.addAll(idList);
      listFilterParameter.setFilter(new QFilter("id", "in", idSet));
    } else if (StringUtils.equals(name, KEY_ORG)) {
      // 核算组织，授权的组织。有凭证的。
      List<Long> pkList = AccSysUtil.getAcctOrgPkList("gl_voucher", false,
          PermissonType.VIEW);
      ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
      ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
      listFilterParameter.setFilter(new QFilter("id", "in", pkList));
    } else if (StringUtils.equals(name, KEY_APP)) {
      // When no enabled scheme matches the current book type and orgs, the lookup is cancelled
      // with a tip instead of showing an unfiltered list.
      Set<String> schemeAppIds = getSchemeAppIds();
      if (schemeAppIds == null || schemeAppIds.isEmpty()) {
        e.setCancel(true);
        this.getView().showTipNotification(
            ResManager.loadKDString("\u8be5\u6838\u7b97\u7ec4\u7ec7\u4e0b\u672a\u67e5\u8be2\u5230\u76f8\u5e94\u5bf9\u8d26\u65b9\u6848\uff0c\u8bf7\u68c0\u67e5\u914d\u7f6e",
                "BizReconciliationIndexNewPlugin_4", "fi-ai-formplugin"));
        return;
      }

      ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
      ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
      listFilterParameter.setFilter(new QFilter("id", "in", schemeAppIds));
    } else if (StringUtils.equals(name, KEY_PERIOD)) {
      // Period filters are appended to the list's existing filters rather than replacing them.
      List<QFilter> qFilters = new ArrayList<>();
      String minPeriodId = this.getPageCache().get(KEY_PERIODNUMBER);
      // Lower bound from the cached smallest start period. Example: cache "1002" keeps only period
      // ids from 1002 up. A cached "0" still adds a filter, one that no positive id fails.
      if (StringUtils.isNotEmpty(minPeriodId)) {
        qFilters.add(new QFilter("id", ">=", Long.parseLong(minPeriodId)));
      }
      // 获取期间类型
      DynamicObject periodType = this.getModel()
          .getDataEntity()
          .getDynamicObject(KEY_PERIODTYPE);
      if (periodType != null) {
        Long periodTypeId = periodType.getLong("id");
        QFilter periodTypeFilter = new QFilter("periodtype", "=", periodTypeId);
        qFilters.add(periodTypeFilter);
      }
      ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
      ListFilterParameter filterParam = showParameter.getListFilterParameter();
      filterParam.getQFilters()
          .addAll(qFilters);
    } else if (StringUtils.equals(name, KEY_PERIODTYPE)) {
      // 根据核算组织和账簿类型过滤期间类型
      Set<Long> orgIds = getAcctOrgs();
      DynamicObject bookType = this.getModel()
          .getDataEntity()
          .getDynamicObject(KEY_BOOKTYPE);
      if (bookType != null) {
        Long bookTypeId = bookType.getLong("id");
        Map periodTypeMap = SerializationUtils.fromJsonString(
            this.getPageCache().get(KEY_PERIODTYPE), Map.class);
        Set<Long> periodTypeIds = new HashSet<>();
        for (Long orgId : orgIds) {
          Object periodType = periodTypeMap.get(orgId + "," + bookTypeId);
          if (periodType != null) {
            String[] split = periodType.toString()
                .split(",");
            // The first half of the cached "periodTypeId,curPeriodId" value is the period type.
            periodTypeIds.add(Long.parseLong(split[0]));
          }
        }
        QFilter periodTypeFilter = new QFilter("id", "in", periodTypeIds);
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        ListFilterParameter filterParam = showParameter.getListFilterParameter();
        filterParam.getQFilters()
            .add(periodTypeFilter);
      }
    }

  }

  /**
   * Collects the distinct business app ids of schemes that are enabled and have "bak" false. When
   * a book type is selected, schemes must match it; when orgs are selected, they must pass the org
   * base-data filter. The set is empty when nothing matches. The DataSet is closed by
   * try-with-resources.
   */
  private Set<String> getSchemeAppIds() {
    // 方案已启用的过滤条件
    QFilter enableFilter = new QFilter("enable", "=", "1");
    // 方案未准备抽取数据的过滤条件
    QFilter bakFilter = new QFilter("bak", "=", Boolean.FALSE);
    // 账簿类型过滤条件
    DynamicObject bookType = this.getModel()
        .getDataEntity()
        .getDynamicObject(KEY_BOOKTYPE);
    QFilter bookTypeFilter = null;
    if (bookType != null) {
      Long bookTypeId = bookType.getLong("id");
      bookTypeFilter = new QFilter("booktype", "=", bookTypeId);
    }
    // 核算组织基础资料过滤条件
    QFilter orgBaseDataFilter = null;
    Set<Long> acctOrgs = getAcctOrgs();
    if (!CollectionUtils.isEmpty(acctOrgs)) {
      orgBaseDataFilter = BaseDataServiceHelper.getBaseDataFilter("ai_reconciliation_scheme",
          new ArrayList<>(acctOrgs), true);
    }
    Set<String> appIds = new HashSet<>(6);
    try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass()
            + ".getConfigSchemeAppId", "frm_reconciliation_scheme", "bizapp",
        new QFilter[]{enableFilter, bakFilter, bookTypeFilter, orgBaseDataFilter}, null)) {
      for (Row row : ds) {
        appIds.add(row.getString("bizapp"));
      }
    }
    return appIds;
  }

  /**
   * Routes org, book type and period type changes to their cascade methods. For the init flag it
   * shows the period field only when init is turned off and at least one org is selected.
   */
  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    super.propertyChanged(e);
    String key = e.getProperty()
        .getName();
    if (KEY_ORG.equals(key)) {
      // 选核算组织，期间不再下拉。
      this.orgChanged();
    } else if (KEY_BOOKTYPE.equals(key)) {
      this.bookTypeChanged();
    } else if (KEY_PERIODTYPE.equals(key)) {
      this.periodTypeChanged();
    } else if (KEY_INIT.equals(key)) {
      boolean isInit = false;
      boolean enable = false;
      ChangeData[] datas = e.getChangeSet();
      if (datas != null && datas.length > 0) {
        // Only the first change entry is read; its new value is the flag's new state.
        ChangeData data = datas[0];
        isInit = (boolean) data.getNewValue();
      }
      if (!isInit) {
        DynamicObjectCollection orgs = (DynamicObjectCollection) this.getModel()
            .getValue(KEY_ORG);
        if (orgs != null && !orgs.isEmpty()) {
          enable = true;
        }
      }
      this.getView()
          .setVisible(enable, KEY_PERIOD);
    }

    // 如果是启用的账簿，直接将期间值改为账簿的适用初始化日期
    if ((boolean) this.getModel()
        .getValue(KEY_INIT)) {
      this.getView()
          .setVisible(Boolean.FALSE, KEY_PERIOD, KEY_PERIODTYPE);
      this.resetInitPeriodId();
    }
  }

  /**
   * Only clearField acts here; with 3 it clears book type, period type and period and hides the
   * two type fields.
   */
  private void viewControl(int changeProp, Map<Long, Set<Long>> bookTypeMap,
      Set<Long> periodTypeSet,
      Set<Long> periods) {
    // 清空期间，账簿类型，期间类型
    this.clearField(changeProp);
  }

  /**
   * 选核算组织变化时，其他的联动
   */
  private void orgChanged() {
    // 清空账簿类型，期间类型
    this.getModel()
        .setValue(KEY_PERIODTYPE, null);
    // All three dependent fields are cleared first so values from the previous org selection
    // cannot survive.
    this.getModel()
        .setValue(KEY_PERIOD, null);
    this.getModel()
        .setValue(KEY_BOOKTYPE, null);

    Set<Long> acctOrgs = getAcctOrgs();
    // Saves the new org ids into the cached model and refreshes the org count label.
    this.storeParam(acctOrgs, KEY_ORG);
    this.getView()
        .setEnable(acctOrgs.size() != 0, KEY_PERIOD);

    // Reads the enabled account books of the selected orgs; every derived map below is built from
    // these rows.
    QFilter idFilter = new QFilter("org", "in", acctOrgs);
    QFilter statusFilter = new QFilter("enable", "=", "1");
    DynamicObjectCollection acctBooks = getAccBook(idFilter.and(statusFilter));

    Map<String, String> periodTypeMap = new HashMap<>(acctBooks.size());
    Map<Long, Set<Long>> bookTypeMap = new HashMap<>(acctBooks.size());
    Map<Long, Long> bookTypePeriodMap = new HashMap<>(acctBooks.size());

    Long mainBookTypeId = null;
    Set<Long> periods = new HashSet<>();
    Set<Long> periodTypeSet = new HashSet<>();

    Long startPeriodId = 0L;
    // Smallest positive start period across the books, 0 if none. Example: start periods 1005,
    // 1002 and 0 give 1002.
    Long minPeriodId = 0L;// 查出核算组织中启用期间最小的期间
    // 记录每个核算组织的账簿类型，判断公用账簿类型是否存在。
    for (DynamicObject acctBook : acctBooks) {
      Long bookstype = acctBook.getLong("bookstype.id");
      Long orgId = acctBook.getLong("org.id");
      Long periodType = acctBook.getLong("periodtype.id");
      Long curPeriod = acctBook.getLong("curperiod.id");
      startPeriodId = acctBook.getLong("startperiod.id");

      if (startPeriodId != null && startPeriodId > 0
          && (minPeriodId == 0 || startPeriodId < minPeriodId)) {
        minPeriodId = startPeriodId;
      }
      // Groups orgs per book type. orgChanged uses the group sizes to pick the main book, and the
      // book type F7 filter reads the keys.
      Set<Long> orgIdSet = bookTypeMap.computeIfAbsent(bookstype, k -> new HashSet<>());
      orgIdSet.add(orgId);

      // 记录主账簿
      String accountType = acctBook.getString("bookstype.accounttype");
      // A book whose type has account type "1" marks the main book type; if several rows qualify,
      // the last one read wins.
      if ("1".equals(accountType)) {
        mainBookTypeId = bookstype;
      }
      // When several orgs share a book type, the current period of the last row read is kept; the
      // value stored under "orgId,bookTypeId" has the form "periodTypeId,curPeriodId".
      bookTypePeriodMap.put(bookstype, curPeriod);
      periods.add(curPeriod);
      periodTypeSet.add(periodType);

      // 记录每个核算组织+账簿类型的期间类型
      periodTypeMap.put(orgId + "," + bookstype, periodType + "," + curPeriod);
    }
    // These caches are what beforeF7Select, bookTypeChanged and periodTypeChanged later read.
    // Because they pass through JSON, readers look them up with string keys.
    this.getPageCache()
        .put(KEY_PERIODTYPE, SerializationUtils.toJsonString(periodTypeMap));
    this.getPageCache()
        .put(KEY_BOOKTYPE, SerializationUtils.toJsonString(bookTypeMap));
    this.getPageCache()
        .put(KEY_PERIOD, SerializationUtils.toJsonString(periods));

    this.resetPageCache(KEY_PERIODNUMBER, Long.toString(minPeriodId));
    // Clears all three fields once more and hides both type fields before the defaults below are
    // decided.
    viewControl(3, bookTypeMap, periodTypeSet, periods);

    /*
     * 账簿类型只有一个，则赋值。 账簿类型有多个，如果存在主账簿，则赋值启用的主账簿。 如果主账簿的核算组织不全，则不赋值。如果没有主账簿则不赋值。此处注意，此时期间类型可能多个也得清空
     * 选择了核算组织，但因为权限却不能获取账簿类型（例如本地集团场景）时也是要清空账簿类型的
     */
    Long periodId = null;
    // A single shared book type is set automatically and its field stays hidden.
    if (bookTypeMap.size() == 1) {
      Long bookTypeId = (bookTypeMap.keySet()
          .toArray(new Long[]{}))[0];
      this.getModel()
          .setValue(KEY_BOOKTYPE, bookTypeId);
      this.getView()
          .setVisible(Boolean.FALSE, KEY_BOOKTYPE);
      this.getPageCache()
          .remove(KEY_BOOKTYPSIDS);
    } else if (bookTypeMap.size() > 1) {
      this.getView()
          .setVisible(Boolean.TRUE, KEY_BOOKTYPE);
      this.getPageCache()
          .put(KEY_BOOKTYPE, SerializationUtils.toJsonString(bookTypeMap));
      Long mainBookType = null;
      for (Map.Entry<Long, Set<Long>> bookTypeOrgEntry : bookTypeMap.entrySet()) {
        Long bookType = bookTypeOrgEntry.getKey();
        Set<Long> orgSet = bookTypeOrgEntry.getValue();
        // 主账簿要是异构的，所有账簿类型的组织都存在了，就必定会有重复的核算组织。所以要过滤条件判断。
        if (orgSet.size() == acctOrgs.size() && bookType.equals(mainBookTypeId)) {
          mainBookType = bookType;
        }
      }
      if (mainBookType != null) {
        this.getModel()
            .setValue(KEY_BOOKTYPE, mainBookType);
        // The default period becomes the main book type's cached current period.
        periodId = bookTypePeriodMap.get(mainBookType);
      } else {
        this.getModel()
            .setValue(KEY_BOOKTYPE, null);
      }
    }

    // 共用的期间类型是1个，赋值。否则让用户选择。
    Set<Long> periodTypeIds = new HashSet<>();
    // Collects the period types that the selected orgs use with the chosen book type; the set
    // stays empty when no book type was set.
    DynamicObject bookType = this.getModel()
        .getDataEntity()
        .getDynamicObject(KEY_BOOKTYPE);
    if (bookType != null) {
      long bookTypeId = bookType.getLong("id");
      // 根据账簿类型，拿到共用的期间类型。
      for (Long orgId : acctOrgs) {
        Object periodType = periodTypeMap.get(orgId + "," + bookTypeId);
        if (periodType != null) {
          String[] split = periodType.toString()
              .split(",");
          periodTypeIds.add(Long.parseLong(split[0]));
        }
      }
    }
    // With exactly one period type it is set and hidden and the period is filled. Without a
    // main-book period, the first element of the collected current periods is taken, in set order.
    if (periodTypeIds.size() == 1) {
      // 设置期间类型，赋值期间。否则为空。
      Long periodTypeId = periodTypeIds.iterator().next();
      this.getModel()
          .setValue(KEY_PERIODTYPE, periodTypeId);
      this.getView()
          .setVisible(Boolean.FALSE, KEY_PERIODTYPE);

      this.getView()
          .setEnable(Boolean.TRUE, KEY_PERIOD);
      if (periodId == null) {
        periodId = (periods.toArray(new Long[]{}))[0];
      }
      this.getModel()
          .setValue(KEY_PERIOD, periodId);
    } else {// 期间类型多个，让用户选择，选择类型筛选期间控制可编辑，显示期间类型
      // Also reached when no book type was chosen, because the period type set is then empty.
      this.getModel()
          .setValue(KEY_PERIODTYPE, null);
      this.getView()
          .setVisible(Boolean.TRUE, KEY_PERIODTYPE);
      this.getView()
          .setEnable(Boolean.TRUE, KEY_PERIODTYPE, KEY_PERIOD);
    }
  }

  /**
   * 选账簿类型变化时，其他的联动
   */
  private void bookTypeChanged() {
    // Acts only when a book type is selected. It recomputes the smallest start period for that
    // type's enabled books and narrows the saved orgs to those having the type. When all those
    // orgs share one period type, it fills the period type and the latest current period. Example:
    // cache entries "1,7" = "3,50" and "2,7" = "3,0" give orgs {1, 2}, period type 3 and periods
    // {50}.
    DynamicObject bookType = this.getModel()
        .getDataEntity()
        .getDynamicObject(KEY_BOOKTYPE);
    if (bookType != null) {
      Long bookTypeId = bookType.getLong("id");
      Map periodTypeMap = SerializationUtils.fromJsonString(
          this.getPageCache().get(KEY_PERIODTYPE), Map.class);
      Set<Long> acctOrgs = getAcctOrgs();
      QFilter bookTypeIdFilter = new QFilter("bookstype", "=", bookTypeId);
      QFilter idFilter = new QFilter("org", "in", acctOrgs);
      QFilter statusFilter = new QFilter("enable", "=", "1");
      DynamicObjectCollection acctBooks = getAccBook(
          bookTypeIdFilter.and(idFilter)
              .and(statusFilter));
      Long minPeriodId = 0L;
      Long startPeriodId = 0L;
      for (DynamicObject dyAcct : acctBooks) {
        startPeriodId = dyAcct.getLong("startperiod.id");
        if (startPeriodId != null && startPeriodId > 0
            && (minPeriodId == 0L || startPeriodId < minPeriodId)) {
          minPeriodId = startPeriodId;
        }
      }
      // Replaces the lower bound used by the period lookup with this book type's smallest start
      // period.
      this.resetPageCache(KEY_PERIODNUMBER, Long.toString(minPeriodId));
      // 根据选定的账簿类型，带出这个类型涉及的核算组织，组织涉及的期间类型
      // 如果涉及的账簿类型对应多个期间类型 期间类型字段再显示 且重置期间字段为不可编辑
      // 如果涉及的账簿类型对应的期间类型只有1个，赋值期间类型字段和期间字段
      Set<Long> orgIds = new HashSet<>();
      Set<Long> periodTypeIds = new HashSet<>();
      Set<Long> periodIds = new HashSet<>();
      for (Long orgId : acctOrgs) {
        Object periodType = periodTypeMap.get(orgId + "," + bookTypeId);
        if (periodType != null) {
          orgIds.add(orgId);
          String[] split = periodType.toString()
              .split(",");
          periodTypeIds.add(Long.parseLong(split[0]));
          // A current period of "0" is left out, so such a book adds its org and period type but
          // no candidate period.
          if (!StringUtils.equals("0",split[1])){
            periodIds.add(Long.parseLong(split[1]));
          }
        }
      }
      // 账簿类型变化，核算组织改变。
      this.storeParam(orgIds, KEY_ORG);

      if (periodTypeIds.size() == 1) {
        this.getView()
            .setVisible(Boolean.FALSE, KEY_PERIODTYPE);
        this
            .getModel()
            .setValue(KEY_PERIODTYPE, periodTypeIds.iterator().next());
        // 赋值期间字段为 期间范围最大的期间 如果期间范围为空则控制期间字段为不可编辑状态
        if (periodIds.size()>0) {
          // The chosen period is the one with the latest begin date, as returned by getMaxPeriod.
          getModel().setValue(KEY_PERIOD, getMaxPeriod(periodIds));
          this.getView().setVisible(Boolean.TRUE, KEY_PERIOD);
        } else {
          // With no current period among these books the period field is disabled rather than
          // filled.
          this.getView().setEnable(Boolean.FALSE, KEY_PERIOD);
        }
        this.getView()
            .setVisible(Boolean.FALSE, KEY_PERIODTYPE);
      } else {
        // Several period types: both period fields are cleared and the period stays disabled until
        // the user picks a period type.
        this.getView().setVisible(Boolean.TRUE, KEY_PERIODTYPE);
        this.getModel().setValue(KEY_PERIODTYPE, null);
        this.getModel().setValue(KEY_PERIOD, null);
        this.getView().setEnable(Boolean.FALSE, KEY_PERIOD);
      }
    }
  }

  /**
   * 选期间类型变化时，其他的联动
   */
  private void periodTypeChanged() {
    // 期间类型改变了，核算组织变化，期间赋值核算组织本位币等于该期间的期间。如果少了组织，期间字段需要先保存下来过滤条件。
    DynamicObject periodType = this.getModel()
        .getDataEntity()
        .getDynamicObject(KEY_PERIODTYPE);
    // Keeps only the orgs whose cached period type for the selected book type equals the new one,
    // compared as strings. The period becomes the latest current period among them. Nothing
    // happens if the period type is cleared, or if no book type is selected.
    if (periodType != null) {
      Long periodTypeId = periodType.getLong("id");

      DynamicObject bookType = this.getModel()
          .getDataEntity()
          .getDynamicObject(KEY_BOOKTYPE);
      if (bookType == null) {
        return;
      }
      Long bookTypeId = bookType.getLong("id");
      Map periodTypeMap = SerializationUtils.fromJsonString(
          this.getPageCache().get(KEY_PERIODTYPE), Map.class);

      Set<Long> acctOrgs = getAcctOrgs();
      Set<Long> orgIds = new HashSet<>();
      Set<Long> periodIds = new HashSet<>();
      for (Long orgId : acctOrgs) {
        Object orgPeriodType = periodTypeMap.get(orgId + "," + bookTypeId);
        if (orgPeriodType != null) {
          String[] split = orgPeriodType.toString()
              .split(",");
          if (StringUtils.equals(String.valueOf(periodTypeId), split[0])) {
            orgIds.add(orgId);
            // Current periods of "0" do not count, so an org with no current period still stays
            // selected.
            if (!StringUtils.equalsIgnoreCase("0", split[1])) {
              // 期间为核算组织本位币的期间。
              periodIds.add(Long.parseLong(split[1]));
            }
          }
        }
      }
      // 如果期间都为0，那么隐藏期间。
      if (periodIds.size() > 0) {
        // Filled with the period that has the latest begin date; when no usable period exists the
        // field is hidden instead.
        this.getModel()
            .setValue(KEY_PERIOD, getMaxPeriod(periodIds));
      } else {
        this.getView()
            .setVisible(Boolean.FALSE, KEY_PERIOD);
      }
      this.storeParam(orgIds, KEY_ORG);
      this.getView()
          .setEnable(Boolean.TRUE, KEY_PERIOD);
    }
  }

  /**
   * Clears fields by depth. A value above 2 clears the book type and hides both type fields, above
   * 1 also the period type, and above 0 the period. Example: 1 clears only the period; 3 clears
   * all three.
   */
  private void clearField(int changeProp) {
    if (changeProp > 2) {
      this.getModel()
          .setValue(KEY_BOOKTYPE, null);
      this.getView()
          .setVisible(Boolean.FALSE, KEY_PERIODTYPE, KEY_BOOKTYPE);
    }
    if (changeProp > 1) {
      this.getModel()
          .setValue(KEY_PERIODTYPE, null);
    }
    if (changeProp > 0) {
      this.getModel()
          .setValue(KEY_PERIOD, null);
    }
  }

  /**
   * 取集合中最大期间。 多核算组织时，账簿类型，期间类型是允许取多个共用的，所以存在要取核算组织公用期间中最大的期间
   */
  private Long getMaxPeriod(Set<Long> ids) {
    // Returns the id of the period with the latest begin date among the given ids, or 0 when none
    // match. It is chosen by date order, not by the largest id.
    Long maxPeriodId = 0L;
    // 过滤条件：期间
    QFilter qfilter = new QFilter("id", "in", ids);
    // 选择字段
    DataSet dataSet = QueryServiceHelper.queryDataSet("max_period", "bd_period",
        "id", new QFilter[]{qfilter}, "begindate desc");
    // 查询
    Iterator<Row> childIte = dataSet.iterator();
    if (childIte.hasNext()) {
      maxPeriodId = childIte.next()
          .getLong("id");
    }
    dataSet.close();
    return maxPeriodId;
  }

  /**
   * 保存核算组织，并记录参数model
   */
  private void storeParam(Object value, String type) {
    // Always reloads the model through getParamModel, so a missing cache entry yields a fresh
    // model. Only KEY_ORG changes a field, but every call re-saves the model and refreshes the
    // count label.
    ReconciliationParamModel param = getParamModel();
    switch (type) {
      case KEY_ORG:
        param.setOrgIds((Set<Long>) value);
        break;
      default:
        break;
    }
    this.getPageCache()
        .put(MODEL, SerializationUtils.toJsonString(param));

    calculateAcctOrgCount(param);
  }

  /**
   * 计算核算组织的总数，赋值文本框
   */
  private void calculateAcctOrgCount(ReconciliationParamModel param) {
    // Writes the org count plus the suffix from getHomeSuffix into the "total" label; outside the
    // two Chinese locales the label holds only the number.
    int size = param.getOrgIds()
        .size();
    ((Label) this.getControl("total")).setText(size + this.getHomeSuffix());
  }

  /**
   * 获取存储模型
   */
  private ReconciliationParamModel getParamModel() {
    // Creates and caches an empty model when none is stored, so callers always get a non-null
    // model.
    ReconciliationParamModel paramModel = null;
    if (getPageCache().get(MODEL) == null) {
      paramModel = new ReconciliationParamModel();
      getPageCache().put(MODEL, SerializationUtils.toJsonString(paramModel));
    } else {
      paramModel = SerializationUtils.fromJsonString(
          getPageCache().get(MODEL), ReconciliationParamModel.class);
    }
    return paramModel;
  }

  /**
   * 按过滤条件取账簿，每个组织可能有多个账簿。
   */
  private DynamicObjectCollection getAccBook(QFilter filter) {
    // The selected aliases, such as "org.id" and "startperiod.id", are the exact names callers
    // pass to getLong; a null filter yields a null filter array.
    QFilter[] filters = filter == null ? null : filter.toArray();
    String acctorgSelectFields = "org.id, org.name, bookstype.id, bookstype.accounttype, periodtype.id, curperiod.id, curperiod.number,startperiod.id,startperiod.number";
    return QueryServiceHelper.query(ENTITY_GL_ACCOUNTBOOK, acctorgSelectFields, filters);
  }

  /**
   * Removes the key before putting the new value under it.
   */
  private void resetPageCache(String key, String value) {
    this.getPageCache()
        .remove(key);
    this.getPageCache()
        .put(key, value);
  }

  /**
   * 账簿启用之后执行。设置启用日的期间为默认的期间
   */
  private void resetInitPeriodId() {
    // 核算组织
    List<QFilter> filters = new ArrayList<>(10);
    // Finds the largest start-period id among enabled books that have finished initialization. It
    // filters by the selected orgs and book type only when they are present. The result is set as
    // the period, and 0 is set if no book matches. Example: start periods 1003 and 1010 give 1010.
    // Unlike getMaxPeriod, this compares ids rather than begin dates.
    Set<Long> acctOrgs = getAcctOrgs();
    if (acctOrgs.size() > 0) {
      QFilter idFilter = new QFilter("org", "in", acctOrgs);
      filters.add(idFilter);
    }
    DynamicObject bookType = this.getModel()
        .getDataEntity()
        .getDynamicObject(KEY_BOOKTYPE);
    if (bookType != null) {
      QFilter booksTypeFilter = new QFilter("bookstype", "=", bookType.getLong("id"));
      filters.add(booksTypeFilter);
    }
    // 账簿启用
    QFilter statusFilter = new QFilter("enable", "=", "1");
    // 账簿已结束初始化
    QFilter endInitFilter = new QFilter("isendinit", "=", "1");
    filters.add(statusFilter);
    filters.add(endInitFilter);
    QFilter[] filterArr = new QFilter[filters.size()];
    filters.toArray(filterArr);
    String acctorgSelectFields = "startperiod.id";
    Long maxPeriodId = 0L;
    try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass()
            + ".getInitPeriod", ENTITY_GL_ACCOUNTBOOK, acctorgSelectFields, filterArr,
        null)) {
      Iterator<Row> iter = ds.iterator();
      Row row = null;
      while (iter.hasNext()) {
        row = iter.next();
        Long periodId = row.getLong(acctorgSelectFields);
        if (periodId > maxPeriodId) {
          maxPeriodId = periodId;
        }
      }
    }
    this.getModel()
        .setValue(KEY_PERIOD, maxPeriodId);
  }

  /**
   * Returns the localized suffix only for simplified or traditional Chinese; every other language
   * gets an empty string.
   */
  private String getHomeSuffix() {
    if (Lang.get()
        .equals(Lang.zh_CN) || Lang.get()
        .equals(Lang.zh_TW)) {
      return ResManager.loadKDString("\u5bb6", "BizReconciliationIndexNewPlugin_5",
          "fi-frm-formplugin");
    }

    return "";
  }

  /**
   * 取选中的核算组织
   */
  private Set<Long> getAcctOrgs() {
    // Unwraps each row's "fbasedataid" record into its id; returns an empty set, never null, when
    // no org is selected.
    Set<Long> acctOrgs = new HashSet<>(16);
    DynamicObjectCollection orgs = (DynamicObjectCollection) this.getModel()
        .getValue(KEY_ORG);
    if (orgs != null && orgs.size() > 0) {
      for (DynamicObject org : orgs) {
        acctOrgs.add(
            ((DynamicObject) org.get("fbasedataid")).getLong("id"));
      }
    }
    return acctOrgs;
  }

}
