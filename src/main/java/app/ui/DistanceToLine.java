/*
 * Computes the shortest distance from a point to a finite line segment and keeps both the inputs
 * and the results in public fields, so one instance can be reused and read after each call.
 * computeDistance projects the point onto the segment's line and falls back to the nearer end
 * point when the projection lands outside the segment. It records the closest point it found.
 * equals, hashCode and toString all cover the same nine fields.
 */
package app.ui;

/**
 * Represents the distance between a point and a line segment (instead of infinite line).
 *
 * pointOnLineX, pointOnLineY is the point on the segment where the minimum distance occurs.
 */
public final class DistanceToLine
{
	/**
	 * Inputs of the last computeDistance call; every call overwrites them, including the all-zero
	 * call made by the constructor.
	 */
	public double pointX;
	public double pointY;
	public double lineX1;
	public double lineY1;
	public double lineX2;
	public double lineY2;
	/**
	 * Result of the last call, also returned by computeDistance; it comes from Math.hypot in every
	 * branch, so it is never negative.
	 */
	public double distance;
	/**
	 * Closest point on the segment to (pointX, pointY); it is an end point whenever the projection
	 * falls outside the segment.
	 */
	public double pointOnLineX;
	public double pointOnLineY;
	/**
	 * Returns the distance from pointX, pointY to the line segment between
	 * points (lineX1, lineY1) and (lineX2, lineY2).
	 */
	public double computeDistance(double pointX,
			double pointY,
			double lineX1,
			double lineY1,
			double lineX2,
			double lineY2)
	{
		this.pointX = pointX;
		this.pointY = pointY;
		this.lineX1 = lineX1;
		this.lineY1 = lineY1;
		this.lineX2 = lineX2;
		this.lineY2 = lineY2;
		
		// A zero length means both ends coincide, so the projection below would divide by zero;
		// that case is measured as the distance to a single point instead.
		double lineMagnitude = Math.hypot(lineX1 - lineX2, lineY1 - lineY2);
		if (lineMagnitude == 0.0)
		{
			pointOnLineX = this.lineX1;
			pointOnLineY = this.lineY1;
			distance = Math.hypot(pointOnLineX - this.pointX, pointOnLineY - this.pointY);
		}
		else
		{
			// u is the projection's position along the segment: the dot product of (point - start)
			// and (end - start) divided by the squared length, 0 at (lineX1, lineY1) and 1 at
			// (lineX2, lineY2). For point (1,1) and segment (0,0)-(2,0), u = (1*2 + 1*0) / 4 =
			// 0.5.
			double u =
					((pointX - lineX1) * (lineX2 - lineX1) +
					(pointY - lineY1) * (lineY2 - lineY1)) /
					(lineMagnitude * lineMagnitude);

			// If u is out of range, it indicates that the closest point is to one
			// of the edge end points on the line segment.

			if (u < 0 || u > 1.0)
			{
				// If the u is out of range, then return the distance to one
				// of the points on the edge of the line.
				double leftDistance = Math.hypot(this.lineX1 - this.pointX, this.lineY1 - this.pointY);
				double rightDistance = Math.hypot(this.lineX2 - this.pointX, this.lineY2 - this.pointY);

				// The test is strict, so a tie picks the second end point. For point (3,1) and
				// segment (0,0)-(2,0), u = 1.5, leftDistance = sqrt(10) ≈ 3.16 and rightDistance =
				// sqrt(2) ≈ 1.41, so (2,0) is chosen with distance 1.41.
				if (leftDistance < rightDistance)
				{
					pointOnLineX = this.lineX1;
					pointOnLineY = this.lineY1;
					distance = leftDistance;
				}
				else
				{
					pointOnLineX = this.lineX2;
					pointOnLineY = this.lineY2;
					distance = rightDistance;
				}
			}
			else
			{
				// Interpolates along the segment; with the example u = 0.5 this gives (1,0) and a
				// distance of 1.
				pointOnLineX = lineX1 + u * (lineX2 - lineX1);
				pointOnLineY = lineY1 + u * (lineY2 - lineY1);
				distance = Math.hypot(pointOnLineX - pointX, pointOnLineY - pointY);
			}

		}
		
		return distance;
	}
	
	public DistanceToLine()
	{
		// Fills every field through the normal path, so a new instance reads as a zero-length
		// segment at the origin with distance 0.
		computeDistance(0, 0, 0, 0, 0, 0);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;

		if (DistanceToLine.class != obj.getClass())
			return false;
		DistanceToLine other = (DistanceToLine)obj;
		// Compares bit patterns rather than using ==, so NaN equals NaN while 0.0 and -0.0 differ;
		// hashCode uses the same conversion so the two stay consistent.
		if (Double.doubleToLongBits(distance) != Double.doubleToLongBits(other.distance) )
			return false;
		if (Double.doubleToLongBits(lineX1) != Double.doubleToLongBits(other.lineX1) )
			return false;
		if (Double.doubleToLongBits(lineX2) != Double.doubleToLongBits(other.lineX2) )
			return false;
		if (Double.doubleToLongBits(lineY1) != Double.doubleToLongBits(other.lineY1) )
			return false;
		if (Double.doubleToLongBits(lineY2) != Double.doubleToLongBits(other.lineY2) )
			return false;
		if (Double.doubleToLongBits(pointOnLineX) != Double.doubleToLongBits(other.pointOnLineX) )
			return false;
		if (Double.doubleToLongBits(pointOnLineY) != Double.doubleToLongBits(other.pointOnLineY) )
			return false;
		if (Double.doubleToLongBits(pointX) != Double.doubleToLongBits(other.pointX))
			return false;
		if (Double.doubleToLongBits(pointY) != Double.doubleToLongBits(other.pointY))
			return false;
		return true;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(distance);
		// Folds each 64-bit pattern into an int by XORing its two halves, then mixes it in with
		// the multiplier 31.
		result = prime * result + (int)(temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(lineX1);
		result = prime * result + (int)(temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(lineX2);
		result = prime * result + (int)(temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(lineY1);
		result = prime * result + (int)(temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(lineY2);
		result = prime * result + (int)(temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(pointOnLineX);
		result = prime * result + (int)(temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(pointOnLineY);
		result = prime * result + (int)(temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(pointX);
		result = prime * result + (int)(temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(pointY);
		result = prime * result + (int)(temp ^ (temp >>> 32));
		return result;
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("TTDistanceToLine [m_pointX=");
		builder.append(pointX);
		builder.append(", m_pointY=");
		builder.append(pointY);
		builder.append(", m_lineX1=");
		builder.append(lineX1);
		builder.append(", m_lineY1=");
		builder.append(lineY1);
		builder.append(", m_lineX2=");
		builder.append(lineX2);
		builder.append(", m_lineY2=");
		builder.append(lineY2);
		builder.append(", m_distance=");
		builder.append(distance);
		builder.append(", m_pointOnLineX=");
		builder.append(pointOnLineX);
		builder.append(", m_pointOnLineY=");
		builder.append(pointOnLineY);
		builder.append("]");
		return builder.toString();
	}
}
