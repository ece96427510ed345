/*
 * Holds a data item's name and its size as a double, as a mutable pair with no validation or unit.
 */
package xdbc.trans.engine;

/**
 * 数据的名称与大小
 * 
 */
public class DataSize
{
    private double size;

    private String name;

    public final double getSize()
    {
        return size;
    }

    public final void setSize(double size)
    {
        this.size = size;
    }

    public final String getName()
    {
        return name;
    }

    public final void setName(String name)
    {
        this.name = name;
    }
}
