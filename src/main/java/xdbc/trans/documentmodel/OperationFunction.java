/*
 * Contract for a step that runs its operation and then yields its query text.
 */
package xdbc.trans.documentmodel;

import xdbc.trans.utils.XMLException;

/**
* OperationFunction interface
*
*/

public interface OperationFunction {
  public boolean doOperation() throws Exception;
  public String generateFLOWR() throws XMLException;
}
