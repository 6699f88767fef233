/*
 * Runs a batch of form actions in array order against the one plugin and data model fixed at
 * construction, and returns one result per action. It also passes a closed confirmation box to
 * whichever action the caller names.
 */
package kd.tmc.creditm.common.action;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 表单动作执行器：在一个插件及其模型上依次执行动作。
 */
public class FormActionExecutor {

    private final AbstractFormPlugin plugin;
    private final IDataModel model;

    public FormActionExecutor(AbstractFormPlugin plugin, IDataModel model) {
        this.plugin = plugin;
        this.model = model;
    }

    /**
     * 依次执行动作，每个动作一个结果，顺序与动作一致
     */
    public List<FormActionResult> execute(IFormAction[] actions) {
        List<FormActionResult> results = new ArrayList<>(actions.length);
        for (IFormAction action : actions) {
            // If an action throws, the loop stops and nothing is returned for the actions already
            // run.
            results.add(action.execute(plugin, model));
        }
        return results;
    }

    /**
     * 把确认框的结果交给动作处理
     */
    public void confirmCallBack(IFormAction action, MessageBoxClosedEvent evt) {
        action.confirmCallBack(plugin, model, evt);
    }
}
