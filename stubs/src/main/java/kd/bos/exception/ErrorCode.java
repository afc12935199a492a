// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.exception;

import java.io.Serializable;

public class ErrorCode implements Serializable {
    private final String code;
    private final String message;

    public ErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
