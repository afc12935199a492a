// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.metadata.entity.businessfield;

import java.util.ArrayList;
import java.util.List;
import kd.bos.metadata.entity.commonfield.Field;

public class MulBasedataField extends Field {
    public void setBaseEntityId(String baseEntityId) {
        settings.put("baseEntityId", baseEntityId);
    }

    public void setDisplayProp(String displayProp) {
        settings.put("displayProp", displayProp);
    }

    public void setCacheLookUpList(boolean cache) {
        settings.put("cacheLookUpList", cache);
    }

    public void setAllowAutoList(boolean allow) {
        settings.put("allowAutoList", allow);
    }

    public List<Object> getRefProps() {
        return new ArrayList<>();
    }
}
