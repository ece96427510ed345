/*
 * Summarizes a flow expression for the engine. At construction it scans the flow's expression list
 * once, collecting every input datasource component and the first component without outgoing
 * links. It then serves uuids, per-input wrappers, an output wrapper, variables and the flow's
 * descriptive info from these.
 */
package xdbc.trans.engine;

import java.util.ArrayList;
import java.util.Map;

import xdbc.trans.XBusFlowExpression;
import xdbc.trans.expression.XExpression;
import xdbc.trans.expression.XInputDatasourceExpression;

/**
 * 流程信息：输入组件、结束组件及流程属性
 * 
 */
public class FlowInfomation
{
    private XBusFlowExpression flow;

    private ArrayList<XInputDatasourceExpression> inputExps;

    private XExpression finishExp;

    /**
     * inputExps must be created before search_inputExps, which adds to it.
     */
    FlowInfomation(XBusFlowExpression flow)
    {
        this.flow = flow;
        inputExps = new ArrayList<XInputDatasourceExpression>();

        // search input component
        search_inputExps();
        // search finish component
        search_finishExp();
    }

    public ArrayList<String> getInput_uuids()
    {
        // The uuids come in the order the inputs appear in the flow's expression list.
        ArrayList<String> uuids = new ArrayList<String>();
        for (int i = 0; i < inputExps.size(); i++)
        {
            XInputDatasourceExpression input = inputExps.get(i);
            uuids.add(input.getUuid());
        }
        return uuids;
    }

    /**
     * Linear search by uuid: returns null when no input matches, otherwise a new wrapper on each
     * call.
     */
    public InputDSInfomation getInputDS(String uuid)
    {
        XInputDatasourceExpression targetInput = null;
        for (int i = 0; i < inputExps.size(); i++)
        {
            XInputDatasourceExpression input = inputExps.get(i);
            if (input.getUuid().equals(uuid)){
                targetInput = input;
                break;
            }
        }
        if (targetInput == null) return null;

        return new InputDSInfomation(targetInput);
    }
    
    public OutputDSInfomation getOutputDS()
    {
        // finishExp is wrapped as it is, including null when no component has an empty outs list.
        return new OutputDSInfomation(finishExp);
    }
    

    public Map<String, String> getVariables()
    {
        return flow.getVariables();
    }

    public String getFlow_name()
    {
        return flow.getInfo().getName();
    }

    public String getFlow_description()
    {
        return flow.getInfo().getDescription();
    }

    public String getFlow_modified_date()
    {
        return flow.getInfo().getModified_date();
    }

    public String getFlow_modified_user()
    {
        return flow.getInfo().getModified_user();
    }

    public String getFlow_version()
    {
        return flow.getInfo().getVersion();
    }

    private void search_inputExps()
    {
        for (int i = 0; i < flow.getXexpr().size(); i++)
        {
            XExpression temp = flow.getXexpr().get(i);
            if (temp instanceof XInputDatasourceExpression)
            {
                inputExps.add((XInputDatasourceExpression) temp);
            }
        }
    }

    /**
     * The finish component is the first expression whose outs list is empty; any later ones are
     * ignored.
     */
    private void search_finishExp()
    {
        for (int i = 0; i < flow.getXexpr().size(); i++)
        {
            XExpression temp = flow.getXexpr().get(i);
            if (temp.getOuts().size() == 0)
            {
                finishExp = temp;
                break;
            }
        }
    }
}
