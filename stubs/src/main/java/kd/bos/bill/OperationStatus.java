// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
