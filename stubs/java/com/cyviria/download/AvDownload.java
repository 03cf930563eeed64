// Stand-in for the engine's Av download (not available): an audio/video file (the suffix of its address) fetched as one plain HTTP resource.
package com.cyviria.download;

public class AvDownload extends BaseDownload {
	public AvDownload() {
		super(null);
	}
}
