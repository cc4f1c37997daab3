/*
 * Maps an OpenCV Point to whatever Utility.getPointY returns for that point.
 */
package ir.dorbenor.tikcheck;

import org.opencv.core.Point;

import java.util.function.Function;

public final class UtilityMapFunction implements Function {
    @Override
    public final Object apply(Object o) {
        return Utility.getPointY((Point) o);
    }
}
