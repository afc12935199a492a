// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

/** The rows of a list: its columns, for the rows of its entity that pass its filters, by id. */
public class ListDataProvider {
    private MainEntityType entityType;
    private List<ListField> listFields = new ArrayList<>();
    private List<QFilter> qFilters = new ArrayList<>();

    public void setEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public void setListFields(List<ListField> listFields) {
        this.listFields = listFields;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        StringBuilder fields = new StringBuilder("id");
        for (ListField field : listFields) {
            fields.append(',').append(field.getFieldName());
        }
        DynamicObjectCollection all = Store.query(entityType.getName(), fields.toString(),
                qFilters.toArray(new QFilter[0]), "id", -1);
        DynamicObjectCollection rows = new DynamicObjectCollection(all.getDynamicObjectType(), null);
        rows.addAll(all.subList(Math.min(start, all.size()), Math.min(start + limit, all.size())));
        return rows;
    }
}
