package com.dalmeria.inevent.content;

public abstract class SortableModel extends AbstractModel implements Comparable<SortableModel>{
	public int compareTo(SortableModel another){
		return (int) (this.getDate() - another.getDate());
	}

	/**
	 * Subclasses supply the date used for ordering by compareTo.
	 */
	public abstract long getDate();
}
