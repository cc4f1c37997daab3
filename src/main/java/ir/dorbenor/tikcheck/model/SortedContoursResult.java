package ir.dorbenor.tikcheck.model;

import b4.b_2;
import b4.d_2;

import java.util.List;

public class SortedContoursResult
{
	public List<b_2> sortedContours;
	public List<d_2> sortedBoundingBoxes;
	
	/**
	 * Both lists are stored as passed, without copying. The fields are public and can be replaced
	 * at any time.
	 */
	public SortedContoursResult(List<b_2> sortedContours, List<d_2> sortedBoundingBoxes)
	{
		this.sortedContours = sortedContours;
		this.sortedBoundingBoxes = sortedBoundingBoxes;
	}
}
