/*
 * Finds regions of set blocks in a BlockGrid and reports each region as three points: the start
 * block, the largest x and y reached, and the smallest x and y reached. extractContours resets the
 * visited map and calls traceContour until it returns null. Each trace finds an unvisited set
 * block, walks its 8-connected boundary, then marks the whole bounding box visited so later scans
 * skip it.
 */
package com.htc.mirrorlinkserver.vncserver;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RegionTracer
{
    /**
     * Neighbour offsets clockwise on screen (y grows downward), starting top-left.
     * nextBoundaryPoint moves one entry forward and wraps from the last entry to the first.
     */
    private static final Point[] NEIGHBORS =
    {
            new Point(-1, -1), new Point(0, -1),
            new Point(1, -1), new Point(1, 0), new Point(1, 1),
            new Point(0, 1), new Point(-1, 1), new Point(-1, 0),
    };

    private BlockGrid image;
    private final List<List<Point>> contours = new ArrayList<List<Point>>();
    /**
     * Indexed [x][y]; true inside the bounding box of any region already found.
     */
    private boolean[][] visited;
    /**
     * Backtrack cell. findStartPoint leaves in it the cell scanned just before the start block,
     * and the trace stops on returning to start from it.
     */
    private Point current = new Point();
    private Point boundsMax = new Point();
    private Point boundsMin = new Point();
    private Point step = new Point();

    /**
     * Scans row by row, left to right. On success last holds the start's left neighbour, or (-1,
     * y) when the start is at x = 0. Returns null once no unvisited set block remains.
     */
    private Point findStartPoint(Point last)
    {
        int  height = image.getBlockHeight();
        int  width  = image.getBlockWidth();
        int  x;
        int  y;

        for (y = 0; y < height; ++y)
        {
            last.set(-1, y);

            for (x = 0; x < width; ++x)
            {
                if (!visited[x][y] && image.isBlockSet(x, y))
                {
                    return new Point(x, y);
                }
                last.set(x, y);
            } // for
        }  // for

        return null;
    }  // function findStartPoint

    /**
     * Returns the neighbour of pos one step clockwise past last. Example: pos (5, 2) and last (4,
     * 2) give step (-1, 0), entry 7, which wraps to entry 0, so the result is (4, 1). Returns null
     * when last is not adjacent.
     */
    private Point nextBoundaryPoint(Point pos, Point last)
    {
        Point pt = null; // assume failure
        int  i = 0;

        step.set(last.x - pos.x, last.y - pos.y);
        for (; i < NEIGHBORS.length; ++i)
        {
            if (step.equals(NEIGHBORS[i].x, NEIGHBORS[i].y))
            {
                int  next = i + 1;

                if (next >= NEIGHBORS.length)
                {
                    next = 0;
                }
                Point start = NEIGHBORS[next];

                pt = new Point(pos.x + start.x, pos.y + start.y);
                break;
            } // if
        } // for

        return pt;
    }  // function: nextBoundaryPoint

    private List<Point> traceContour()
    {
        List<Point> result = null; // assume failure
        final Point start = findStartPoint(current);

        if (start != null)
        {
            result = new ArrayList<Point>();
            result.add(start);

            Point   pos = nextBoundaryPoint(start, current);
            Point   last = current;

            boundsMax.set(start.x, start.y);
            boundsMin.set(start.x, start.y);

            // last block that belonged to the region
            Point   prev = start;
            int  dist = 0;
            int  loopcount = 0;
            while (!pos.equals(start.x, start.y) || !last.equals( current.x, current.y ) )
            {
                if (pos.equals(start.x, start.y))
                {
                    loopcount += 1;
                }

                // isValidBlock goes first so that the grid and visited are never indexed out of
                // range. A hit becomes the new boundary block and widens the box; a miss turns one
                // more step clockwise around prev.
                if (image.isValidBlock(pos.x, pos.y) && image.isBlockSet(pos.x, pos.y) && !visited[pos.x][pos.y])
                {
                    if (pos.x > boundsMax.x)
                    {
                        boundsMax.x = pos.x;
                    }

                    if (pos.y > boundsMax.y)
                    {
                        boundsMax.y = pos.y;
                    } // if

                    if (pos.x < boundsMin.x)
                    {
                        boundsMin.x = pos.x;
                    }

                    if (pos.y < boundsMin.y)
                    {
                        boundsMin.y = pos.y;
                    } // if

                    Point  temp = nextBoundaryPoint(pos, last);

                    prev = pos;
                    pos = temp;
                    dist = 0;
                }
                else
                {
                    Point  temp = nextBoundaryPoint(prev, pos);

                    dist += 1;
                    last = pos;
                    pos = temp;
                } // else

                // Check bounds
                if (dist >= 8)
                {
                    // Eight misses in a row mean every neighbour of prev was rejected, as for a
                    // lone block.
                    break;
                }

                if (loopcount >= 2)
                {
                    break;
                }
            } // internal while

            // The box always contains start, so each call removes at least one candidate and
            // extractContours ends. Example: start (3, 1), boundsMax (5, 4) and boundsMin (2, 1)
            // mark x 2..5, y 1..4 and yield [(3, 1), (5, 4), (2, 1)].
            for (int y = boundsMin.y; y <= boundsMax.y; ++y)
            {
                for (int x = boundsMin.x; x <= boundsMax.x; ++x)
                {
                    visited[x][y] = true;
                } // for
            } // for

            // Add the max and min points as well
            result.add(new Point(boundsMax));
            result.add(new Point(boundsMin));
        } // if

        return result;
    }//traceContour

    /**
     * Returns the same list object on every call after clearing it, so a caller's earlier result
     * is overwritten. visited is reallocated only when the grid size changes.
     */
    public List<List<Point>> extractContours( BlockGrid newImage)
    {
        image = newImage;

        if (visited == null || (image.getBlockWidth() != visited.length) || (image.getBlockHeight() != visited[0].length))
        {
            visited = new boolean[image.getBlockWidth()][image.getBlockHeight()];
        } // if

        for (boolean[] row : visited)
        {
            Arrays.fill(row, false);
        } // for

        contours.clear();

        List<Point>    contour;

        contour = traceContour();
        while (contour != null)
        {
            contours.add(contour);
            contour = traceContour();
        } // while

        return contours;
    } // function: extractContours
}
