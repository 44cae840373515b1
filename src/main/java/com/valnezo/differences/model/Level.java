/*
 * Holds one level's state: the difference list, the base image, the key and info, timing values,
 * the miss count, the last touch and the last opened difference. The count methods rescan the
 * difference list on every call and store nothing. Opened means found or hinted, and
 * getFailedCount is what remains unopened. isComplete is true when nothing remains. isValid checks
 * that a level has everything needed to be played.
 */
package com.valnezo.differences.model;

import android.graphics.Bitmap;
import android.graphics.Point;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Level {
	private LevelInfo info;
	private List<Difference> differences;
	private SizeF size;
	private Point lastTouch;
	private int misses;
	private Bitmap baseImage;
	private Difference lastOpened;
	private boolean over;

	private Date startTime;

	private Date lastResumeTime;

	private long timeEstimated;

	private long timeUsed;

	/**
	 * Must be at least 1 for isValid, which unboxes it; a null key throws there.
	 */
	private Integer key;

	/**
	 * Package-private, so model classes can set it directly as well as through the setter.
	 */
	boolean gateOpened;

	public SizeF getSize() {
		return size;
	}

	public void setSize(SizeF size) {
		this.size = size;
	}

	/**
	 * Leaves differences null. getFailedCount then reports 0, but the other counting methods throw
	 * until a list is set.
	 */
	public Level(Integer key) {
		super();
		this.key = key;
	}

	public Level(Integer key, List<Difference> differences, Bitmap bm) {
		super();
		this.baseImage = bm;
		this.differences = differences;
		this.key = key;
	}

	/**
	 * The difference list must be non-null; each found flag adds one.
	 */
	public Integer getFoundCount() {
		int count = 0;
		for (Difference d : differences) {
			if (d.isFound()) {
				count++;
			}
		}
		return count;
	}

	public Integer getHintsCount() {
		int count = 0;
		for (Difference d : differences) {
			if (d.isHinted()) {
				count++;
			}
		}
		return count;

	}

	/**
	 * A difference that is both hinted and found counts once in each count, so it adds two here.
	 */
	public Integer getOpenedCount() {
		return getHintsCount() + getFoundCount();
	}

	/**
	 * This counts unopened differences and ignores the failed flag that getFailedDiffs uses, so
	 * the two results can differ. With a null list it returns 0, which makes isComplete true.
	 */
	public Integer getFailedCount() {
		if (differences != null) {
			return differences.size() - getOpenedCount();
		} else {
			return 0;
		}
	}

	public boolean isComplete() {
		return getFailedCount() == 0;
	}

	/**
	 * Returns false when nothing has been opened yet.
	 */
	public boolean isLastOpenedWithHint() {
		return lastOpened != null ? (lastOpened.isHinted()) : false;
	}

	public Integer getKey() {
		return key;
	}

	public void setKey(Integer key) {
		this.key = key;
	}

	public long getTimeUsed() {
		return timeUsed;
	}

	public void setTimeUsed(long timeUsed) {
		this.timeUsed = timeUsed;
	}

	public long getTimeEstimated() {
		return timeEstimated;
	}

	public void setTimeEstimated(long timeEstimated) {
		this.timeEstimated = timeEstimated;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getLastResumeTime() {
		return lastResumeTime;
	}

	public void setLastResumeTime(Date lastResumeTime) {
		this.lastResumeTime = lastResumeTime;
	}

	public boolean isOver() {
		return over;
	}

	public void setOver(boolean over) {
		this.over = over;
	}

	public boolean isGateOpened() {
		return gateOpened;
	}

	public void setGateOpened(boolean gateOpened) {
		this.gateOpened = gateOpened;
	}

	public int getMisses() {
		return misses;
	}

	public void setMisses(int misses) {
		this.misses = misses;
	}

	public Point getLastTouch() {
		return lastTouch;
	}

	public void setLastTouch(Point lastTouch) {
		this.lastTouch = lastTouch;
	}

	public Bitmap getBaseImage() {
		return baseImage;
	}

	public void setBaseImage(Bitmap baseImage) {
		this.baseImage = baseImage;
	}

	public Difference getLastOpened() {
		return lastOpened;
	}

	public void setLastOpened(Difference lastOpened) {
		this.lastOpened = lastOpened;
	}

	public List<Difference> getDifferences() {
		return differences;
	}

	public void setDifferences(List<Difference> differences) {
		this.differences = differences;
	}

	public LevelInfo getInfo() {
		return info;
	}

	public void setInfo(LevelInfo info) {
		this.info = info;
	}

	/**
	 * Returns a new list each call, in level order; GameRenderer uses positions in this list to
	 * time the postmortem sequence.
	 */
	public ArrayList<Difference> getFailedDiffs() {
		ArrayList<Difference> ret = new ArrayList<Difference>();
		for (Difference d : differences) {
			if (d.isFailed()) {
				ret.add(d);
			}
		}
		return ret;
	}

	/**
	 * The checks short-circuit, so the key is unboxed only after the list checks pass. A level
	 * needs at least three differences, and each must have a bitmap.
	 */
	public boolean isValid() {
		if (getBaseImage() == null || getDifferences() == null
				|| getDifferences().size() < 3 || getKey() < 1
				|| getInfo() == null)
			return false;
		for (Difference difference : getDifferences()) {
			if (difference.getImage() == null) {
				return false;
			}
		}
		return true;
	}

}
