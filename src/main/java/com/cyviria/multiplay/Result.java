package com.cyviria.multiplay;

/**
 * One entry of the native side's TsList: the source's index, whether it is the selected one, how
 * much of its probe arrived and the time it took.
 */
public class Result {
	int index;
	int selected;
	int percent;
	int time;

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getSelected() {
		return selected;
	}

	public void setSelected(int selected) {
		this.selected = selected;
	}

	public int getPercent() {
		return percent;
	}

	public void setPercent(int percent) {
		this.percent = percent;
	}

	public int getTime() {
		return time;
	}

	public void setTime(int time) {
		this.time = time;
	}
}
