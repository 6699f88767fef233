package kd.tmc.creditm.common.action;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 表单动作：一段作用于表单插件及其模型的界面逻辑，由 FormActionExecutor 执行。
 */
public interface IFormAction {

    /**
     * 执行动作，返回其结果
     */
    FormActionResult execute(AbstractFormPlugin plugin, IDataModel model);

    /**
     * 动作弹出的确认框关闭后的处理，默认不处理
     */
    default void confirmCallBack(AbstractFormPlugin plugin, IDataModel model, MessageBoxClosedEvent evt) {
    }
}
