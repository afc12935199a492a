package kd.fi.frm.common.enums;

/**
 * 对账方案明细类型
 */
public enum AssistTypeEnum {
    // Acct 1 = modularentryentity (accounts), Asstact 2 = assistentry (account and dimensions),
    // Assist 3 = basedataentry (dimensions)
    Acct(1),
    Asstact(2),
    Assist(3);

    private final int value;

    AssistTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** The constant with that value, or null. */
    public static AssistTypeEnum getEnum(int value) {
        for (AssistTypeEnum type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
