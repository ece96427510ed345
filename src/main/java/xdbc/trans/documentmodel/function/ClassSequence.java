/*
 * Places the input, output and operation components described by a MappingFileInfo into an array
 * in dependency order. SequenceOrder.sortAll reads the relation array as consecutive from/to id
 * pairs and returns a topological order, using a stack of nodes whose in-degree has reached zero.
 * Each component then lands at the index of its id in that order.
 */
package xdbc.trans.documentmodel.function;

import java.util.ArrayList;

import xdbc.trans.documentmodel.InputComponent;
import xdbc.trans.documentmodel.InterfaceComponent;
import xdbc.trans.documentmodel.OperationComponent;
import xdbc.trans.documentmodel.OutputComponent;

public class ClassSequence {
	private MappingFileInfo mappingFileInfo;

	/**
	 * @return Returns the mappingFileInfo.
	 */
	public final MappingFileInfo getMappingFileInfo() {
		return mappingFileInfo;
	}

	/**
	 * @param mappingFileInfo
	 *            The mappingFileInfo to set.
	 */
	public final void setMappingFileInfo(MappingFileInfo mappingFileInfo) {
		this.mappingFileInfo = mappingFileInfo;
	}

	/**
	 * init best sequence of components
	 * 
	 */
	public final InterfaceComponent[] init() {
		String[] relations = mappingFileInfo.getRelationArray();
		SequenceOrder sequenceOrder = new SequenceOrder();
		// Ids that appear in no relation, and ids caught in a cycle, never reach in-degree zero in
		// sortAll, so they are absent here and their components are not placed.
		ArrayList sortedIds = sequenceOrder.sortAll(relations);
		// Slots whose id has no component in the three lists stay null; if an id occurs in more
		// than one list, the later loop's component takes the slot, with operations last.
		InterfaceComponent[] componentArray = new InterfaceComponent[sortedIds
				.size()];

		ArrayList inputList = mappingFileInfo.getInputList();
		ArrayList outList = mappingFileInfo.getOutputList();
		ArrayList operationList = mappingFileInfo.getOperationList();

		// initiate all input component
		if (inputList.size() > 0) {
			InputComponent inputComponent;
			int id;

			for (int i = 0; i < inputList.size(); i++) {

				inputComponent = (InputComponent) inputList.get(i);
				id = sortedIds.indexOf(inputComponent.getId());

				if (id != -1) {
					componentArray[id] = inputComponent;
				}
			}
		}

		// initiate all output component
		if (outList.size() > 0) {
			OutputComponent outputComponent;
			int id;

			for (int i = 0; i < outList.size(); i++) {

				outputComponent = (OutputComponent) outList.get(i);
				id = sortedIds.indexOf(outputComponent.getId());

				if (id != -1) {
					componentArray[id] = outputComponent;
				}
			}
		}


		if (operationList.size() > 0) {
			OperationComponent operationComponent;
			int id;

			for (int i = 0; i < operationList.size(); i++) {
				operationComponent = (OperationComponent) operationList.get(i);
				id = sortedIds.indexOf(operationComponent.getId());
				if (id != -1) {
					componentArray[id] = operationComponent;
				}
			}

		}

		return componentArray;

	}
}
