/*
 * Orders models by getDate, oldest first, and compares the longs directly so a large gap cannot
 * overflow the way subtraction could.
 */
package com.dalmeria.inevent.content;

public abstract class SortableModel extends AbstractModel implements Comparable<SortableModel>{
	public int compareTo(SortableModel another){
		long a = this.getDate();
		long b = another.getDate();
		return a < b ? -1 : (a == b ? 0 : 1);
	}

	public abstract long getDate();
}
