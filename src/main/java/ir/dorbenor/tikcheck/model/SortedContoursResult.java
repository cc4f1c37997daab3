/*
 * Carries two OpenCV lists, contours and bounding boxes, in public fields. The constructor stores
 * the given list references without copying them.
 */
package ir.dorbenor.tikcheck.model;

import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;

import java.util.List;

public class SortedContoursResult
{
	public List<MatOfPoint> sortedContours;
	public List<Rect> sortedBoundingBoxes;
	
	public SortedContoursResult(List<MatOfPoint> sortedContours, List<Rect> sortedBoundingBoxes)
	{
		this.sortedContours = sortedContours;
		this.sortedBoundingBoxes = sortedBoundingBoxes;
	}
}
