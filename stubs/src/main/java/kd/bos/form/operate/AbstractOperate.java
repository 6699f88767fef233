// Stand-in for the platform's form operation: its key, its kind from metadata and its option.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public class AbstractOperate {
    private final String operateKey;
    private final String kind;
    private final OperateOption option = OperateOption.create();

    public AbstractOperate(String operateKey, String kind) {
        this.operateKey = operateKey;
        this.kind = kind;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }
}
