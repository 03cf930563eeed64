/*
 * Holds the entries of one selection report, plus whether playback was on.
 */
package com.cyviria.multiplay;

import java.util.ArrayList;
import java.util.List;

public class Results {

	List<Result> list;

	boolean isPlaying;

	public void addResult(Result r) {
		if (list == null) {
			list = new ArrayList<Result>();
		}
		list.add(r);
	}

	public List<Result> getList() {
		return list;
	}

	/**
	 * Returns the first entry flagged 1, or null when none is; list stays null until addResult
	 * first runs.
	 */
	public Result getSelResult() {
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).getSelected() == 1) {
					return list.get(i);
				}
			}
		}
		return null;
	}

	public boolean isPlaying() {
		return isPlaying;
	}

	public void setList(List<Result> list) {
		this.list = list;
	}

	public void setPlaying(boolean isPlaying) {
		this.isPlaying = isPlaying;
	}

}
