package kd.fi.frm.common.mq;

import java.util.Map;

import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model2.RelationDataParam3;

/**
 * 对账任务消息的发送方：TaskDao 只依赖本接口，不依赖消息队列客户端
 */
public interface TaskMessagePublisher {

    ReconciliationParamModel getParamModel();

    RelationDataParam3 getGlParam();

    /** Sends one task message: {taskId, batchNo, paramModel, glparam}. */
    void publish(Map<String, Object> message);
}
