/*
 * Keeps the rectangle's points as one unparsed string beside the inherited key and scopes, tagged
 * with RectangleKey.
 */
package com.privavik.pulse.installer.model;

import com.privavik.pulse.installer.annotation.RectangleKey;

/**
 * A configured rectangle, its points kept as written: "x,y,width,height".
 */
public class MRectangle
	extends AbstractKeyedValue {

	private static final long serialVersionUID = -8685995083389466117L;

	/**
	 * Stored as text; nothing in this class splits or checks the numbers.
	 */
	private String points;

	public String getPoints() {
		return points;
	}

	public void setPoints(String points) {
		this.points = points;
	}

	@Override
	public Class<?> getAnnotationClass() {
		return RectangleKey.class;
	}

}
