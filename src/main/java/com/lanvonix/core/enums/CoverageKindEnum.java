package com.lanvonix.core.enums;

/**
 * The kind string is the value written into each coverage entry.
 */
public enum CoverageKindEnum {

	/**
	 * Changing a string changes the kind value in every coverage entry of that kind.
	 */
	CLASS("class"), FUNCTION("function"), FILE("file");

	private String kind;

	CoverageKindEnum(String kind) {
		this.kind = kind;
	}

	public String getKind() {
		return kind;
	}
}
