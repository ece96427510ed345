/*
 * Read-only view of one input datasource expression that delegates schema, name and uuid to it;
 * FlowInfomation.getInputDS creates these views.
 */
package xdbc.trans.engine;

import xdbc.trans.expression.XInputDatasourceExpression;

/**
 * 输入数据源组件信息
 * 
 */
public class InputDSInfomation
{
    private XInputDatasourceExpression input;

    InputDSInfomation(XInputDatasourceExpression input)
    {
        this.input = input;
    }

    public String getSchema()
    {
        return input.getSchema();
    }

    public String getComponentName()
    {
        return input.getName();
    }

    public String getUuid()
    {
        return input.getUuid();
    }
}
