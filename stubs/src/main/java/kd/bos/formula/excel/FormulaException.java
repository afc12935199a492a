// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.formula.excel;

/** A formula that cannot be parsed. Unchecked: callers catch it around code that declares nothing. */
public class FormulaException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public FormulaException(String message) {
        super(message);
    }

    public FormulaException(String message, Throwable cause) {
        super(message, cause);
    }
}
