/*
 * Empty interface; its two parameters are type variables, not the classes that share their names.
 */
package com.dalmeria.inevent.listener;

public interface OnClickEnrollLectureListener<OnClickListener, Delegate> {}
