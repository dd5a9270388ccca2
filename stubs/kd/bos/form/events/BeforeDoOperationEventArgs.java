/* Stand-in for the host platform's BeforeDoOperationEventArgs: whether the operation is cancelled. */
package kd.bos.form.events;

public class BeforeDoOperationEventArgs {
	private boolean cancel;

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
