package com.lanvonix.core.enums;

/**
 * The kid string is the "kind" value written into each coverage entry.
 */
public enum CoverageKidEnum {

	CLASS("class"), FUNCTION("function"), FILE("file");

	private String kid;

	CoverageKidEnum(String kid) {
		this.kid = kid;
	}

	public String getKid() {
		return kid;
	}
}
