// Stand-in for the engine's Fy download (not available): a Fy stream fetched as one plain HTTP resource.
package com.cyviria.download;

public class FyDownload extends BaseDownload {
	public FyDownload() {
		super(null);
	}
}
