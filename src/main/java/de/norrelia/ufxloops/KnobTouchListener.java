/*
 * Turns touch drags on a SimpleKnobView into a knob angle clamped to -140..140 and a value from 0
 * to 1, then notifies the knob's listener. On press it stores the start X and Y in dragStartAngle
 * and dragStartValue. Each move adds only the change in total drag since the previous move.
 */
package de.norrelia.ufxloops;

import android.view.MotionEvent;
import android.view.View;

final class KnobTouchListener implements View.OnTouchListener
{
	final SimpleKnobView view;

	KnobTouchListener( final SimpleKnobView view )
	{
		this.view = view;
	}

	public final boolean onTouch( final View v, final MotionEvent event )
	{
		final float currentXPosition = event.getX(0);
		final float currentYPosition = event.getY(0);

		switch ( event.getAction() & MotionEvent.ACTION_MASK )
		{
			case MotionEvent.ACTION_DOWN:
			{
                this.view.setSelected(true);
				this.view.dragStartAngle = currentXPosition;
				this.view.dragStartValue = currentYPosition;
				this.view.lastAngle = 0f;
				break;
			}
	        case MotionEvent.ACTION_UP:
	        {
                this.view.setSelected(false);
	             break;
	        }
	        case MotionEvent.ACTION_MOVE:
	        {
	          // rotatePosition
	          this.view.invalidate();

	          // Moving right or up both raise the angle, and subtracting lastAngle leaves only the
	          // new part of the drag; a total drag of 30 then 45 gives steps of 20 and 10.
	          final float angle = ( currentXPosition - this.view.dragStartAngle + ( this.view.dragStartValue - currentYPosition ) - this.view.lastAngle ) / 1.5f;

	          this.view.knobAngle += angle;

	          if ( this.view.knobAngle < -140f )
	          {
	               this.view.knobAngle = -140f;
	          }

	          if ( this.view.knobAngle > 140f )
	          {
	               this.view.knobAngle = 140f;
	          }

	          this.view.lastAngle = currentXPosition - this.view.dragStartAngle + ( this.view.dragStartValue - currentYPosition );
	          // The angle maps linearly to the value: -140 gives 0, 0 gives 0.5 and 140 gives 1.
	          this.view.currentValue = ( this.view.knobAngle + 140f ) / 280f;
	          SimpleKnobView.notifyKnobListener(this.view);
	        }
	        default:
	        {
	          break;
	        }
	    }
	    return true;
	}
}
