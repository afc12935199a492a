// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import kd.bos.entity.MainEntityType;

/** The page asks for its entity type; a plug-in may hand in a changed copy. */
public class GetEntityTypeEventArgs extends EventObject {
    private final MainEntityType originalEntityType;
    private MainEntityType newEntityType;

    public GetEntityTypeEventArgs(Object source, MainEntityType originalEntityType) {
        super(source);
        this.originalEntityType = originalEntityType;
    }

    public MainEntityType getOriginalEntityType() {
        return originalEntityType;
    }

    public MainEntityType getNewEntityType() {
        return newEntityType;
    }

    public void setNewEntityType(MainEntityType newEntityType) {
        this.newEntityType = newEntityType;
    }
}
