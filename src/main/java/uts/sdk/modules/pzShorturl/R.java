package uts.sdk.modules.pzShorturl;

public final class R {
	private R() {};
}
