package com.cyviria.player.model;

/**
 * One source of a live channel: its address and its stream type (the VodPlayer/UrlTest type codes).
 */
public class PlayUrl {
	String url;
	int type;

	public PlayUrl(String url, int type) {
		this.url = url;
		this.type = type;
	}

	public String getUrl() {
		return url;
	}

	public int getType() {
		return type;
	}
}
