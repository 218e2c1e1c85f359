package com.t4l.awt;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.StringTokenizer;
import java.util.Vector;

public class SimpleVectorizer extends Vectorizer {
public SimpleVectorizer()
    {
    }
public SimpleVectorizer(InputStream input) throws IOException, NumberFormatException{
    super(input);
    }
public SimpleVectorizer(Vectorizer source) {
    super(source);
    }
public void clear(Reader input) throws IOException
    {
    // clear() notifies listeners if the list was non-empty, and every added line notifies them
    // again.
    clear();

    BufferedReader in = new BufferedReader(input);
    String linea;
    linea = in.readLine();
    while (linea != null)
        {
        // index is left at 0 here, and addPoint assigns the real value.
        Vertex v = new Vertex(this,linea);
        addPoint(v);
        linea = in.readLine();
        }
    }
static class Vertex extends Point2D implements Comparable{
    public Vertex(SimpleVectorizer vectorizer,float x,float y,int index,long when)
        {
        owner = vectorizer;
        this.x = x;
        this.y = y;
        this.index = index;
        this.when = when;
        }
    public boolean equals(Object o)
        {
        if (!(o instanceof Vertex))
            return false;
        Vertex v = (Vertex) o;
        if (x != v.x)
            return false;
        if (y != v.y)
            return false;
        if (when != v.when)
            return false;
        if (index != v.index)
            return false;
        return true;
        }
    public String toString()
        {
        return new StringBuffer("( ").append(Integer.toString(index)).append(", ").append(java.lang.Float.toString(x)).append(", ")
                .append(java.lang.Float.toString(y)).append(", ").append(when).append(")").toString();
        }
    public Vertex(SimpleVectorizer vectorizer,String string) throws NumberFormatException
        {

        this.owner = vectorizer;
        // Each line reads as x, y, when, split on commas, spaces and brackets, e.g. "(12.5, 3,
        // 1000)". A short or malformed line throws, and the points added before it remain.
        StringTokenizer st = new StringTokenizer(string,", (){}[]");
        String token;
        token = st.nextToken();
        x = java.lang.Float.parseFloat(token);
        token = st.nextToken();
        y = java.lang.Float.parseFloat(token);
        token = st.nextToken();
        when = Long.parseLong(token);
        }
    public double getX()
        {
        return x;
        }
    public double getY()
        {
        return y;
        }
    public void setLocation(double x,double y)
        {
        this.x = (float) x;
        this.y = (float) y;
        }
    float x,y;
    int index;
    long when;

    double[] angles;
    final SimpleVectorizer owner;
    public int compareTo(Object o)
        {
        Vertex p = (Vertex) o;
        // Vertices order by their position in the list.
        return index - p.index;
        }
    }

Vector list;

boolean reset = true;

GeneralPath cachedShape = new GeneralPath();
double curveTolerance = 1.15;

double errorMargin = 1.3;
public void setPoint(int index,float x,float y,long when)
    {
    Vertex v = (Vertex) list.get(index);
    // Listeners fire only when a value actually changes.
    if (v.x != x || v.y != y || v.when != when)
        {
        v.x = x;
        v.y = y;
        v.when = when;
        clearCachedInfo();

        fireChangeListeners();
        }
    }
private void clearCachedInfo()
    {
    if (cachedShape != null)
        cachedShape.reset();
    reset = true;
    }
public void translate(float dx,float dy, boolean fireChange)
    {
    for (int index=0;index<list.size();index ++)
        {
        Vertex v = (Vertex) list.get(index);
        v.x += dx;
        v.y += dy;
        }
    // Translation does not change the fitted angles, so the cached shape is moved instead of
    // refitted, and reset is left as it is.
    if (cachedShape != null)
        {
        AffineTransform trans = new AffineTransform();
        trans.translate(dx,dy);
        cachedShape.transform(trans);
        }
    if (fireChange && (dx != 0 || dy != 0))
        super.fireChangeListeners();
    }
public int addPoint(float x,float y,long when)
    {
    if (list == null)
        list = new Vector();
    Vertex newVertex = new Vertex(this,x,y,list.size(),when);
    return addPoint(newVertex);
    }
private int addPoint(Vertex vertex)
    {
    if (list == null)
        list = new Vector();
    // The index must equal the list position, because getAngles, getPathLength and compareTo look
    // neighbours up by index.
    vertex.index = list.size();
    list.add(vertex);
    clearCachedInfo();

    fireChangeListeners();
    // This returns the new size, which is one more than the vertex's index.
    return list.size();
    }
public void removePoint()
    {
    if (list == null)
        list = new Vector();
    if (list.size() == 0)
        return;
    // Only the last vertex is removed, which keeps the remaining indices matching their positions.
    list.remove(list.size()-1);
    clearCachedInfo();
    fireChangeListeners();
    }
public Shape getShape() {
    if (reset)
        {
        reset = false;
        createCachedShape();
        }
    // The cache is rebuilt lazily once per change. A copy is returned so callers cannot alter it.
    return new GeneralPath(cachedShape);
    }
protected double[] getAngles(Vertex v)
    {
    double angles[] = new double[3];
    v.angles = angles;
    boolean atEnd; //stays true while we keep walking along the path

	//look forward
	atEnd = true;
	int forward = 0;
	double forwardAngle;
	double temp;
	double distMin = 4; //use angle of lines over at least 4 pixels
	double lengthSq;

	int vSize = list.size();
	double dyPt2,dxPt2;

	forwardAngle = 0;
	while (atEnd)
		{
		forward++;
		if (v.index + forward < vSize)
			{
			Vertex v2 = (Vertex) list.get(v.index + forward);
			dxPt2 = v2.x - v.x;
			dyPt2 = v2.y - v.y;

	        temp = Math.atan2(dyPt2,dxPt2);
    	   	lengthSq = dxPt2 * dxPt2 + dyPt2 * dyPt2;
			// The first neighbour's angle is always taken. Walking stops at the first later vertex
			// 4 or more units away, so the angle points to the last vertex before it.
			if (Math.sqrt(lengthSq) < distMin || forward == 1)
				{
				//keep the angle continuous instead of jumping by 2*pi
				if (Math.abs(forwardAngle - temp) > Math.PI)
					{
					// Unwrapping keeps successive angles continuous. For example, a previous angle
					// of 3.1 and a new one of -3.1 give -3.1 + 2π ≈ 3.18.
					if (forwardAngle < 0)
						temp -= 2 * Math.PI;
					if (forwardAngle > 0)
						temp += 2 * Math.PI;
					}
				forwardAngle = temp;
				}
			else
				atEnd = false;
			}
		else
			atEnd = false;
		}
	// For the last vertex there is no forward neighbour, so this stays 0.
	angles[2] = forwardAngle;

	//look back
	atEnd = true;
	int backward = 0;
	double backAngle;

	//continue from the forward angle so both angles stay on the same branch
	backAngle = forwardAngle;
	while (atEnd)
		{
		backward++;
		if (v.index - backward >= 0)
			{
			Vertex v2 = (Vertex) list.get(v.index - backward);
			// Negating the offset makes the back angle point along the direction of travel into v,
			// not away from it.
			dxPt2 = -(v2.x - v.x);
			dyPt2 = -(v2.y - v.y);

	        temp = Math.atan2(dyPt2,dxPt2);
    	   	lengthSq = dxPt2 * dxPt2 + dyPt2 * dyPt2;
			if (Math.sqrt(lengthSq) < distMin || backward == 1)
				{
				//keep the angle continuous instead of jumping by 2*pi
				if (Math.abs(backAngle - temp) > Math.PI)
					{
					if (backAngle < 0)
						temp -= 2 * Math.PI;
					if (backAngle > 0)
						temp += 2 * Math.PI;
					}
				backAngle = temp;
				}
			else
				atEnd = false;
			}
		else
			atEnd = false;
		}
	angles[1] = backAngle;

	if (Math.abs(angles[1] - angles[2]) > Math.PI)
		angles[0] = 2 * Math.PI - ((angles[1] + angles[2])/2);
	else
	    angles[0] = ((angles[1] + angles[2])/2);
	return angles;
    }
protected double getPathLength(Vertex v1,Vertex v2)
    {
    // Argument order does not matter, because the length is always summed from the lower index
    // upward.
    if (v2.index < v1.index)
        {
        Vertex temp = v1;
        v1 = v2;
        v2 = temp;
        }

    double totalLength = 0;
    Vertex prev = v1,curr;
    for (int index=v1.index+1;index<=v2.index;index++)
        {
        curr = (Vertex) list.get(index);
        totalLength += Math.sqrt((curr.x - prev.x)*(curr.x - prev.x) + (curr.y - prev.y)*(curr.y - prev.y));
        prev = curr;
        }
    return totalLength;
    }
protected void createCachedShape()
    {
    if (list == null)
        list = new Vector();
    cachedShape.reset();
    // An empty list yields a single moveTo at (0,0). One vertex yields a single moveTo at that
    // vertex.
    if (list.size() < 2)
        {
        float x = 0,y = 0;
        if (list.size() == 1)
            {
            Vertex v = (Vertex) list.get(0);
            x = v.x;
            y = v.y;
            }
        cachedShape.moveTo(x,y);
        cachedShape.closePath();
        return;
        }
    // curveTo reads each vertex's angles, so all of them must be computed before fitting.
    Vertex v = null;
    for (int index=0;index<list.size();index++)
        {
        v = (Vertex) list.get(index);
        v.angles = getAngles(v);
        }
    //v is now the last vertex
    Vertex v0 = (Vertex) list.get(0);
    cachedShape.moveTo(v0.x,v0.y);
    // One fit spans the first vertex to the last, and curveTo subdivides it as needed.
    curveTo(cachedShape,v0,v,getPathLength(v0,v),false,false);
    cachedShape.closePath();
    }
/**
 * These fields are shared scratch state across calls, so shape building on one instance must not
 * run on two threads at once.
 */
private double error = 0,distance,ax,ay,bx,by,cx,cy,t,startX,startY,lastX,lastY,minimumDistance,pointX,pointY,dotprod,projlenSq;
private double[] scratchPath = new double[32];
private double totalCurveDistance;
private int sample;
private Vertex lastV,v;
private double checkCurveError(Vertex v1,Vertex v2,Point2D v3,Point2D v4,double pathLength,boolean checkLeftHalf,boolean checkRightHalf)
    {
    // Adjacent vertices have nothing between them to measure, so the error is MAX_VALUE. curveTo
    // then always draws a straight line for them.
    if (v2.index - v1.index - 1 <= 0)
        return java.lang.Double.MAX_VALUE;
    totalCurveDistance = 0;
	//Pr = P1 (1 - t) ^3 +  3 P2 t (1 - t) ^2 + 3 P3 t^2 (1 - t) + P4 t^3
	//Pr = t^3 (-p1 +3p2 -3p3 +p4) + t^2 (3p1 - 6p2 + 3p3) + t (-3p1 +3p2) + P1
    ax = -v1.x + 3*v3.getX() - 3*v4.getX() + v2.x;
    ay = -v1.y + 3*v3.getY() - 3*v4.getY() + v2.y;
    bx = 3*v1.x - 6*v3.getX() + 3*v4.getX();
    by = 3*v1.y - 6*v3.getY() + 3*v4.getY();
    cx = -3*v1.x + 3*v3.getX();
    cy = -3*v1.y + 3*v3.getY();
    startX = v1.x;
    startY = v1.y;
    for (sample=0;sample<scratchPath.length/2;sample ++)
        {
        // With 32 slots there are 16 samples, and t = 2*sample/31, so the last sample gets t =
        // 30/31 ≈ 0.968, not 1.
        t = 2*sample/(double) (scratchPath.length-1);
        scratchPath[2*sample + 0] = ax*t*t*t + bx*t*t + cx*t + startX;
        scratchPath[2*sample + 1] = ay*t*t*t + by*t*t + cy*t + startY;
        if (sample > 0)
            totalCurveDistance += Math.sqrt((scratchPath[2*sample + 0] - scratchPath[2*sample - 2])*(scratchPath[2*sample + 0] - scratchPath[2*sample - 2])
                              +  (scratchPath[2*sample + 1] - scratchPath[2*sample - 1])*(scratchPath[2*sample + 1] - scratchPath[2*sample - 1]));
        }
    // This rejects curves much longer than the polyline. For example, a 120-unit curve over a
    // 100-unit path gives a ratio of 1.2, which exceeds 1.15.
    if (totalCurveDistance/pathLength > curveTolerance)

        return java.lang.Double.MAX_VALUE;
    error = 0;
    double sum = 0;
    int ctr = 0;
    lastV = v1;
    for (sample=v1.index+1;sample<v2.index;sample++)
        {
        v = (Vertex) list.get(sample);
        sum += Math.sqrt((v.x - lastV.x)*(v.x - lastV.x) + (v.y - lastV.y)*(v.y - lastV.y));
        // t is the fraction of the polyline length walked so far. It selects which half of the
        // curve this vertex belongs to.
        t = sum/pathLength;
        lastV = v;
	    if ((checkLeftHalf && t <= .5) || (checkRightHalf && t >= .5))
		    {
		    ctr++;
		    minimumDistance = java.lang.Double.MAX_VALUE;
            lastX = scratchPath[0];
            lastY = scratchPath[1];
		    for (int j=1;j<scratchPath.length/2;j++)
			    {
                pointX = scratchPath[2*j + 0];
                pointY = scratchPath[2*j + 1];
                // A vertex's error is its squared distance to the nearest of the 15 chords between
                // curve samples. Line 385 takes the root of that.
                distance = ptSegDistSq(lastX,lastY,pointX,pointY,v.x,v.y);
                if (distance < minimumDistance)
                    minimumDistance = distance;
                lastX = pointX;
                lastY = pointY;
    		    }
    		error += Math.sqrt(minimumDistance);
		    }
        }
    // When both halves are checked, every interior vertex is counted, so ctr > 0. If ctr is 0 the
    // result is NaN, and NaN never compares below minError.
    error /= (double) ctr;
    return error;
    }
private double ptSegDistSq(double x1,double y1,double x2,double y2,double px,double py)
    {
	// Adjust vectors relative to x1,y1
	// x2,y2 becomes relative vector from x1,y1 to end of segment
	x2 -= x1;
	y2 -= y1;
	// px,py becomes relative vector from x1,y1 to test point
	px -= x1;
	py -= y1;

	dotprod = px * x2 + py * y2;
	if (dotprod <= 0)
		{
		// px,py is on the side of x1,y1 away from x2,y2
		// distance to segment is distance from px,py to x1,y1
		projlenSq = 0;
		}
    else
        {
    	// switch to backwards vectors relative to x2,y2
	    // x2,y2 are already the negative of x1,y1=>x2,y2
	    // to get px,py to be the negative of px,py=>x2,y2
	    // the dot product of two negated vectors is the same
	    // as the dot product of the two normal vectors
	    px = x2 - px;
	    py = y2 - py;

	    dotprod = px * x2 + py * y2;
	    if (dotprod <= 0)
		    {
		    // px,py is on the side of x2,y2 away from x1,y1
		    // distance to segment is distance from px,py to x2,y2
		    projlenSq = 0;
		    }
        else
            	{
	        // px,py is between x1,y1 and x2,y2
		    // dotprod is the length of the px,py vector
		    // projected on the x1,y1=>x2,y2 vector times the
		    // length of the x1,y1=>x2,y2 vector
		    projlenSq = dotprod * dotprod / (x2 * x2 + y2 * y2);
            }
    	}

	// Distance to line is now the length of the relative point
	// vector minus the length of its projection onto the line
	// (which is zero if the projection falls outside the range
	//  of the line segment).
	return px*px + py*py - projlenSq;
    }
private double ptLineDistSq(double x1,double y1,double x2,double y2,double px,double py)
    {
	// Adjust vectors relative to x1,y1
	// x2,y2 becomes relative vector from x1,y1 to end of segment
	x2 -= x1;
	y2 -= y1;
	// px,py becomes relative vector from x1,y1 to test point
	px -= x1;
	py -= y1;

	dotprod = px * x2 + py * y2;
	// dotprod is the length of the px,py vector
	// projected on the x1,y1=>x2,y2 vector times the
	// length of the x1,y1=>x2,y2 vector
	projlenSq = dotprod * dotprod / (x2 * x2 + y2 * y2);

	// Distance to line is now the length of the relative point
	// vector minus the length of its projection onto the line
	return px*px + py*py - projlenSq;
    }
private int curveTo(GeneralPath p,Vertex poly1,Vertex poly2,double arcLength,boolean usePoly1Mean,boolean usePoly2Mean)
    {

    if (poly1 == poly2)
        return 0;

    Point2D.Float control1;
    Point2D.Float control2;

    // Adding PI makes the second control point lie behind poly2, against the direction of travel.
    // Split points use the mean angle, so both halves share one tangent there.
    double poly1Angle = poly1.angles[0],poly2Angle = Math.PI + poly2.angles[0];
    if (!usePoly1Mean)
        poly1Angle = poly1.angles[2];
    if (!usePoly2Mean)
        poly2Angle = Math.PI + poly2.angles[1];

    double minError = java.lang.Double.MAX_VALUE;

    control1 = new Point2D.Float();
    control2 = new Point2D.Float();

    double tangent1 = 1./3.,tangent2 = 1./3.,bestTangent1 = 1./3.,bestTangent2 = 1./3.,totalDistance;

    // Each control arm is arcLength*tangent long, tried in steps of 0.05 below 1. For example,
    // arcLength 90 and tangent 0.3 put the control point 27 units along the tangent.
    for (tangent1 = 0;tangent1 < 1;tangent1+=.05)
        for (tangent2 = 0;tangent2 < 1;tangent2+=.05)
            {
            control1.setLocation(poly1.x+arcLength*tangent1*Math.cos(poly1Angle),poly1.y+arcLength*tangent1*Math.sin(poly1Angle));
            control2.setLocation(poly2.x+arcLength*tangent2*Math.cos(poly2Angle),poly2.y+arcLength*tangent2*Math.sin(poly2Angle));

            totalDistance = checkCurveError(poly1,poly2,control1,control2,arcLength,true,true);



            if (totalDistance < minError)
                {
                bestTangent1 = tangent1;
                bestTangent2 = tangent2;
                minError = totalDistance;
                }
            }

    control1.setLocation(poly1.x+arcLength*tangent1*Math.cos(poly2Angle)
                        ,poly1.y+arcLength*tangent1*Math.cos(poly2Angle));
    control2.setLocation(poly2.x+arcLength*tangent2*Math.sin(poly2Angle)
                        ,poly2.y+arcLength*tangent2*Math.sin(poly2Angle));
    checkCurveError(poly1,poly2,control1,control2,arcLength,false,true);

    // Fits averaging 1.3 units or more are split at the middle vertex. The recursion ends because
    // adjacent vertices fall through to lineTo.
    if (minError >= errorMargin)
        {
        if (poly1.index+1 == poly2.index)
            {
            p.lineTo(poly2.x,poly2.y);
            return 1;
            }
        //split at the middle vertex and fit each half separately
        int middle = (poly1.index + poly2.index)/2;
        Vertex midPoint = (Vertex) list.get(middle);
        double arcLength1 = getPathLength(poly1,midPoint);
        // Taking the difference avoids walking the second half again.
        double arcLength2 = arcLength - arcLength1;
        return curveTo(p,poly1,midPoint,arcLength1,usePoly1Mean,true) + curveTo(p,midPoint,poly2,arcLength2,true,usePoly2Mean);
        }
    control1.setLocation(poly1.x+arcLength*bestTangent1*Math.cos(poly1Angle)
                        ,poly1.y+arcLength*bestTangent1*Math.sin(poly1Angle));
    control2.setLocation(poly2.x+arcLength*bestTangent2*Math.cos(poly2Angle)
                        ,poly2.y+arcLength*bestTangent2*Math.sin(poly2Angle));
    p.curveTo(control1.x,control1.y
                ,control2.x,control2.y
                ,poly2.x,poly2.y);
    return 1;
    }
public long[] getTimes(long[] times,int offset)
    {
    if (list == null)
        list = new Vector();
    Vertex v;
    // If the array is too small, a new one is allocated and filled from 0, ignoring offset.
    // Callers must use the returned array.
    if (times == null || times.length-offset < size())
        {
        times = new long[size()];
        offset = 0;
        }
    for (int index = 0;index<list.size();index++)
        {
        v = (Vertex) list.get(index);
        times[offset+index] = v.when;
        }
    return times;
    }
public int size()
    {
    if (list == null)
        list = new Vector();
    return list.size();
    }
public float[] getPoints(float[] points,int offset)
    {
    if (list == null)
        list = new Vector();
    int s = list.size();
    Vertex v;
    // Each point takes two slots, so 5 points need 10 floats after offset.
    if (points == null || points.length - offset < 2*s)
        {
        points = new float[2*s];
        offset = 0;
        }
    for (int index = 0;index<2*s;index += 2)
        {
        v = (Vertex) list.get(index/2);
        points[offset+index] = v.x;
        points[offset+index+1] = v.y;
        }
    return points;
    }
public void clear()
    {
    if (list == null)
        list = new Vector();
    if (list.size() == 0)
        return;
    list.clear();
    clearCachedInfo();
    fireChangeListeners();
    }


}
