/*
 * Holds the source entity type that one data-fetch task reads from.
 */
package kd.fi.frm.common.builder;

import kd.bos.entity.MainEntityType;

/**
 * 单次取数任务上下文：取数的源单实体
 */
public interface ISingleTaskContext {

    MainEntityType getSrcEntityType();

    void setSrcEntityType(MainEntityType srcEntityType);
}
