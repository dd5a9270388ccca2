/* Stand-in for the host platform's IFormView: the one call the helper makes, so a caller can hand in a lambda. */
package kd.bos.form;

public interface IFormView {
	void showTipNotification(String message);
}
