/*
 * Turns Android gesture callbacks into tap and four-way swipe events. The start and end points of
 * a fling become an angle, the angle becomes a Direction, and that goes to onSwipe, while a single
 * tap goes to onTap. Subclasses must override both, since the defaults throw an Error.
 */
package com.evnetor.memodict;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class SwipeListener extends GestureDetector.SimpleOnGestureListener {
	
	public boolean onTap() { throw new Error("abstract"); }
	public boolean onSwipe(Direction direction) { throw new Error("abstract"); }
	
	// Angle of the movement in degrees [0, 360), counterclockwise from the positive x axis.
	public double angleOf(float x0, float y0, float x1, float y1) {
		// y0-y1 is used because screen y grows downward. A straight upward move gives atan2 of
		// π/2, so (180+270)%360 = 90.
		return (180.0 + (180.0*(Math.atan2(y0-y1, x1-x0)+Math.PI)/Math.PI)) % 360.0;
	}
	
	public Direction directionOf(float x0, float y0, float x1, float y1) {
		return Direction.fromAngle(angleOf(x0, y0, x1, y1));
	}
	
	@Override
	public boolean onDown(MotionEvent ev) {
		return super.onDown(ev);
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2,
			float velocityX, float velocityY) {
		try {
			// Any exception, from reading the events or from onSwipe, reports the fling as not
			// handled.
			return onSwipe(directionOf(e1.getX(), e1.getY(), e2.getX(), e2.getY()));
		} catch (Exception ex) {
			return false;
		}
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}
	
	@Override
	public boolean onSingleTapUp(MotionEvent ev) {
		System.out.println("*** onSingleTapUp "+ev);
		return onTap();
	}

    public enum Direction {
        up, down, left, right;
        /**
         * Ranges are half-open: 45 is up, 135 falls to left, 225 is down and 315 is right.
         */
        public static Direction fromAngle(double angle) {
            if(inRange(angle, 45, 135)) {
                return up;
            }
            else if(inRange(angle, 0,45) || inRange(angle, 315, 360)) {
                return right;
            }
            else if(inRange(angle, 225, 315)) {
                return down;
            }
            else {
                return left;
            }
        }
        private static boolean inRange(double angle, float init, float end) {
            return (angle >= init) && (angle < end);
        }
    }

}
