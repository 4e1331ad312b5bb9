/*
 * An immutable width and height pair; both fields are final and set once in the constructor.
 */
package de.talrafen.util;

/**
 * Width and height of an image, in pixels.
 */
public class Dimension {
	public final int width;
	public final int height;

	public Dimension(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
