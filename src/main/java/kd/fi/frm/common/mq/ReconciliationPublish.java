/*
 * Keeps the parameters of a reconciliation task for the code that builds its message, and sends
 * that message to the frm_reconciliation queue of the frm region.
 */
package kd.fi.frm.common.mq;

import java.util.Map;

import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model2.RelationDataParam3;

/**
 * 对账任务消息：参数与发送，发往队列 frm/frm_reconciliation，由 ReconciliationService 消费
 */
public class ReconciliationPublish {
    private static final String REGION = "frm";
    private static final String QUEUE = "frm_reconciliation";

    private ReconciliationParamModel paramModel;
    private RelationDataParam3 glParam;

    public ReconciliationParamModel getParamModel() {
        return paramModel;
    }

    public void setParamModel(ReconciliationParamModel paramModel) {
        this.paramModel = paramModel;
    }

    public RelationDataParam3 getGlParam() {
        return glParam;
    }

    public void setGlParam(RelationDataParam3 glParam) {
        this.glParam = glParam;
    }

    /**
     * A new publisher is made for each message and closed in finally, so it is released even when
     * publishing throws.
     */
    public void publish(Map<String, Object> message) {
        MessagePublisher publisher = MQFactory.get().createSimplePublisher(REGION, QUEUE);
        try {
            publisher.publish(message);
        } finally {
            publisher.close();
        }
    }
}
