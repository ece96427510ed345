/*
 * Default step: doOperation does nothing and returns false; generateFLOWR returns getFlowr
 * unchanged.
 */
package xdbc.trans.documentmodel;

import xdbc.trans.utils.XMLException;

public class OperationComponent extends InterfaceComponent 
{
	
    @Override
	public boolean doOperation() throws XMLException
	{
	   return false;
	}

	@Override
	public String generateFLOWR() throws XMLException
	{
		return getFlowr();
	}
	
}
