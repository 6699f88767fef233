// Stand-in for the platform's bill status a bill form is shown in.
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW, EDIT
}
