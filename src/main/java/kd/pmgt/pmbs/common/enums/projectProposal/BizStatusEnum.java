package kd.pmgt.pmbs.common.enums.projectProposal;

/**
 * Business status of a project that blocks further operations on its proposal.
 */
public enum BizStatusEnum {
	CANCEL("cancel"),
	COMPLETE("complete");

	private final String value;

	BizStatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
