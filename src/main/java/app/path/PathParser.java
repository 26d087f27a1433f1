/*
 * Turns vector path data text into command nodes, and draws elliptical arcs onto an android Path
 * as cubic Bezier segments. parsePathData splits the text at every letter other than e or E, trims
 * each piece and parses the numbers after its letter into a float array. PathDataNode holds one
 * letter with its numbers. drawArc is a separate helper: it converts an endpoint arc into center
 * form and then appends curve segments.
 */
package app.path;

import android.graphics.Path;
import android.util.Log;

import java.util.ArrayList;

public final class PathParser {
    public static PathDataNode[] parsePathData(String pathData) {
        int start = 0;
        // end starts at 1 so the letter at index 0 stays with the first piece.
        int end = 1;
        ArrayList<PathDataNode> list = new ArrayList<>();
        while (end < pathData.length()) {
            while (end < pathData.length()) {
                char c = pathData.charAt(end);
                // Letters end a piece, except e and E, which belong to exponents such as 1e-3.
                if ((((c - 'A') * (c - 'Z') <= 0) || ((c - 'a') * (c - 'z') <= 0)) && c != 'e' && c != 'E') {
                    break;
                } else {
                    end++;
                }
            }
            String cmd = pathData.substring(start, end).trim();
            if (cmd.length() > 0) {
                float[] vals;
                // z and Z take no numbers.
                if (cmd.charAt(0) == 'z' || cmd.charAt(0) == 'Z') {
                    vals = new float[0];
                } else {
                    try {
                        int count = 0;
                        // A piece cannot hold more numbers than it has characters, so this array
                        // is always large enough.
                        float[] tempVals = new float[cmd.length()];
                        int len = cmd.length();
                        // Index 0 is the command letter, so numbers start at 1.
                        int i = 1;
                        while (i < len) {
                            int pos = i;
                            boolean endWithNegOrDot = false;
                            boolean foundDot = false;
                            boolean isExponent = false;
                            boolean seperatorSupplied = false;
                            // Scans one number. A space or comma ends it. A minus that is not
                            // first and does not follow an exponent, or a second dot, also ends it
                            // but is kept for the next number. "l-1-2" yields -1 and -2, and
                            // "M1.5.5" yields 1.5 and .5.
                            while (pos < cmd.length()) {
                                char currentChar = cmd.charAt(pos);
                                if (currentChar == ' ') {
                                    seperatorSupplied = true;
                                    isExponent = false;
                                } else if (currentChar == 'E' || currentChar == 'e') {
                                    isExponent = true;
                                } else {
                                    switch (currentChar) {
                                        case ',':
                                            seperatorSupplied = true;
                                            break;
                                        case '-':
                                            // a minus sign not at the start and not after an exponent starts a new number
                                            if (pos != i && !isExponent) {
                                                endWithNegOrDot = true;
                                                seperatorSupplied = true;
                                            }
                                            break;
                                        case '.':
                                            // a second dot starts a new number
                                            if (!foundDot) {
                                                foundDot = true;
                                            } else {
                                                endWithNegOrDot = true;
                                                seperatorSupplied = true;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    isExponent = false;
                                }
                                if (seperatorSupplied) {
                                    break;
                                }
                                pos++;
                            }
                            // An empty run between two separators adds nothing.
                            if (i < pos) {
                                tempVals[count] = Float.parseFloat(cmd.substring(i, pos));
                                count++;
                            }
                            // Step past a space or comma, but not past a minus or dot that starts
                            // the next number.
                            i = endWithNegOrDot ? pos : pos + 1;
                        }
                        if (count < 0) {
                            throw new IllegalArgumentException();
                        }
                        vals = new float[count];
                        System.arraycopy(tempVals, 0, vals, 0, Math.min(count, tempVals.length));
                    } catch (NumberFormatException e) {
                        // One malformed number fails the whole parse, and the message names the
                        // piece.
                        throw new RuntimeException("error in parsing \"" + cmd + "\"", e);
                    }
                }
                list.add(new PathDataNode(cmd.charAt(0), vals));
            }
            start = end;
            end++;
        }
        // A single letter at the very end, such as the z in "M0 0z", is left when the loop exits
        // with start on it and end one past it, so it is added here with no numbers.
        if (end - start == 1 && start < pathData.length()) {
            list.add(new PathDataNode(pathData.charAt(start), new float[0]));
        }
        return list.toArray(new PathDataNode[list.size()]);
    }

    public static final class PathDataNode {
        public final char type;
        public final float[] params;

        public PathDataNode(char type, float[] params) {
            this.type = type;
            this.params = params;
        }

        /**
         * Deep copy, so the new node has its own params array.
         */
        public PathDataNode(PathDataNode n) {
            this.type = n.type;
            this.params = new float[n.params.length];
            System.arraycopy(n.params, 0, this.params, 0, n.params.length);
        }

        /**
         * Draws from (x0, y0), which should be the path's current point because cubicTo continues
         * from there, to (x1, y1) on an ellipse with radii a and b rotated theta degrees. The two
         * flags choose one of the four arcs that join the points.
         */
        public static void drawArc(Path path, float x0, float y0, float x1, float y1, float a, float b, float theta, boolean isMoreThanHalf, boolean isPositiveArc) {
            double thetaD = Math.toRadians(theta);
            double cosTheta = Math.cos(thetaD);
            double sinTheta = Math.sin(thetaD);
            // Rotates both endpoints by -theta and divides by the radii, so the ellipse becomes a
            // unit circle.
            double x0p = (x0 * cosTheta + y0 * sinTheta) / a;
            double y0p = (((-x0) * sinTheta) + (y0 * cosTheta)) / b;
            double x1p = (x1 * cosTheta + y1 * sinTheta) / a;
            double y1p = (((-x1) * sinTheta) + (y1 * cosTheta)) / b;
            double dx = x0p - x1p;
            double dy = y0p - y1p;
            double xm = (x0p + x1p) / 2.0d;
            double ym = (y0p + y1p) / 2.0d;
            double dsq = (dx * dx) + (dy * dy);
            // Coincident endpoints define no arc, so nothing is drawn.
            if (dsq == 0.0d) {
                Log.w("PathParser", " Points are coincident");
                return;
            }
            // disc is the squared distance from the chord midpoint to the center, divided by dsq.
            // It goes negative once the chord is longer than the unit diameter 2.
            double disc = (1.0d / dsq) - 0.25d;
            if (disc < 0.0d) {
                Log.w("PathParser", "Points are too far apart " + dsq);
                // Scales both radii by just over half the unit-space chord; dsq 16 (chord 4)
                // scales by about 2.00001. That makes the chord slightly shorter than the new
                // diameter, so the retry succeeds.
                float adjust = (float) (Math.sqrt(dsq) / 1.99999d);
                drawArc(path, x0, y0, x1, y1, a * adjust, b * adjust, theta, isMoreThanHalf, isPositiveArc);
                return;
            }
            double s = Math.sqrt(disc);
            double sdx = dx * s;
            double sdy = dy * s;
            double cx;
            double cy;
            // The center lies on the chord's perpendicular bisector at distance s times the chord
            // length. Equal flags take one side and differing flags the other.
            if (isMoreThanHalf == isPositiveArc) {
                cx = xm - sdy;
                cy = ym + sdx;
            } else {
                cx = xm + sdy;
                cy = ym - sdx;
            }
            double eta0 = Math.atan2(y0p - cy, x0p - cx);
            double eta1 = Math.atan2(y1p - cy, x1p - cx) - eta0;
            int sign = isPositiveArc ? 1 : -1;
            // Shifts the sweep by a full turn so its sign matches the requested direction.
            if ((sign > 0) != (eta1 >= 0.0d)) {
                if (eta1 > 0.0d) {
                    eta1 -= 6.283185307179586d;
                } else {
                    eta1 += 6.283185307179586d;
                }
            }
            // Scales and rotates the center back to path coordinates.
            cx *= a;
            cy *= b;
            double tcx = cx;
            cx = (cx * cosTheta) - (cy * sinTheta);
            cy = (cy * cosTheta) + (tcx * sinTheta);
            // approximate the arc with cubic Bezier segments
            int segments = (int) Math.ceil(Math.abs((eta1 * 4.0d) / 3.141592653589793d));
            double pp1x = x0;
            double pp1y = y0;
            double cosT = Math.cos(thetaD);
            double sinT = Math.sin(thetaD);
            double cosEta0 = Math.cos(eta0);
            double sinEta0 = Math.sin(eta0);
            // Derivative of the ellipse at the start angle, used to place the first control point.
            double ap1x = (((-a) * cosT) * sinEta0) - ((b * sinT) * cosEta0);
            double ap1y = (((-a) * sinT) * sinEta0) + ((b * cosT) * cosEta0);
            double anglePerSegment = eta1 / segments;
            for (int i = 0; i < segments; i++) {
                double eta = eta0 + anglePerSegment;
                double sinEta = Math.sin(eta);
                double cosEta = Math.cos(eta);
                double epx = (((a * cosT) * cosEta) + cx) - (b * sinT * sinEta);
                double epy = (((a * sinT) * cosEta) + cy) + (b * cosT * sinEta);
                double ep1xp = (((-a) * cosT) * sinEta) - ((b * sinT) * cosEta);
                double ep1yp = (((-a) * sinT) * sinEta) + ((b * cosT) * cosEta);
                double tanDiff2 = Math.tan((eta - eta0) / 2.0d);
                // alpha turns each end's derivative into a control-point offset suited to the
                // segment's angle span.
                double alpha = (Math.sqrt(4.0d + (3.0d * tanDiff2 * tanDiff2)) - 1.0d) * Math.sin(eta - eta0) / 3.0d;
                double cp1x = pp1x + (ap1x * alpha);
                double cp1y = pp1y + (ap1y * alpha);
                double cp2x = epx - (ep1xp * alpha);
                double cp2y = epy - (ep1yp * alpha);
                path.rLineTo(0.0f, 0.0f);
                path.cubicTo((float) cp1x, (float) cp1y, (float) cp2x, (float) cp2y, (float) epx, (float) epy);
                // Each segment's end point and derivative become the start of the next one.
                pp1x = epx;
                eta0 = eta;
                ap1x = ep1xp;
                ap1y = ep1yp;
                pp1y = epy;
            }
        }
    }
}
