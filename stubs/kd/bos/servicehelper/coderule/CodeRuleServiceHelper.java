/*
 * Stand-in for the host platform's CodeRuleServiceHelper. A code rule is the setting (system property)
 * coderule.<entity>.<orgId>, whose value is the number prefix; numbers are the prefix and a running sequence.
 */
package kd.bos.servicehelper.coderule;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {
	private static long sequence;

	public static CodeRuleInfo getCodeRule(String entityNumber, DynamicObject object, String orgId) {
		String prefix = System.getProperty("coderule." + entityNumber + "." + orgId);
		return prefix == null ? null : new CodeRuleInfo(prefix);
	}

	public static String getNumber(CodeRuleInfo codeRule, DynamicObject object) {
		return codeRule.getPrefix() + (++sequence);
	}
}
