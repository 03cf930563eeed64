// Stand-in for the engine's Flv download (not available): an FLV stream fetched as one plain HTTP resource.
package com.cyviria.download;

public class FlvDownload extends BaseDownload {
	public FlvDownload() {
		super(".flv");
	}
}
