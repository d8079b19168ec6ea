package uts.sdk.modules.pzVideoCompressor;

public final class R {
	private R() {};
}
