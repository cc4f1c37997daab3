/*
 * Stores mutable bounds that are read back shifted by a fixed offset; the clamped getters cap the
 * max at 32760 and keep the min at or below it.
 */
package app.geometry;

import java.io.Serializable;

public class FloatRange implements Serializable {

    public float lower;
	public float upper;
	public final float offset;
	
	public FloatRange() {
		this(0.0f, 0.0f, 0.0f);
	}

	public FloatRange(float min, float max, float off) {
		this.lower = min;
		this.upper = max;
		this.offset = off;
    }

    // Upper bound plus offset, capped at 32760.
    public final float clampedMax() {
        return Math.min(upper + offset, 32760.0f);
    }

    // Lower bound plus offset, never above clampedMax().
    public final float clampedMin() {
        return Math.min(lower + offset, clampedMax());
    }

	@Override
	public final String toString(){
		// Not clamped, so upper 40000 with offset 0 prints max=40000 while clampedMax() returns
		// 32760.
		return ("min=" + (lower + offset) +
                ", max=" + (upper + offset));
	}

}
