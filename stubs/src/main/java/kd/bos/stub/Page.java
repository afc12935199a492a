// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.stub;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.operate.formop.ExportEntry;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;

/**
 * One open page (form or list) of the stand-in host: its model, controls and plug-ins, created
 * from the metadata. It fires the plug-in events in the host's order and records what it is asked
 * to show, one line each, for the client to print and the tests to read.
 */
public class Page implements IListView {
    private static final AtomicInteger SEQ = new AtomicInteger();
    private static final List<Page> PAGES = Collections.synchronizedList(new ArrayList<>());

    private final String pageId;
    private final FormShowParameter parameter;
    private final Meta.Form meta;
    private final Meta.Form listMeta;
    private ConfirmCallBackListener confirm;
    private int focusRow = -1;
    private final boolean list;
    private final Page parent;
    private final List<IFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final List<String> shown = Collections.synchronizedList(new ArrayList<>());
    private AbstractFormDataModel model;
    private MainEntityType type;
    private Object returnData;
    private DynamicObjectCollection rows;
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private boolean closed;

    private Page(FormShowParameter parameter, Page parent) {
        this.list = parameter instanceof ListShowParameter;
        String number = list ? ((ListShowParameter) parameter).getBillFormId() : parameter.getFormId();
        if (list && "list".equals(Meta.form(number).getKind())) {
            // a list form of its own, such as a lookup list: it lists its entity
            parameter.setFormId(number);
            number = Meta.form(number).getEntity();
            ((ListShowParameter) parameter).setBillFormId(number);
        }
        String formId = parameter.getFormId();
        this.listMeta = list && formId != null && Meta.exists(formId) && "list".equals(Meta.form(formId).getKind())
                ? Meta.form(formId) : null;
        this.pageId = (listMeta != null ? formId : number) + "#" + SEQ.incrementAndGet();
        this.parameter = parameter;
        this.meta = Meta.form(number);
        this.parent = parent;
        parameter.setPageId(pageId);
        // the host hands custom params over as JSON, where any collection comes back as a JSON array
        for (Map.Entry<String, Object> param : parameter.getCustomParams().entrySet()) {
            param.setValue(asJson(param.getValue()));
        }
        parameter.setFormName(meta.getName());
        if (parent != null) {
            parameter.setParentPageId(parent.pageId);
        }
        PAGES.add(this);
    }

    /** Every page opened in this process, oldest first. */
    public static List<Page> pages() {
        return PAGES;
    }

    /**
     * Opens a page: creates its plug-ins and controls, then fires initialize, registerListener,
     * preOpenForm (which may cancel), the new data, and the binding events.
     */
    public static Page open(FormShowParameter parameter, Page parent) {
        Page page = new Page(parameter, parent);
        try {
            for (String name : page.listMeta != null ? page.listMeta.getPlugins(true) : page.meta.getPlugins(page.list)) {
                IFormPlugin plugin = (IFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
                plugin.setView(page);
                page.plugins.add(plugin);
            }
            Map<String, String> controlClasses = new LinkedHashMap<>(page.meta.getControls());
            if (page.list) {
                controlClasses.put("billlistap", "BillList");
            }
            if (page.listMeta != null) {
                controlClasses.putAll(page.listMeta.getControls());
            }
            for (Map.Entry<String, String> control : controlClasses.entrySet()) {
                String name = control.getValue();
                Control c = (Control) Class.forName(name.contains(".") ? name : controlPackage(name) + name)
                        .getDeclaredConstructor().newInstance();
                c.setKey(control.getKey());
                c.setView(page);
                page.controls.put(control.getKey(), c);
            }
            page.joinFieldControls();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + e.getMessage(), e);
        }
        page.fire(IFormPlugin::initialize);
        page.fire(p -> p.registerListener(new EventObject(page)));
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(parameter);
        page.fire(p -> p.preOpenForm(preOpen));
        if (preOpen.isCancel()) {
            page.show("cancel: " + preOpen.getCancelMessage());
            page.closed = true;
            return page;
        }
        if (page.model == null) {
            page.createModel();
        }
        Object pk = parameter instanceof BaseShowParameter ? ((BaseShowParameter) parameter).getPkId() : null;
        if (pk == null || Long.valueOf(0L).equals(pk) || "0".equals(pk.toString())) {
            page.model.beginInit();
            for (Map.Entry<String, String> d : page.list ? new HashMap<String, String>().entrySet() : page.meta.getDefaults().entrySet()) {
                if (d.getValue().startsWith("rows ")) {
                    for (int i = Integer.parseInt(d.getValue().substring(5)); i > 0; i--) {
                        page.model.getEntryEntity(d.getKey()).addNew().set("seq", page.model.getEntryRowCount(d.getKey()));
                    }
                } else {
                    page.model.setValue(d.getKey(), "curorg".equals(d.getValue()) ? RequestContext.get().getOrgId() : d.getValue());
                }
            }
            page.model.endInit();
            page.model.setDataChanged(false);
            page.fire(p -> p.afterCreateNewData(new EventObject(page)));
        } else {
            page.model.beginInit();
            page.load(pk);
            page.model.endInit();
            page.model.setDataChanged(false);
        }
        page.fire(p -> p.beforeBindData(new EventObject(page)));
        page.fire(p -> p.afterBindData(new EventObject(page)));
        if (page.list) {
            page.loadList();
        }
        return page;
    }

    /** A custom param as JSON hands it over: collections, also inside maps, as JSON arrays. */
    private static Object asJson(Object value) {
        if (value instanceof Map) {
            JSONObject map = new JSONObject(true);
            ((Map<?, ?>) value).forEach((key, item) -> map.put(String.valueOf(key), asJson(item)));
            return map;
        }
        if (value instanceof Collection && !(value instanceof JSONArray)) {
            JSONArray array = new JSONArray();
            ((Collection<?>) value).forEach(item -> array.add(asJson(item)));
            return array;
        }
        return value;
    }

    private static String controlPackage(String name) {
        return name.endsWith("Edit") ? "kd.bos.form.field." : name.equals("FilterContainer") ? "kd.bos.filter."
                : name.startsWith("F7Selected") || name.equals("BillList") ? "kd.bos.list." : "kd.bos.form.control.";
    }

    /** Field controls learn their caption; an entry grid holds the controls of its columns. */
    private void joinFieldControls() {
        for (Control c : controls.values()) {
            DynamicProperty p = meta.getType().findProperty(c.getKey());
            if (c instanceof FieldEdit && p != null) {
                ((FieldEdit) c).setDisplayName(p.getDisplayName());
                Control grid = controls.get(p.getParent().getName());
                if (grid instanceof EntryGrid) {
                    ((EntryGrid) grid).getItems().add(c);
                }
            }
        }
    }

    /** Fills the model with a stored record, as opening it to edit or view does. */
    private void load(Object pk) {
        DynamicObject stored = Store.reference(type.getName(), pk);
        if (stored == null) {
            throw new IllegalArgumentException("no " + type.getName() + " " + pk);
        }
        copy(stored, model.getDataEntity());
    }

    private static void copy(DynamicObject from, DynamicObject to) {
        for (IDataEntityProperty p : to.getDataEntityType().getProperties()) {
            if (!from.containsProperty(p.getName())) {
                continue;
            }
            if (p instanceof EntryProp) {
                DynamicObjectCollection target = to.getDynamicObjectCollection(p.getName());
                for (DynamicObject row : from.getDynamicObjectCollection(p.getName())) {
                    DynamicObject copy = new DynamicObject(target.getDynamicObjectType());
                    copy(row, copy);
                    copy.setParent(to);
                    target.add(copy);
                }
            } else {
                to.set(p.getName(), p instanceof BasedataProp ? from.getRefPk(p.getName()) : from.get(p.getName()));
            }
        }
    }

    private MainEntityType entityType() {
        GetEntityTypeEventArgs typeArgs = new GetEntityTypeEventArgs(this, meta.getType());
        fire(p -> p.getEntityType(typeArgs));
        return typeArgs.getNewEntityType() == null ? meta.getType() : typeArgs.getNewEntityType();
    }

    /**
     * The host builds a page's model again on every request from the client, asking the plug-ins
     * for the entity type each time; a type that changed takes over the data.
     */
    public void restore() {
        if (closed || model == null) {
            return;
        }
        MainEntityType newType = entityType();
        if (newType == type) {
            return;
        }
        AbstractFormDataModel old = model;
        createModel(newType);
        copy(old.getDataEntity(), model.getDataEntity());
        model.copyState(old);
    }

    private void createModel() {
        createModel(entityType());
    }

    private void createModel(MainEntityType newType) {
        type = newType;
        Consumer<PropertyChangedArgs> changed = args -> {
            int row = args.getChangeSet()[0].getRowIndex();
            boolean header = type.getName().equals(args.getProperty().getParent().getName());
            if (model.isInit()) {
                return;
            }
            show("value " + args.getProperty().getName() + (header ? "" : "[" + row + "]") + " = "
                    + display(args.getChangeSet()[0].getNewValue()));
            fire(p -> p.propertyChanged(args));
        };
        model = new AbstractFormDataModel(type, new DynamicObject(type), changed) {
            @Override
            protected void afterAddRow(String entryKey, int[] added) {
                RowDataEntity[] rows = new RowDataEntity[added.length];
                for (int i = 0; i < added.length; i++) {
                    rows[i] = new RowDataEntity(added[i], getEntryRowEntity(entryKey, added[i]));
                }
                show("rows " + entryKey + " + " + added.length);
                AfterAddRowEventArgs args = new AfterAddRowEventArgs(this, (EntryProp) type.findProperty(entryKey), rows);
                fire(p -> p.afterAddRow(args));
            }
        };
    }

    private void loadList() {
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
        for (IFormPlugin plugin : plugins) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).beforeCreateListDataProvider(args);
            }
        }
        ListDataProvider provider = args.getListDataProvider() == null ? new ListDataProvider() : args.getListDataProvider();
        provider.setEntityType(meta.getType());
        List<ListField> columns = new ArrayList<>();
        String listFields = listMeta != null && listMeta.getString("listFields") != null ? listMeta.getString("listFields")
                : meta.getString("listFields");
        if (listFields != null) {
            for (String key : listFields.split(",")) {
                columns.add(new ListField(key.trim()));
            }
        } else {
            for (IDataEntityProperty p : meta.getType().getProperties()) {
                if (!(p instanceof EntryProp) && !"id".equals(p.getName())) {
                    columns.add(new ListField(p.getName()));
                }
            }
        }
        provider.setListFields(columns);
        SetFilterEvent setFilter = new SetFilterEvent(this, null);
        for (IFormPlugin plugin : plugins) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).setFilter(setFilter);
            }
        }
        List<QFilter> listFilters = filters(((ListShowParameter) parameter).getListFilterParameter());
        listFilters.addAll(setFilter.getQFilters());
        provider.setQFilters(listFilters);
        if (!listFilters.isEmpty()) {
            show("filter: " + listFilters);
        }
        rows = provider.getData(0, 100);
        show("rows: " + rows.size());
        for (int i = 0; i < rows.size(); i++) {
            show("row " + i + ": " + describe(rows.get(i)));
        }
    }

    /** The filters a list applies: those listed, and the one set. */
    private static List<QFilter> filters(ListFilterParameter parameter) {
        List<QFilter> filters = new ArrayList<>(parameter.getQFilters());
        if (parameter.getFilter() != null) {
            filters.add(parameter.getFilter());
        }
        return filters;
    }

    private void fire(Consumer<IFormPlugin> event) {
        for (IFormPlugin plugin : plugins) {
            event.accept(plugin);
        }
    }

    /** Records a line of what the page shows. */
    public void show(String line) {
        shown.add(line);
    }

    /** What the page has shown so far, one line each. */
    public List<String> getShown() {
        return shown;
    }

    public boolean isClosed() {
        return closed;
    }

    public Page getParent() {
        return parent;
    }

    /** A value as the page shows it: base data as "id name", dates as text. */
    public static String display(Object v) {
        if (v instanceof MulBasedataDynamicObjectCollection) {
            StringBuilder text = new StringBuilder("[");
            for (DynamicObject item : (DynamicObjectCollection) v) {
                text.append(text.length() > 1 ? "; " : "").append(display(item.get("fbasedataid")));
            }
            return text.append(']').toString();
        }
        if (v instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) v;
            return obj.getPkValue() + (obj.containsProperty("name") ? " " + obj.get("name") : "");
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        return String.valueOf(v);
    }

    /** The fields of a row that hold a value, as "key=value" pairs. */
    public static String describe(DynamicObject row) {
        StringBuilder text = new StringBuilder();
        for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
            Object v = p instanceof EntryProp && !(p instanceof MulBasedataProp) ? null : row.get(p.getName());
            if (v != null && !"".equals(v) && !(v instanceof Collection && ((Collection<?>) v).isEmpty())) {
                text.append(text.length() > 0 ? ", " : "").append(p.getName()).append('=').append(display(v));
            }
        }
        return text.toString();
    }

    // ---- what the web client does on the page

    /** Clicks a control: a button, label or the like. */
    public void click(String key) {
        control(key).click();
    }

    /** Clicks a toolbar item; the host passes it to the page's plug-ins. */
    public void item(String key) {
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            if (plugin instanceof ItemClickListener) {
                ((ItemClickListener) plugin).itemClick(new ItemClickEvent(this, key));
            }
        }
    }

    /** Raises a custom event from the client, such as a key press. */
    public void customEvent(String eventName, String args) {
        fire(p -> p.customEvent(new CustomEventArgs(this, pageId, eventName, args)));
    }

    /**
     * Opens the lookup of a base data field: fires beforeF7Select, then shows the filter and the
     * rows it lets through. With pick, that row is picked, if the filter lets it through.
     */
    public void f7(String field, Object pick, int row) {
        Control control = control(field);
        IDataEntityProperty p = model.getProperty(field);
        String entity = p instanceof MulBasedataProp ? ((MulBasedataProp) p).getBaseEntityId() : ((BasedataProp) p).getBaseEntityId();
        if (!type.getName().equals(((DynamicProperty) p).getParent().getName())) {
            focusRow(((DynamicProperty) p).getParent().getName(), row);
        }
        ListShowParameter lookup = new ListShowParameter();
        String listForm = meta.getF7(field);
        lookup.setFormId(listForm == null ? "bos_listf7" : listForm);
        lookup.setBillFormId(entity);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(control, p, lookup, row);
        ((BasedataEdit) control).fireBeforeF7Select(event);
        if (event.isCancel()) {
            show("f7 " + field + " cancelled");
            return;
        }
        if (pick == null && listForm != null) {
            // the field's own lookup list opens; what it returns goes to the callback, or else
            // into the field
            if (lookup.getCloseCallBack() == null) {
                lookup.setCloseCallBack(new CloseCallBack(new LookupReturn(field, row), field));
            }
            lookup.getOpenStyle().setShowType(ShowType.Modal);
            showForm(lookup);
            return;
        }
        List<QFilter> filters = filters(lookup.getListFilterParameter());
        show("f7 " + field + " filter: " + filters);
        List<Object> wanted = new ArrayList<>();
        if (pick != null) {
            wanted.addAll(p instanceof MulBasedataProp ? Arrays.asList(pick.toString().split(",")) : Collections.singletonList(pick));
        }
        List<Object> found = new ArrayList<>();
        for (DynamicObject obj : Store.load(entity, filters.toArray(new QFilter[0]), "id")) {
            show("  " + display(obj));
            for (Object w : wanted) {
                if (Store.equal(obj.getPkValue(), w)) {
                    found.add(obj.getPkValue());
                }
            }
        }
        if (pick != null) {
            CloseCallBack callBack = lookup.getCloseCallBack();
            if (found.size() == wanted.size() && callBack != null) {
                // a plug-in that set a callback on the lookup takes the picked key itself
                ClosedCallBackEvent closed = new ClosedCallBackEvent(this, callBack.getActionId(), found.get(0));
                fire(plugin -> plugin.closedCallBack(closed));
            } else if (found.size() == wanted.size()) {
                model.setValue(field, p instanceof MulBasedataProp ? found.toArray() : found.get(0), row);
            } else {
                show("f7 " + field + ": " + pick + " cannot be picked");
            }
        }
    }

    /** Selects list rows by index, as ticking them in the list does. */
    public void select(int... indexes) {
        selectedRows.clear();
        focusRow = indexes.length > 0 ? indexes[0] : -1;
        for (int i : indexes) {
            selectedRows.add(new ListSelectedRow(rows.get(i).getPkValue()));
        }
    }

    private Control control(String key) {
        Control control = controls.get(key);
        if (control == null) {
            throw new IllegalArgumentException(meta.getNumber() + " has no control " + key);
        }
        return control;
    }

    // ---- IFormView

    public String getPageId() {
        return pageId;
    }

    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    /** The page's model; the first call creates it, asking the plug-ins for the entity type. */
    public IDataModel getModel() {
        if (model == null && !closed) {
            createModel();
        }
        return model;
    }

    public IPageCache getPageCache() {
        return new PageCache(pageId, false);
    }

    public IFormView getParentView() {
        return parent;
    }

    /** A control of the metadata, or the one a plug-in hands in on onGetControl. */
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            OnGetControlArgs args = new OnGetControlArgs(this, key, null);
            fire(p -> p.onGetControl(args));
            control = args.getControl();
            if (control != null) {
                control.setView(this);
                controls.put(key, control);
            }
        }
        return (T) control;
    }

    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == IPageCache.class) {
            return (T) getPageCache();
        }
        if (type == IClientViewProxy.class) {
            return (T) new IClientViewProxy() {
                public void addAction(String action, Object param) {
                    show("action " + action + " " + JSON.toJSONString(param));
                }

                public void preInvokeControlMethod(String key, String method, Object... args) {
                    show("invoke " + key + "." + method + " " + describeCall(args));
                }

                public void setFieldProperty(String key, String property, Object value) {
                    show("property " + key + "." + property + " = " + JSON.toJSONString(value));
                }

                @SuppressWarnings("unchecked")
                public void setEntryProperty(String key, String property, Object value) {
                    Object rows = value instanceof Map ? ((Map<String, Object>) value).get("rows") : null;
                    if (!(rows instanceof List)) {
                        show("property " + key + "." + property + " = " + JSON.toJSONString(value));
                        return;
                    }
                    show("grid " + key + " rows: " + ((List<?>) rows).size());
                    for (Object row : (List<?>) rows) {
                        show("  " + row);
                    }
                }
            };
        }
        throw new IllegalArgumentException("no service " + type.getName());
    }

    public void setVisible(Boolean visible, String... keys) {
        show("visible " + visible + ": " + String.join(",", keys));
    }

    public void setEnable(Boolean enable, String... keys) {
        show("enable " + enable + ": " + String.join(",", keys));
    }

    public void setEnable(Boolean enable, int row, String... keys) {
        show("enable " + enable + " [" + row + "]: " + String.join(",", keys));
    }

    /**
     * Does nothing in this stub, and neither do the two overloads below it; on the platform,
     * updateView sends the model's current values to the client so the page shows them.
     */
    public void updateView() {
    }

    public void updateView(String key) {
    }

    public void updateView(String key, int row) {
    }

    public void addCustomControls(String... keys) {
    }

    /**
     * In this stub the URL is recorded as a "download:" line, the same as download records it; the
     * platform opens the URL in the browser instead.
     */
    public void openUrl(String url) {
        show("download: " + url);
    }

    /**
     * Does nothing in this stub; on the platform it sends the actions queued on the given view to
     * the client.
     */
    public void sendFormAction(IFormView view) {
    }

    public void download(String url) {
        show("download: " + url);
    }

    public void setFormTitle(LocaleString title) {
        show("title: " + title);
    }

    public void returnDataToParent(Object data) {
        returnData = data;
    }

    public void setReturnData(Object data) {
        returnData = data;
    }

    public void showMessage(String message) {
        show("message: " + message);
    }

    /**
     * The message type is ignored in this stub, so every type records the same "message:" line;
     * the platform shows a message box that matches the type.
     */
    public void showMessage(String message, String detail, MessageTypes type) {
        show("message: " + message + (detail == null ? "" : " (" + detail + ")"));
    }

    public void createControlIndex(List<Control> added) {
        for (Control control : added) {
            control.setView(this);
            controls.put(control.getKey(), control);
        }
    }

    public void showTipNotification(String message) {
        show("tip: " + message);
    }

    public void showErrorNotification(String message) {
        show("error: " + message);
    }

    public void showSuccessNotification(String message) {
        show("success: " + message);
    }

    /**
     * The duration is ignored in this stub; the platform keeps the notification up for the given
     * number of milliseconds.
     */
    public void showSuccessNotification(String message, int millis) {
        showSuccessNotification(message);
    }

    /** Shows the request, then opens the form when the host has its metadata. */
    public void showForm(FormShowParameter p) {
        String number = p instanceof ListShowParameter && !Meta.exists(p.getFormId()) ? ((ListShowParameter) p).getBillFormId()
                : p.getFormId();
        show("show " + (p instanceof ListShowParameter ? "list " : "form ") + number + " ("
                + p.getOpenStyle().getShowType() + ") " + JSON.toJSONString(p.getCustomParams()));
        if (Meta.exists(number)) {
            open(p, this);
        }
    }

    /**
     * Closes the page: beforeClosed may cancel; then the parent's closedCallBack gets the data the
     * page returned, when the page was opened with a CloseCallBack.
     */
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(before));
        if (before.isCancel()) {
            show("close cancelled");
            return;
        }
        closed = true;
        show("closed" + (returnData == null ? "" : ", returned " + describeCall(returnData)));
        fire(p -> p.pageRelease(new EventObject(this)));
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (parent != null && callBack != null && callBack.getPlugin() instanceof LookupReturn) {
            LookupReturn lookup = (LookupReturn) callBack.getPlugin();
            Object picked = returnData instanceof ListSelectedRowCollection && !((ListSelectedRowCollection) returnData).isEmpty()
                    ? ((ListSelectedRowCollection) returnData).get(0).getPrimaryKeyValue() : returnData;
            if (picked != null) {
                parent.model.setValue(lookup.field, picked, lookup.row);
            }
        } else if (parent != null && callBack != null) {
            ClosedCallBackEvent event = new ClosedCallBackEvent(parent, callBack.getActionId(), returnData);
            for (IFormPlugin plugin : new ArrayList<>(parent.plugins)) {
                if (callBack.getPlugin() == null || callBack.getPlugin() == plugin) {
                    plugin.closedCallBack(event);
                }
            }
        }
    }

    /** Ticks the page's started progress bars; whether one was started. */
    public boolean tickProgress() {
        boolean started = false;
        for (Control control : new ArrayList<>(controls.values())) {
            if (control instanceof ProgressBar && ((ProgressBar) control).isStarted()) {
                started = true;
                ((ProgressBar) control).tick();
            }
        }
        return started;
    }

    /** A list column's own filter: the plug-ins add the filters of its lookup. */
    public List<QFilter> columnFilter(String field) {
        SetFilterEvent event = new SetFilterEvent(this, field);
        for (IFormPlugin plugin : plugins) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).filterColumnSetFilter(event);
            }
        }
        return event.getQFilters();
    }

    /** The field a lookup list was opened for, when no plug-in takes what it returns. */
    private static final class LookupReturn {
        private final String field;
        private final int row;

        LookupReturn(String field, int row) {
            this.field = field;
            this.row = row;
        }
    }

    /** The picked rows of a lookup list go back to the form that opened it. */
    public void pick(int... indexes) {
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        for (int i : indexes) {
            DynamicObject row = rows.get(i);
            picked.add(new ListSelectedRow(row.getPkValue(), row.containsProperty("name") ? row.getString("name") : null));
        }
        returnDataToParent(picked);
        close();
    }

    /** Runs an operation: beforeDoOperation may cancel, then the host does its work, then afterDoOperation. */
    public void operate(String key, String entry) {
        if (list && ("new".equals(key) || "modify".equals(key))) {
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(meta.getNumber());
            bill.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            if ("modify".equals(key)) {
                bill.setPkId(selectedRows.get(0).getPrimaryKeyValue());
                bill.setStatus(OperationStatus.EDIT);
            }
            showForm(bill);
            return;
        }
        FormOperate op = "save".equals(key) ? new Save() : "deleteentry".equals(key) ? new DeleteEntry()
                : "exportentry".equals(key) ? new ExportEntry() : new FormOperate();
        op.setOperateKey(key);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            show("op " + key + " cancelled" + (before.getCancelMessage() == null ? "" : ": " + before.getCancelMessage()));
            return;
        }
        switch (key) {
            case "save":
                Store.save(model.getDataEntity());
                model.setDataChanged(false);
                show("saved " + type.getName() + " " + model.getDataEntity().getPkValue());
                break;
            case "deleteentry":
                model.deleteEntryRow(entry, model.getEntryCurrentRowIndex(entry));
                break;
            case "newentry":
                focusRow(entry, model.createNewEntryRow(entry));
                break;
            default:
                break;
        }
        fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(op, key)));
    }

    /** Moves an entry's focus to a row, as a click in that row does. */
    public void focusRow(String entry, int row) {
        model.setEntryCurrentRowIndex(entry, row);
        Control grid = controls.get(entry);
        if (grid instanceof EntryGrid) {
            ((EntryGrid) grid).getEntryState().setFocusRow(row);
            ((EntryGrid) grid).getEntryState().setSelectedRows(new int[] {row});
        }
    }

    /** Arguments of a client call, short: grid columns by key and header, other values as JSON. */
    @SuppressWarnings("unchecked")
    private static String describeCall(Object... args) {
        StringBuilder text = new StringBuilder();
        for (Object arg : args) {
            if (arg instanceof Map && ((Map<String, Object>) arg).get("columns") instanceof List) {
                for (Map<String, Object> column : (List<Map<String, Object>>) ((Map<String, Object>) arg).get("columns")) {
                    text.append(text.length() > 0 ? ", " : "columns: ").append(column.get("key") == null ? "" : column.get("key") + " ")
                            .append(column.get("header") == null ? "" : column.get("header"));
                }
            } else if (arg instanceof ListSelectedRowCollection) {
                for (ListSelectedRow row : (ListSelectedRowCollection) arg) {
                    text.append(text.length() > 0 ? ", " : "rows: ").append(row.getPrimaryKeyValue())
                            .append(row.getName() == null ? "" : " " + row.getName());
                }
            } else {
                text.append(text.length() > 0 ? ", " : "").append(arg instanceof String ? arg : JSON.toJSONString(arg));
            }
        }
        return text.toString();
    }

    public String getEntityId() {
        return meta.getNumber();
    }

    public IFormView getViewNoPlugin(String id) {
        for (Page page : new ArrayList<>(PAGES)) {
            if (page.pageId.equals(id)) {
                return page;
            }
        }
        return null;
    }

    public void showConfirm(String message, MessageBoxOptions options) {
        showConfirm(message, options, null);
    }

    /** Records the confirm; the answer goes to the listener's plug-in (answer). */
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirm = listener;
        show("confirm: " + message + " (" + options + ")");
    }

    /** The user answers the open confirm. */
    public void answer(MessageBoxResult result) {
        ConfirmCallBackListener listener = confirm;
        confirm = null;
        if (listener == null) {
            return;
        }
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, listener.getCallBackId(), result);
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            if (listener.getPlugin() == null || listener.getPlugin() == plugin) {
                plugin.confirmCallBack(event);
            }
        }
    }

    /**
     * Clicks the hyperlink of a list row: plug-ins may cancel, else the host opens the row's
     * record to view.
     */
    public void link(String field, int row) {
        if (!list) {
            // a link cell of an entry grid
            String entry = ((DynamicProperty) model.getProperty(field)).getParent().getName();
            focusRow(entry, row);
            ((EntryGrid) control(entry)).hyperLinkClick(field, row);
            return;
        }
        focusRow = row;
        select(row);
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(controls.get("billlistap"), field, row));
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).billListHyperLinkClick(args);
            }
        }
        if (!args.isCancel()) {
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(meta.getNumber());
            bill.setPkId(rows.get(row).getPkValue());
            bill.setStatus(OperationStatus.VIEW);
            bill.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showForm(bill);
        }
    }

    // ---- IListView

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        ListSelectedRowCollection all = new ListSelectedRowCollection();
        for (DynamicObject row : rows) {
            all.add(new ListSelectedRow(row.getPkValue()));
        }
        return all;
    }

    public void clearSelection() {
        selectedRows.clear();
    }

    public Object getFocusRowPkId() {
        return focusRow < 0 ? null : rows.get(focusRow).getPkValue();
    }

    public void refresh() {
        show("refreshed");
        loadList();
    }
}
