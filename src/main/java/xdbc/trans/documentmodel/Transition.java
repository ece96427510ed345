/*
 * Holds a link between two components of the flow: its own id plus the ids stored as fromSourceId
 * and toSourceId, with plain getters and setters.
 */
package xdbc.trans.documentmodel;

public class Transition {


	private String id;
	
	private String fromSourceId;
	
	private String toSourceId;
	
	public final String getId() {
		return id;
	}

	public final void setId(String id) {
		this.id = id;
	}

	public final String getFromSourceId() {
		return fromSourceId;
	}

	public final void setFromSourceId(String fromSourceId) {
		this.fromSourceId = fromSourceId;
	}
	
	public final String getToSourceId() {
		return toSourceId;
	}
	
	public final void setToSourceId(String toSourceId) {
		this.toSourceId = toSourceId;
	}
}
