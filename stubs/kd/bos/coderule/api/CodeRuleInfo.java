/* Stand-in for the host platform's CodeRuleInfo: a code rule, here only its number prefix. */
package kd.bos.coderule.api;

public class CodeRuleInfo {
	private final String prefix;

	public CodeRuleInfo(String prefix) {
		this.prefix = prefix;
	}

	public String getPrefix() {
		return prefix;
	}
}
