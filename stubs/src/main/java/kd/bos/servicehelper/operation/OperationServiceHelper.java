// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.servicehelper.operation;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Store;

public class OperationServiceHelper {
    /**
     * Runs an operation on stored rows. The stand-in knows "delete": it deletes none when another
     * stored row refers to one of them.
     */
    public static OperationResult executeOperate(String operateKey, String entity, Object[] ids, Object option) {
        OperationResult result = new OperationResult();
        if (!"delete".equals(operateKey)) {
            throw new IllegalArgumentException("operation " + operateKey + " is not known to the stand-in");
        }
        for (Object id : ids) {
            String user = Store.referencedBy(entity, id);
            if (user != null) {
                result.getMessages().add(id + " is used by " + user);
            }
        }
        if (result.getMessages().isEmpty()) {
            for (Object id : ids) {
                Store.delete(entity, id);
            }
        }
        result.setSuccess(result.getMessages().isEmpty());
        return result;
    }
}
