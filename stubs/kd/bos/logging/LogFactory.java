/* Stand-in for the host platform's LogFactory. */
package kd.bos.logging;

public class LogFactory {
	public static Log getLog(Class<?> type) {
		return new Log() {
		};
	}
}
