/*
 * Builds a path from nodes added by addPoint, then computeTangents sets per-node tangents and, for
 * a loop, the closing segment. evaluate maps a distance along the path to a segment through
 * findSegment and returns a cubic Hermite position and derivative there. Cursor slots each hold an
 * offset and cache the evaluate result until setOffset or shiftOffset changes it. Offsets wrap at
 * totalLength, and the delta helpers give the shorter signed gap on a closed path.
 * findSectionPoint bisects between two tagged nodes to place a reference point against the path.
 */
package unnamed;

/**
 * 3D Hermite spline for vehicle paths. Points are stored as contiguous
 * [x,y,z] int triplets in fixed-point. Tangents are normalized. The
 * cumulative distance table maps a position along the path to a segment index.
 */
public final class PathSpline {

    // Per-slot cursor state is kept in parallel arrays:
    //   values[slot]     - segment index at the slot's current offset
    //   offsets[slot]    - position along the path
    //   vectorsA[slot]   - point on the path at that offset
    //   vectorsB[slot]   - derivative of the path at that offset
    //   vectorsC[slot]   - only cleared when the slot is allocated
    //   dirtyFlags[slot] - bit 0 = values/vectors are stale
    private int[]  points;   // [x, y, z] per node
    /**
     * Unit tangent per node, written by computeTangents; it gives only a direction, and the length
     * comes from the segment.
     */
    private int[]  tangents;
    /**
     * Node tangent times the length of the segment that starts at that node; evaluate uses it as
     * that segment's start tangent.
     */
    private int[]  curvePoints;
    /**
     * segLengths[i] is the length from node i to node i+1; the last entry stays zero unless
     * computeTangents closes a loop.
     */
    private int[]  segLengths;
    private int[]  segInvLengths; // 1 / segment length, fixed-point
    /**
     * distances[i] is the path length at node i, so distances[0] is 0 and each entry is the sum of
     * the segment lengths before it.
     */
    private int[]  distances;     // cumulative arc-length distance
    /**
     * Per-node tags from addPoint; the byte cast keeps only the low 8 bits, so values outside
     * -128..127 change.
     */
    private byte[] flagA, flagB, flagC;
    private int    totalLength;
    /**
     * Number of nodes added; the arrays hold 500, and a 501st addPoint throws
     * ArrayIndexOutOfBoundsException.
     */
    private int    count;

    /**
     * Room for 30 slots; allocSlot hands out indices in order, and a 31st call throws
     * ArrayIndexOutOfBoundsException.
     */
    private int[]  values   = new int[30];
    private int[]  offsets  = new int[30];
    private int[][] vectorsA = new int[30][3];
    private int[][] vectorsB = new int[30][3];
    private int[][] vectorsC = new int[30][3]; 
    private byte[] dirtyFlags = new byte[30];
    /**
     * reset does not touch this, so slots survive a rebuild of the path and keep counting up.
     */
    private int slotCount;

    public PathSpline() {
        this.reset();
    }

    public final void reset() {
        // The arrays are replaced rather than cleared; totalLength is zeroed later by the first
        // addPoint.
        this.points         = new int[1500]; // 500 nodes * 3 components
        this.tangents       = new int[1500];
        this.curvePoints    = new int[1500];
        this.segLengths     = new int[500];
        this.segInvLengths  = new int[500];
        this.distances      = new int[500];
        this.flagA          = new byte[500];
        this.flagB          = new byte[500];
        this.flagC          = new byte[500];
        this.count          = 0;
    }

    // Appends a node at (x, y, z) tagged with a, b and c, and updates the
    // length of the segment leading to it.
    public final void addPoint(int x, int y, int z, int a, int b, int c) {

        // The first node starts the running length at zero; each later node closes the segment
        // from the previous node.
        if (this.count == 0) {
            this.totalLength = 0;
        } else {
            int prev = this.count - 1;
            int[] delta = tmpNext;
            // Only the length of this delta is used, so the order of subtraction does not matter.
            delta[0] = points[prev * 3]     - x;
            delta[1] = points[prev * 3 + 1] - y;
            delta[2] = points[prev * 3 + 2] - z;

            int segLen = FixedMath.sqrt(FixedMath.lengthSquared(delta));
            segLengths[prev] = segLen;
            // 0x10000 is 1.0 in this fixed-point scale, so this is the reciprocal that evaluate
            // multiplies by to turn a distance into t from 0 to 1.
            segInvLengths[prev] = FixedMath.div(0x10000, segLen);
            this.totalLength += segLen;
        }

        int idx = this.count;
        points[idx * 3]     = x;
        points[idx * 3 + 1] = y;
        points[idx * 3 + 2] = z;
        this.flagA[idx] = (byte) a;
        this.flagB[idx] = (byte) b;
        this.flagC[idx] = (byte) c;
        // Example: nodes at x 0, 100 and 250 get distances 0, 100 and 250.
        this.distances[idx] = this.totalLength;
        this.count++;
    }

    /**
     * Computes the node tangents. When reversed is set the node order is
     * reversed first; loop closes the path from the last node back to the first.
     */
    public final void computeTangents(boolean loop, boolean reversed) {

        if (reversed) {
            // Reverse the path node order
            for (int i = 0; i < this.count; i++) {
                // j mirrors i, and the loop stops once i passes j, so each pair swaps once and a
                // middle node at i == j is swapped with itself.
                int j = this.count - (i + 1);
                if (i > j) break;

                int swapS = this.segLengths[i];
                this.segLengths[i] = this.segLengths[j];
                this.segLengths[j] = swapS;

                int swapIS = this.segInvLengths[i];
                this.segInvLengths[i] = this.segInvLengths[j];
                this.segInvLengths[j] = swapIS;

                int px0 = points[i * 3], py0 = points[i * 3 + 1], pz0 = points[i * 3 + 2];
                points[i * 3]     = points[j * 3];
                points[i * 3 + 1] = points[j * 3 + 1];
                points[i * 3 + 2] = points[j * 3 + 2];
                points[j * 3]     = px0;
                points[j * 3 + 1] = py0;
                points[j * 3 + 2] = pz0;

                byte fa = this.flagA[i];
                this.flagA[i] = this.flagA[j];
                this.flagA[j] = fa;

                byte fb = this.flagB[i];
                this.flagB[i] = this.flagB[j];
                this.flagB[j] = fb;

                byte fc = this.flagC[i];
                this.flagC[i] = this.flagC[j];
                this.flagC[j] = fc;

                int dt = this.distances[i];
                // Distances are mirrored against totalLength: with a total of 250, the distances
                // 0, 100, 250 become 0, 150, 250.
                this.distances[i] = this.totalLength - this.distances[j];
                this.distances[j] = this.totalLength - dt;
            }

            // After reversing, shift segment data down by one and rotate flagA
            byte carry = this.flagA[0];
            // After the swap, index s holds the length between new nodes s-1 and s, so shifting
            // down by one puts each length at its new start node. With nodes A, B, C, the list
            // [100,150,0] becomes [0,150,100] after the swap, and after the shift it starts
            // [150,100], matching C to B and then B to A. flagA moves with the lengths and its
            // first value wraps to the end.
            for (int i = 1; i < this.count; i++) {
                this.segLengths[i - 1] = this.segLengths[i];
                this.segInvLengths[i - 1] = this.segInvLengths[i];
                this.flagA[i - 1] = this.flagA[i];
            }
            this.flagA[this.count - 1] = carry;
        }

        // Hermite tangent pass
        int[] nextDir = tmpNext;
        int[] prevDir = tmpPrev;
        int[] tangent = tmpTangent;

        // The do-while starts at node 1 and steps modulo count until it returns to 1, so with at
        // least two nodes each node gets a tangent once, with node 0 last.
        int i = 1;
        do {
            int next = (i + 1) % this.count;
            int prev = (i - 1 + this.count) % this.count;
            int curOff  = i * 3;
            int nextOff = next * 3;
            int prevOff = prev * 3;

            // Direction toward next node
            if (!loop && i == this.count - 1) {
                // On an open path the last node has no next neighbour, so a zero vector leaves its
                // tangent along the previous neighbour only.
                nextDir[0] = 0;
                nextDir[1] = 0;
                nextDir[2] = 0;
            } else {
                nextDir[0] = points[nextOff]     - points[curOff];
                nextDir[1] = points[nextOff + 1] - points[curOff + 1];
                nextDir[2] = points[nextOff + 2] - points[curOff + 2];
                FixedMath.normalize(nextDir);
            }

            // Direction toward previous node
            if (!loop && i == 0) {
                // The same applies to the first node of an open path, which has no previous
                // neighbour.
                prevDir[0] = 0;
                prevDir[1] = 0;
                prevDir[2] = 0;
            } else {
                prevDir[0] = points[prevOff]     - points[curOff];
                prevDir[1] = points[prevOff + 1] - points[curOff + 1];
                prevDir[2] = points[prevOff + 2] - points[curOff + 2];
                FixedMath.normalize(prevDir);
            }

            // Tangent = (nextDir - prevDir), normalized
            tangent[0] = nextDir[0] - prevDir[0];
            tangent[1] = nextDir[1] - prevDir[1];
            tangent[2] = nextDir[2] - prevDir[2];
            // prevDir points backward, so the subtraction adds the two directions: on a straight
            // run along x, (1,0,0) minus (-1,0,0) is (2,0,0), which normalizes to (1,0,0).
            FixedMath.normalize(tangent);
            System.arraycopy(tangent, 0, tangents, curOff, 3);

            i = (i + 1) % this.count;
        } while (i != 1);

        // Closing segment from last node back to first
        if (loop) {
            // The closing segment runs from the last node back to node 0 and is stored at index
            // count-1. distances is not changed, so this segment starts at distances[count-1] and
            // ends at the new totalLength.
            int prev = this.count - 1;
            int prevOff = prev * 3;
            nextDir[0] = points[0] - points[prevOff];
            nextDir[1] = points[1] - points[prevOff + 1];
            nextDir[2] = points[2] - points[prevOff + 2];

            int segLen = FixedMath.sqrt(FixedMath.lengthSquared(nextDir));
            this.segLengths[prev] = segLen;
            this.segInvLengths[prev] = FixedMath.div(0x10000, segLen);
            this.totalLength += segLen;
        }

        // This runs after the closing segment so that, on a loop, the last node's start tangent is
        // scaled by its real length.
        for (int j = 0; j < this.count; j++) {
            int off = j * 3;
            int seg = this.segLengths[j];
            curvePoints[off]     = FixedMath.mul(tangents[off],     seg);
            curvePoints[off + 1] = FixedMath.mul(tangents[off + 1], seg);
            curvePoints[off + 2] = FixedMath.mul(tangents[off + 2], seg);
        }
    }


    public final int getTotalLength() {
        return this.totalLength;
    }


    public final int getCount() {
        return this.count;
    }


    public final int getDistance(int idx) {
        return this.distances[idx];
    }

    /**
     * Returns the distance of the first node tagged with flag, or 0 when none matches, which gives
     * the same result as a match at node 0.
     */
    public final int getDistanceByFlagC(int flag) {
        for (int i = 0; i < this.count; i++) {
            if (this.flagC[i] == flag) {
                return this.distances[i];
            }
        }
        return 0;
    }

    public final int getFlagA(int idx) {
        return this.flagA[idx];
    }

    public final int getFlagB(int idx) {
        return this.flagB[idx];
    }


    public final int getFlagC(int idx) {
        return this.flagC[idx];
    }

    public final int allocSlot() {
        // Slots are never freed; each call takes the next index.
        int slot = this.slotCount++;
        this.values[slot] = 0;
        this.offsets[slot] = 0;
        this.vectorsA[slot][0] = 0;
        this.vectorsA[slot][1] = 0;
        this.vectorsA[slot][2] = 0;
        this.vectorsB[slot][0] = 0;
        this.vectorsB[slot][1] = 0;
        this.vectorsB[slot][2] = 0;
        this.vectorsC[slot][0] = 0;
        this.vectorsC[slot][1] = 0;
        this.vectorsC[slot][2] = 0;
        // Marked dirty so that the first read evaluates the path at offset 0.
        this.dirtyFlags[slot] = 1;
        return slot;
    }

    /**
     * getValue, getVectorA and getVectorB recompute lazily; the arrays returned are the slot's
     * own, so their contents change on a later recompute.
     */
    public final int getValue(int slot) {
        this.recompute(slot);
        return this.values[slot];
    }

    public final void setOffset(int slot, int offset) {
        offset = this.wrapOffset(offset);
        // The dirty bit is set only when the wrapped offset differs, so setting the same offset
        // again keeps the cached results.
        if (this.offsets[slot] != offset) {
            this.offsets[slot] = offset;
            this.dirtyFlags[slot] |= 1;
        }
    }


    public final int wrapOffset(int offset) {
        // One correction is made each way: with totalLength 1000, 1200 becomes 200 and -300
        // becomes 700, but 2500 becomes 1500, and exactly 1000 is kept.
        if (offset > this.totalLength) {
            offset -= this.totalLength;
        }
        if (offset < 0) {
            offset += this.totalLength;
        }
        return offset;
    }


    public final int getOffset(int slot) {
        return this.offsets[slot];
    }


    public final int[] getVectorA(int slot) {
        this.recompute(slot);
        return this.vectorsA[slot];
    }


    public final int[] getVectorB(int slot) {
        this.recompute(slot);
        return this.vectorsB[slot];
    }

    public final int offsetDelta(int slot1, int slot2) {
        int delta = this.offsets[slot2] - this.offsets[slot1];
        // Picks the shorter way round a closed path: with totalLength 1000 and offsets 900 then
        // 100, the raw delta -800 becomes 200. The lower bound parses as (-totalLength) >> 1,
        // which rounds down for odd lengths.
        if (delta > this.totalLength >> 1) {
            delta -= this.totalLength;
        } else if (delta < -this.totalLength >> 1) {
            delta += this.totalLength;
        }
        return delta;
    }

    /**
     * Same folding as offsetDelta, applied to raw offsets instead of slot offsets.
     */
    public final int wrappedDelta(int offset1, int offset2) {
        int diff = offset2 - offset1;
        if (diff > this.totalLength >> 1) {
            diff -= this.totalLength;
        } else if (diff < -this.totalLength >> 1) {
            diff += this.totalLength;
        }
        return diff;
    }

    public final void shiftOffset(int slot, int delta) {
        this.setOffset(slot, this.offsets[slot] + delta);
    }

    private void recompute(int slot) {
        if ((this.dirtyFlags[slot] & 1) != 0) {
            // The tangent output is passed as null, and vectorsC is never written here.
            this.values[slot] = this.evaluate(this.offsets[slot], this.vectorsA[slot], this.vectorsB[slot], null);
            this.dirtyFlags[slot] &= ~1;
        }
    }

    public final void findSectionPoint(int[] result, int refX, int refZ, int section, boolean forward) {
        // The section count comes from the last node's flagC plus one, so the last node's tag is
        // treated as the highest section.
        int totalSegs = this.flagC[this.count - 1] + 1;
        int nextSection;
        if (forward) {
            // forward bounds the search by the previous section, wrapping from 0 to totalSegs-1;
            // otherwise it uses the next section, wrapping past the end back to 0.
            nextSection = section - 1;
            if (nextSection < 0) {
                nextSection = totalSegs - 1;
            }
        } else {
            nextSection = section + 1;
            if (nextSection >= totalSegs) {
                nextSection -= totalSegs;
            }
        }

        int searchStart = this.getDistanceByFlagC(section);
        int searchEnd = this.getDistanceByFlagC(nextSection);
        // A 0 from getDistanceByFlagC, whether from no match or a match at node 0, is taken as the
        // end of the path.
        if (searchEnd == 0) {
            searchEnd = this.totalLength;
        }

        int t;
        // tmpPosA and tmpPosB are separate from the scratch arrays evaluate uses internally, so
        // they can receive its output.
        int[] px0 = tmpPosA;
        int[] px1 = tmpPosB;
        // Each pass evaluates both ends and moves the end with the larger cross value to the
        // midpoint; the search stops once the ends are at most 65 apart.
        do {
            this.evaluate(searchStart, px0, null, null);
            this.evaluate(searchEnd, px1, null, null);
            int cross0 = FixedMath.cross(px0[0] - refX, px0[2] - refZ);
            int cross1 = FixedMath.cross(px1[0] - refX, px1[2] - refZ);
            // Addition binds tighter than >>, so this is the midpoint of the two distances.
            t = searchEnd + searchStart >> 1;
            if (cross0 < cross1) {
                searchEnd = t;
            } else {
                searchStart = t;
            }
        } while (Math.abs(searchStart - searchEnd) > 65);

        t = searchEnd + searchStart >> 1;
        result[1] = t;
        // px1 now receives the path derivative at t.
        this.evaluate(t, px0, px1, null);
        int dx = px0[0] - refX;
        int dz = px0[2] - refZ;
        int angle = FixedMath.atan2(dx, dz);
        // This is the XZ cross product of the offset from the reference and the path direction;
        // its sign shows which side of the path the reference lies on and sets the sign of the
        // angle.
        int cross = FixedMath.mul(dx, px1[2]) - FixedMath.mul(dz, px1[0]);
        if (cross < 0) {
            angle = -angle;
        }
        result[0] = angle;
    }


    public final int findSegment(int distance) {
        int accum = 0;
        int idx = 0;
        // Walks from segment 0 adding lengths: with lengths 100, 150, 200, a distance of 180 stops
        // at segment 1, while exactly 100 stays in segment 0. Past the last node the index wraps
        // to 0.
        while (accum + segLengths[idx] < distance) {
            accum += segLengths[idx];
            idx++;
            if (idx == count) {
                idx = 0;
            }
        }
        return idx;
    }


    public final void getPoint(int segIdx, int[] dest) {
        System.arraycopy(this.points, segIdx * 3, dest, 0, 3);
    }

    // Evaluates the spline at the given distance; outTang is not written.
    public final int evaluate(int distance, int[] outPos, int[] outVel, int[] outTang) {
        // The segment starts at node seg; its end node wraps to node 0 after the last node, which
        // gives the closing segment of a loop.
        int seg = this.findSegment(distance);
        int nextSeg = seg + 1;
        if (nextSeg >= this.count) {
            nextSeg = 0;
        }

        int segOff  = seg * 3;
        int nextOff = nextSeg * 3;

        int localDist = distance - this.distances[seg];
        // t is the fraction of the segment covered, in fixed point where 0x10000 is the segment
        // end.
        int t = FixedMath.mul(localDist, this.segInvLengths[seg]);

        // These scratch arrays are static and shared by all instances, as are those used by
        // addPoint and computeTangents, so each call overwrites them.
        int[] nextTan  = tmpNext;
        int[] startPos = tmpPrev;
        int[] endPos   = tmpTangent;
        int[] startTan = tmpCurve;

        int segLen = this.segLengths[seg];
        // The end tangent is the next node's unit tangent scaled by this segment's length,
        // matching how curvePoints scales the start tangent.
        nextTan[0] = FixedMath.mul(this.tangents[nextOff],     segLen);
        nextTan[1] = FixedMath.mul(this.tangents[nextOff + 1], segLen);
        nextTan[2] = FixedMath.mul(this.tangents[nextOff + 2], segLen);

        System.arraycopy(this.points, nextOff, endPos, 0, 3);
        System.arraycopy(this.points, segOff,  startPos, 0, 3);
        System.arraycopy(this.curvePoints, segOff, startTan, 0, 3);

        if (outPos != null) {
            int a, b, c, d;
            // The powers of t are fixed point and kept in long, so multiplying them by the
            // coefficients does not overflow int before the >> 16.
            long tSq = FixedMath.mul(t, t);
            long tCube = FixedMath.mul(t, (int) tSq);
            long tLin = t;
            int i = 0;
            do {
                // Cubic Hermite coefficients: at t = 0 the result is startPos, and at t = 0x10000
                // the terms sum to endPos - startPos, so the result is endPos.
                a = (startPos[i] << 1) + endPos[i] * -2 + startTan[i] + nextTan[i];
                b = startPos[i] * -3 + endPos[i] * 3 + startTan[i] * -2 - nextTan[i];
                c = startTan[i];
                d = startPos[i];

                outPos[i] = (int) (tCube * a + tSq * b + tLin * c >> 16) + d;
                i++;
            } while (i != 3);
        }

        if (outVel != null) {
            int a, b, c;
            long tSq = FixedMath.mul(t, t);
            long tLin = t;
            for (int i = 0; i < 3; i++) {
                // These are the coefficients of the derivative of the cubic above with respect to
                // t, so at t = 0 the result equals the start tangent.
                a = startPos[i] * 6 + endPos[i] * -6 + startTan[i] * 3 + nextTan[i] * 3;
                b = startPos[i] * -6 + endPos[i] * 6 + startTan[i] * -4 + nextTan[i] * -2;
                c = startTan[i];

                outVel[i] = (int) (tSq * a + tLin * b >> 16) + c;
            }
        }

        // Returns the segment index, which recompute stores as the slot's value.
        return seg;
    }

    private static int[] tmpNext = new int[3];
    private static int[] tmpPrev = new int[3];
    private static int[] tmpTangent = new int[3];
    private static int[] tmpCurve = new int[3];
    private static int[] tmpPosA = new int[3];
    private static int[] tmpPosB = new int[3];
}
