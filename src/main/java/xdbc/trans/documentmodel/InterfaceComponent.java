/*
 * Base for the transformation components: it keeps an id, a name and the flowr query text. Its
 * doOperation returns false and its generateFLOWR returns the stored flowr; subclasses override
 * one or both to fill flowr.
 */
package xdbc.trans.documentmodel;

import java.util.HashMap;

import xdbc.trans.utils.XMLException;

public class InterfaceComponent implements OperationFunction
{
	/**
	 * Static, so every component instance in the JVM reads and writes the same map; a later put
	 * under an existing key replaces the earlier result.
	 */
	private static HashMap key2Result = new HashMap(); //用于各组件之间共享结果
	
	
	public void setKey2Result(String key,String result)
	{
		key2Result.put(key,result);
	}
	public String getResultByKey(String key)
	{
		return (String)key2Result.get(key);
	}
	
	private String id;						//输入组件标识，索引
	private String name;				//输入组件图标名称
	
	private String flowr;

	public final String getId()
	{
		return id;
	}

	public final void setId(String id)
	{
		this.id = id;
	}

	public final String getName()
	{
		return name;
	}

	public final void setName(String name)
	{
		this.name = name;
	}

	/**
	 * 执行具体的事务 ，返回是否需要继续运行 即所的被阻塞的运行还是可以继续执行
	 * @return boolean
	 */
	public boolean doOperation() throws Exception 
	{
		//子类实现
		return false;
	}
	
	/**
	 * 生成操作组件的flowr
	 * @return String
	 * @throws XMLException
	 */
	public String generateFLOWR() throws XMLException
	{
		return getFlowr();
	}
	
	public String getFlowr() {
		return flowr;
	}
	public void setFlowr(String flowr) {
		this.flowr = flowr;
	}
	
	
}
