/*
 * Collects an app's identity from start-tag events: package, version name, split and a combined
 * version code from the manifest tag, and the minimum SDK from uses-sdk. All other callbacks and
 * tags are ignored.
 */
package app.axml;

import app.attr.TypedAttributes;

public final class ManifestHandler implements ChunkListener {
	public Long verCode;
	public String pkgName, splitName, versionName, minSdkVersion;

	public ManifestHandler() {
		verCode = null;
		splitName = pkgName = null;
	}

	@Override
	public final void onStartNamespace() {
	}

	@Override
	public final void onEndNamespace() {
	}

	@Override
	public final void onEndTag() {
	}

	@Override
	public final void onStartTag(ChunkReader chunk) {
		TypedAttributes attrs = (TypedAttributes)chunk.payload;
		switch ((String)chunk.buffer) {
		case "manifest":
			pkgName = attrs.findValue("package");
			versionName = attrs.findValue("versionName");
			attrs.getLong("revisionCode");
			splitName = attrs.findValue("split");
			Long verMajor = attrs.getLong("versionCodeMajor");
			verCode = attrs.getLong("versionCode");
			// With versionCodeMajor present, the result is major shifted into the high 32 bits
			// plus the low 32 bits of versionCode, which counts as 0 if missing; major 1 and
			// versionCode 5 give 4294967301.
			if (verMajor != null) {
				if (verCode == null) verCode = 0L;
				verCode = (verMajor << 32) | (verCode & 0xFFFFFFFFL);
			}
			attrs.findValue("compileSdkVersion");
			break;

		case "uses-sdk":
			minSdkVersion = attrs.findValue("minSdkVersion");
			attrs.findValue("targetSdkVersion");
			attrs.findValue("maxSdkVersion");
			break;
		}
	}
}
