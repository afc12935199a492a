package kd.fi.frm.common.enums;

/**
 * 对账维度类型：维度键为 "类型.实体"，如 "1.bd_customer"、"2.辅助资料分组id"
 */
public enum AssistDataType {
    // BASEDATA "1" (entity = base data entity number), ASSISTASNT "2" (entity = assistant data group id)
    BASEDATA("1"),
    ASSISTASNT("2");

    private final String bdType;

    AssistDataType(String bdType) {
        this.bdType = bdType;
    }

    public String getBdType() {
        return bdType;
    }

    public static boolean isBaseDataType(String type) {
        return BASEDATA.bdType.equals(type);
    }

    public static boolean isAssistantDataType(String type) {
        return ASSISTASNT.bdType.equals(type);
    }

    public static String makeAssistKey(String type, String entity) {
        return type + "." + entity;
    }
}
