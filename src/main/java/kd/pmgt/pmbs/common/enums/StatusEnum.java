package kd.pmgt.pmbs.common.enums;

/**
 * Bill and F7 record status: temp-saved or checked (audited).
 */
public enum StatusEnum {
	TEMPSAVE("A"),
	CHECKED("C");

	private final String value;

	StatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
