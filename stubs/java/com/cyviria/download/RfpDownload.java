// Stand-in for the engine's Rfp download (not available): an RFP (P2P) stream fetched as one plain HTTP resource.
package com.cyviria.download;

public class RfpDownload extends BaseDownload {
	public RfpDownload() {
		super(null);
	}
}
