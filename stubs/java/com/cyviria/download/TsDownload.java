// Stand-in for the engine's Ts download (not available): an MPEG-TS stream fetched as one plain HTTP resource.
package com.cyviria.download;

public class TsDownload extends BaseDownload {
	public TsDownload() {
		super(".ts");
	}
}
