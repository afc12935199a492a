// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.stub;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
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
    private final boolean list;
    private final Page parent;
    private final List<IFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final List<String> shown = Collections.synchronizedList(new ArrayList<>());
    private AbstractFormDataModel model;
    private DynamicObjectCollection rows;
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private boolean closed;

    private Page(FormShowParameter parameter, Page parent) {
        this.list = parameter instanceof ListShowParameter;
        String number = list ? ((ListShowParameter) parameter).getBillFormId() : parameter.getFormId();
        this.pageId = number + "#" + SEQ.incrementAndGet();
        this.parameter = parameter;
        this.meta = Meta.form(number);
        this.parent = parent;
        parameter.setPageId(pageId);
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
            for (String name : page.meta.getPlugins(page.list)) {
                IFormPlugin plugin = (IFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
                plugin.setView(page);
                page.plugins.add(plugin);
            }
            for (Map.Entry<String, String> control : page.meta.getControls().entrySet()) {
                String name = control.getValue();
                Control c = (Control) Class.forName(name.contains(".") ? name : controlPackage(name) + name)
                        .getDeclaredConstructor().newInstance();
                c.setKey(control.getKey());
                c.setView(page);
                page.controls.put(control.getKey(), c);
            }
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
        page.createModel();
        page.fire(p -> p.afterCreateNewData(new EventObject(page)));
        page.fire(p -> p.beforeBindData(new EventObject(page)));
        page.fire(p -> p.afterBindData(new EventObject(page)));
        if (page.list) {
            page.loadList();
        }
        return page;
    }

    private static String controlPackage(String name) {
        return name.endsWith("Edit") ? "kd.bos.form.field." : "kd.bos.form.control.";
    }

    private void createModel() {
        MainEntityType type = meta.getType();
        Consumer<PropertyChangedArgs> changed = args -> {
            int row = args.getChangeSet()[0].getRowIndex();
            boolean header = type.getName().equals(args.getProperty().getParent().getName());
            show("value " + args.getProperty().getName() + (header ? "" : "[" + row + "]") + " = "
                    + display(args.getChangeSet()[0].getNewValue()));
            if (!model.isInit()) {
                fire(p -> p.propertyChanged(args));
            }
        };
        model = new AbstractFormDataModel(type, new DynamicObject(type), changed) {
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
        if (meta.getString("listFields") != null) {
            for (String key : meta.getString("listFields").split(",")) {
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
        provider.setQFilters(filters(((ListShowParameter) parameter).getListFilterParameter()));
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

    public List<IFormPlugin> getPlugins() {
        return plugins;
    }

    /** A value as the page shows it: base data as "id name", dates as text. */
    public static String display(Object v) {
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
            Object v = p instanceof EntryProp ? null : row.get(p.getName());
            if (v != null && !"".equals(v)) {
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
        BasedataProp p = (BasedataProp) model.getProperty(field);
        ListShowParameter lookup = new ListShowParameter();
        lookup.setFormId("bos_listf7");
        lookup.setBillFormId(p.getBaseEntityId());
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(control, p, lookup, row);
        ((BasedataEdit) control).fireBeforeF7Select(event);
        if (event.isCancel()) {
            show("f7 " + field + " cancelled");
            return;
        }
        List<QFilter> filters = filters(lookup.getListFilterParameter());
        show("f7 " + field + " filter: " + filters);
        boolean found = false;
        for (DynamicObject obj : Store.load(p.getBaseEntityId(), filters.toArray(new QFilter[0]), "id")) {
            show("  " + display(obj));
            found |= pick != null && Store.equal(obj.getPkValue(), pick);
        }
        if (pick != null) {
            if (found) {
                model.setValue(field, pick, row);
            } else {
                show("f7 " + field + ": " + pick + " cannot be picked");
            }
        }
    }

    /** Selects list rows by index, as ticking them in the list does. */
    public void select(int... indexes) {
        selectedRows.clear();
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

    public IDataModel getModel() {
        return model;
    }

    public IPageCache getPageCache() {
        return new PageCache(pageId, false);
    }

    public IFormView getParentView() {
        return parent;
    }

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == IPageCache.class) {
            return (T) getPageCache();
        }
        if (type == IClientViewProxy.class) {
            return (T) (IClientViewProxy) (action, param) -> show("action " + action + " " + JSON.toJSONString(param));
        }
        throw new IllegalArgumentException("no service " + type.getName());
    }

    public void setVisible(Boolean visible, String... keys) {
        show("visible " + visible + ": " + String.join(",", keys));
    }

    public void setEnable(Boolean enable, String... keys) {
        show("enable " + enable + ": " + String.join(",", keys));
    }

    public void showMessage(String message) {
        show("message: " + message);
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

    /** Shows the request, then opens the form when the host has its metadata. */
    public void showForm(FormShowParameter p) {
        String number = p instanceof ListShowParameter ? ((ListShowParameter) p).getBillFormId() : p.getFormId();
        show("show " + (p instanceof ListShowParameter ? "list " : "form ") + number + " ("
                + p.getOpenStyle().getShowType() + ") " + JSON.toJSONString(p.getCustomParams()));
        if (Meta.exists(number)) {
            open(p, this);
        }
    }

    public void close() {
        closed = true;
        show("closed");
    }

    // ---- IListView

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }
}
