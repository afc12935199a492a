/*
 * Plain mutable holder behind ISingleTaskContext; the source entity type stays null until
 * setSrcEntityType is called, and each call replaces it.
 */
package kd.fi.frm.common.builder;

import kd.bos.entity.MainEntityType;

/**
 * 单次取数任务上下文
 */
public class SingleTaskContext implements ISingleTaskContext {
    private MainEntityType srcEntityType;

    @Override
    public MainEntityType getSrcEntityType() {
        return srcEntityType;
    }

    @Override
    public void setSrcEntityType(MainEntityType srcEntityType) {
        this.srcEntityType = srcEntityType;
    }
}
