package kd.pmgt.pmbs.common.enums.projectProposal;

/**
 * How a new pmsgentry row is added: adjust inserts it after the selected row, resubmit appends it.
 */
public enum AddPmsgEntryTypeEnum {
	ADJUST("adjust"),
	RESUBMIT("resubmit");

	private final String value;

	AddPmsgEntryTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
