/*
 * Drives a computer-controlled car by setting its input flags instead of reading keys. Each frame
 * updatePhysics holds the throttle and runs the shared simulation. updateSteering then places the
 * meshes and steers left or right by comparing the heading with the direction to a point further
 * along the track spline.
 */
import javax.microedition.m3g.Group;

public final class AiCar extends Car {

	// debugging
	private boolean showDebug = false;
	/**
	 * Marker scaled 30 along z that shows the chosen direction; it is created and moved only when
	 * showDebug is true, and stays null otherwise.
	 */
	private Group debugGroup;
	
	public AiCar(TrackCanvas canvas, int textureId) {
		super(canvas);
		// Moves segmentIndex from -1 to 0 and loads the first Bezier segment, so the first
		// projection has a segment to work on.
		advanceSegment();
		
		if (showDebug) {
			debugGroup = GeometryMath.createMarkerGroup();
			debugGroup.setScale(1, 1, 30);
			canvas.world.addChild(debugGroup);
		}
	}
	
	public final void updatePhysics() {
		
		// Input 0 is the throttle; the AI holds it every frame, so it controls the car only
		// through steering and the automatic gearbox.
		input[0] = true;
		update();
	}
	
	public final void updateSteering() {
		
		updateVisuals();
		
		// The step from a point just behind on the path to the nearest point gives the local track
		// direction, which updateCarTransform uses to orient the car group.
		float[] p0 = GeometryMath.bezierPoint(pathT - 0.001f, pathSegment);
		float distX = (this.nearestPoint[0] - p0[0]);
		float distY = (this.nearestPoint[1] - p0[1]);
		float distZ = (this.nearestPoint[2] - p0[2]);
		
		updateCarTransform(distX, distY, distZ);
		
		// Lookahead in curve-parameter units grows with speed: at speed 25 it is 0.15 * 2 = 0.3.
		float distRef = 0.15f * (1 + this.speed * 0.04f);
		float angle = 0;
		float t = pathT + distRef;
		float[][] segment;

		// lookahead segment
		if (pathT + distRef > 1) {
			
			// Builds the next segment the same way advanceSegment does, but leaves the car's own
			// segment unchanged, wrapping to segment 0 after the last.
			int nextSegmentIndex = segmentIndex + 1;
		
			if (nextSegmentIndex >= world.splinePoints[0].length / 3)
				nextSegmentIndex = 0;
			
			segment = new float[4][3];
			segment[0] = new float[] {world.splinePoints[0][nextSegmentIndex * 3],
					world.splinePoints[1][nextSegmentIndex * 3],
					world.splinePoints[2][nextSegmentIndex * 3]};
			
			segment[1] = new float[] {world.splinePoints[0][nextSegmentIndex * 3 + 1],
					world.splinePoints[1][nextSegmentIndex * 3 + 1],
					world.splinePoints[2][nextSegmentIndex * 3 + 1]};
			segment[2] = new float[] {world.splinePoints[0][nextSegmentIndex * 3 + 2],
					world.splinePoints[1][nextSegmentIndex * 3 + 2],
					world.splinePoints[2][nextSegmentIndex * 3 + 2]};
		
			int index = nextSegmentIndex * 3 + 3;
			if (index >= world.splinePoints[0].length)
			index = 0;
			
			segment[3] = new float[] {world.splinePoints[0][index],
					world.splinePoints[1][index],
					world.splinePoints[2][index]};
			t--;
		}
		else
			segment = pathSegment;
		
		float[] p;

		p = GeometryMath.bezierPoint(t, segment); 
		angle = (float) Math.toDegrees(GeometryMath.atan2(
				-(p[0] - this.nearestPoint[0]),
				-(p[2] - this.nearestPoint[2])));
		
		if (showDebug) {
			debugGroup.setTranslation(position[0], position[1], position[2]);
			debugGroup.setOrientation(angle, 0, 1, 0);
		}
		
		float carAngle = (float)Math.toDegrees(-this.heading);

		// Shifts one angle by whole turns so the two are compared within 180 degrees, however
		// many laps the heading has turned.
		while (Math.abs(angle - carAngle) > 180)
			if (angle > carAngle)
				carAngle += 360;
			else
				angle += 360;
		
		this.input[2] = false;
		this.input[3] = false;
		
		// Input 3 raises steerAngle and input 2 lowers it. A gap over 4 degrees steers toward the
		// lookahead. Otherwise it steers only when clamped or more than about 1.87 units off the
		// path (distanceSq 3.5), aiming from its own position.
		if (Math.abs(angle - carAngle) > 4 && !clamped) {
				if (carAngle > angle)
					input[3] = true;
				else
					input[2] = true;
		} else if (clamped || this.distanceSq > 3.5f) {
			p = GeometryMath.bezierPoint(pathT + 0.1f, pathSegment);
			angle = (float) Math.toDegrees(GeometryMath.atan2(
				-(p[0] - this.position[0]),
				-(p[2] - this.position[2])));
			
			if (showDebug) {
				debugGroup.setTranslation(position[0], position[1], position[2]);
				debugGroup.setOrientation(angle, 0, 1, 0);
			}
				
			carAngle = (float)Math.toDegrees(-this.heading);
			while (Math.abs(angle - carAngle) > 180)
				if(angle > carAngle)
					carAngle += 360;
				else
					angle += 360;
			
			if (carAngle > angle)
				input[3] = true;
			else
				input[2] = true;
		}
	}
}
