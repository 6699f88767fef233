/*
 * Immutable outcome flag, set once in the constructor and read through isSuccess; it carries no
 * message or data.
 */
package kd.tmc.creditm.common.action;

/**
 * 表单动作的结果。各动作在类注释中说明成功的含义。
 */
public class FormActionResult {

    private final boolean success;

    public FormActionResult(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
