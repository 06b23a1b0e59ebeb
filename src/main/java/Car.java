/*
 * Simulates one car as a point on a plane with a heading, turning input flags into throttle,
 * brake, steering and gear changes, then into forces, yaw and motion. update() runs once per
 * frame: it bounds the time step, runs controls then physics, and copies posX/posZ into position
 * with z negated. It then projects the car onto the current cubic Bezier segment of the track
 * spline, pulls it back when too far off and settles its height on the path. updateVisuals and
 * updateCarTransform read that state afterwards to place the body, shadow and skid meshes.
 */
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;

public class Car {
	
	/**
	 * Squared XZ distance from the car to nearestPoint, set by update and used by the off-track
	 * pull and the AI steering.
	 */
	public float distanceSq = 0;
	// collision radius: under 2, so the cars placed 4 apart at the start don't touch
	public float bounding = 1.8f;
	private Group tether;

	private float verticalVelocity = 0;
	private boolean grounded = true;
	
	/**
	 * Flags read by updateControls: 0 throttle, 1 brake, 2 lowers and 3 raises steerAngle, 4 and 5
	 * ask for one gear up or down and are cleared when acted on.
	 */
	public boolean[] input = new boolean[6];
	public boolean skidding = false;
	
	public float maxSteer = 0.08f;
	public float stepScale = 0.15f;
	public float yawInertia = 3.5f;

	public float rollInertia = 5.0f;
	public float mass = 3.2f;
	public float throttleRate = 0.5f;
	public float steerRate = 0.1f;
	public int maxGear = 4;
	public float engineMax = 60;
	
	// grip
	public float slipStiffness = 0.06f;
	public float rollingResist = 0.5f;
	public float maxTractionForce = 4 * 5f;
	public float maxSideForce = 4 * 5f;
	public float maxYawAccel = 4 * 5f;
	
	public float wheelbase = 2.45f;
	public float momentArm = 4f;
	
	public float rpmGain = 8000;
	public float yawDamping = 3.5f;
	public float rollDamping = 2f;
	
	public float pitch = 0;
	public float roll = 0;
	public float throttle = 0;
	public float timeStep = 0;
	public float brake = 0;
	public float steerAngle = 0;
	public float speed = 0;
	public float rpm;
	public float posX = 0;
	public float posZ = 0;
	public float heading = 0;
	public float yawRate = 0;
	public float velX = 0;
	public float velZ = 0;
	public int gear = 0;
	/**
	 * Indexed by gear + 1: gear -1 is reverse at -0.3, gear 0 neutral at 0, and gear 4, the
	 * maxGear, uses 1.
	 */
	public float[] gearRatios = {-.3f, 0, .3f, .566f, .8f, 1f};
	
	// pos clamping
	public boolean clamped = false;
	public float[][] pathSegment =  new float[4][3]; // current segment
	public float[] nearestPoint = new float[3]; // nearest point on path
	public float pathT = 0; // param value of nearest point on path in segment
	public int segmentIndex = -1; // current segment index
	
	// orient 
	public float[] position = {0, 0, 0};
	public float sinHeading = 0;
	public float cosHeading = 0;
	public float[] lastPosition = {0, 0, 0};
	public float skidTimer = 0;
	
	// meshes
	public Mesh bodyMesh = null;
	public Mesh skidLeft = null;
	public Mesh skidRight = null;
	public Mesh shadowMesh = null;
	public Group carGroup = new Group();
	
	public TrackCanvas world;
	
	public Car(TrackCanvas canvas) {
		world = canvas;

		if (canvas.debuggingEnabled) {
			tether = GeometryMath.createMarkerGroup();
			canvas.world.addChild(tether);
		}

		bodyMesh = (Mesh)canvas.meshLoader.model.duplicate();
		carGroup.addChild(bodyMesh);
		
		shadowMesh = (Mesh)canvas.meshLoader.shadowQuad.duplicate();	
		Transform shadowTransform = new Transform();
		shadowTransform.postTranslate(0, 0, 0.3f);
		shadowMesh.setTransform(shadowTransform);
		carGroup.addChild(shadowMesh);
		
		skidLeft = (Mesh)canvas.meshLoader.tintQuad.duplicate();
		skidRight = (Mesh)skidLeft.duplicate();
		canvas.world.addChild(skidLeft);
		canvas.world.addChild(skidRight);
		canvas.world.addChild(carGroup);
	}
	
	public final void update() {
		
		// frameDelta is scaled and held in (0, 0.4]: a frameDelta of 2 gives 0.3, while 4 would
		// give 0.6 and is capped.
		timeStep = stepScale * world.frameDelta;
		
		// A zero or negative step becomes tiny instead of zero because updatePhysics divides brake
		// and latForce by timeStep.
		if (timeStep <= 0)
			timeStep = 0.000000001f;
		
		else if (timeStep > 0.4f)
			timeStep = 0.4f;
		
		updateControls();
		updatePhysics();
		
		position[0] = posX;
		position[2] = -posZ;
		
		pathT = projectOnSpline(pathT, position[0], position[2], pathSegment);
		nearestPoint = GeometryMath.bezierPoint(pathT, pathSegment);
		
		distanceSq = (nearestPoint[0]- position[0]) * (nearestPoint[0] - position[0]) +
			(nearestPoint[2] - position[2]) * (nearestPoint[2] - position[2]); 
		
		// Beyond 15.5 units the car moves inward by half the fraction of the offset that lies past
		// the limit: at 20 units off, (400 - 240.25) / 400 * 0.5 is about 0.2, so it moves about 4
		// units.
		if (distanceSq > 15.5f * 15.5f && grounded) {
			clamped = true;
			float cx = (nearestPoint[0] - position[0]) * ((distanceSq - 15.5f * 15.5f) / distanceSq ) * 0.5f;
			float cz = (nearestPoint[2] - position[2]) * ((distanceSq - 15.5f * 15.5f) / distanceSq) * 0.5f;
			position[0] += cx;
			position[2] += cz;
			velX += cx * 0.3f;
			velZ -= cz * 0.3f;
			posX = position[0];
			posZ = -position[2];
		}
		
		else
			clamped = false;
		
		if (grounded)
			settleOnGround(nearestPoint[1]);
		else
			position[1] = 0;
	}
	
	public final void settleOnGround(float height) {
		// Above the path the car falls, gaining 0.08 * frameDelta per call, but one step never
		// takes it below the path; at or below it, the velocity is set to land exactly on the
		// path.
		if (position[1] > height) {
			verticalVelocity -= 0.08f * world.frameDelta;
			if (position[1] + verticalVelocity < height)
				verticalVelocity = height - position[1];
		}
		else
			verticalVelocity = height - position[1];
			
	    position[1] += verticalVelocity;
	}
		
	public final void updateVisuals() {
		
		// While skidding, both quads stretch from last frame's position to the current one and are
		// shifted 1.2 to either side and 3 along the car. skidTimer grows 0.5 per frame and resets
		// when skidding stops.
		if (skidding) {
			
			float offL = -3f;
			float offR = -3f;
			float x0 = 1.2f * cosHeading - offL * -sinHeading;
			float z0 = offR * cosHeading + 1.2f * -sinHeading;
			float x1 = -1.2f * cosHeading - offL * -sinHeading;
			float z1 = offR * cosHeading + -1.2f * -sinHeading; 
			float[] matrix = GeometryMath.lookAtMatrix(
				position[0], position[1], position[2],
				lastPosition[0], lastPosition[1], lastPosition[2],
				0, 1, 0, 0.2f, 1.0f, -skidTimer);
			
			// Elements 3 and 11 of the row-major 4x4 matrix hold the x and z translation.
			matrix[3] += x0;
			matrix[11] -= z0;
			Transform transform = new Transform();
			transform.set(matrix);
			skidLeft.setTransform(transform);
			
			matrix[3] -= x0;
			matrix[11] += z0;
			
			matrix[3] += x1;
			matrix[11] -= z1;
			transform = new Transform();
			transform.set(matrix);
			skidRight.setTransform(transform);
			
			skidTimer += 0.5f;
		}
		
		else
			skidTimer = 0;
		
		// Saved only after the skid quads are placed, because they span from this position to the
		// next frame's.
		lastPosition[0] = position[0];
		lastPosition[1] = position[1];
		lastPosition[2] = position[2];	
		
		// The shadow shrinks 10% per unit of height above the path: 2 units up gives 0.8.
		float shadowScale = 1 - 0.1f * (position[1] - nearestPoint[1]);
		shadowMesh.setTranslation(0.35f * cosHeading, 0, -0.35f * sinHeading);
		shadowMesh.setScale(shadowScale * (2.2f + Math.abs(0.7f * cosHeading)),
			1, shadowScale * (4f + Math.abs(0.7f * -sinHeading)));
		
		if (world.debuggingEnabled) {
			float len = (float)Math.sqrt((position[0] - nearestPoint[0]) * (position[0] - nearestPoint[0]) +
					(position[1] - nearestPoint[1]) * (position[1] - nearestPoint[1]) +
					(position[2] - nearestPoint[2]) * (position[2] - nearestPoint[2]));
			float matrix[] = GeometryMath.orientedFrameMatrix(
					new float[] {nearestPoint[0], nearestPoint[1], nearestPoint[2]},
					new float[] {position[0], position[1], position[2]},
					new float[] {1,0,0},
					new float[] {1, 1, len});
			
			Transform transform = new Transform();
			transform.set(matrix);
			tether.setTransform(transform); 
		}
	}
	
	public final void updateCarTransform(float px, float py, float pz) {
		
		float[] mat = GeometryMath.lookAtMatrix(
				0, 0, 0,
				px, py, pz,
				0, 1, 0, 1, 1, 1);
		
		Transform transform = new Transform();
		transform.set(mat);
		carGroup.setTransform(transform);
		// The Y rotation takes the heading and subtracts the yaw of (px, py, pz), atan2(px, pz),
		// on top of the matrix built from that same direction.
		carGroup.setOrientation((float)Math.toDegrees(-heading - Math.PI - GeometryMath.atan2(px, pz)),
				0, 1, 0);

		carGroup.setTranslation(position[0], position[1], position[2]);
		bodyMesh.setOrientation((float)Math.toDegrees(pitch), 1, 0, 0);
		bodyMesh.postRotate(-(float)Math.toDegrees(roll), 0, 0, 1);
	}
	
	public final void setPosition(float x, float y, float z) {
		position[0] = x;
		position[1] = y;
		position[2] = z;
		posX = position[0];
		posZ = -position[2];
	}
		
	/**
	 * Refines t so the segment's XZ point is nearest to (x, z). It stops at t = 0 instead of going
	 * back a segment; past 1 it advances the segment and returns t - 1, so 1.05 becomes 0.05.
	 */
	public final float projectOnSpline(float t, float x, float z, float[][] pathSegment) {
		
		int iter = 0;
		// Power-basis coefficients of the cubic, B(t) = b4 t^3 + b3 t^2 + b2 t + b1, for x and z.
		float bx4 = -pathSegment[0][0] + 3 * pathSegment[1][0] - 3 * pathSegment[2][0] + pathSegment[3][0];
		float bx3 = 3 * pathSegment[0][0] - 6 * pathSegment[1][0] + 3 * pathSegment[2][0];
		float bx2 = -3 * pathSegment[0][0] + 3 * pathSegment[1][0];
		float bx1 = pathSegment[0][0];
		float bz4 = -pathSegment[0][2] + 3 * pathSegment[1][2] - 3 * pathSegment[2][2] + pathSegment[3][2];
		float bz3 = 3 * pathSegment[0][2] - 6 * pathSegment[1][2] + 3 * pathSegment[2][2];
		float bz2 = -3 * pathSegment[0][2] + 3 * pathSegment[1][2];
		float bz1 = pathSegment[0][2];
		
		float m, n, prev;
		
		// Newton steps toward the closest point of the cubic Bezier segment
		do {
			prev = t;
			// n is the derivative of the squared distance to (x, z) and m its second derivative,
			// so t -= n / m is a Newton step toward the minimum.
			m = 30 * t*t*t*t * (bx4*bx4 + bz4*bz4) + 40 * t*t*t * (bx4*bx3 + bz4*bz3) + 24 * t*t * (bx4*bx2 + bz4*bz2) + 12 * t* (bx4*bx1 + bz4*bz1) - 12*t * (bx4*x + bz4*z) +
					12 * t*t * (bx3*bx3 + bz3*bz3) + 12*t * (bx3*bx2 + bz3*bz2) + 4 * (bx3*bx1 + bz3*bz1) - 4 * (bx3*x + bz3*z) +
					2 * (bx2*bx2 + bz2*bz2);
			
			n = 6*t*t*t*t*t * (bx4*bx4 + bz4*bz4) + 10*t*t*t*t * (bx4*bx3 + bz4*bz3) + 8*t*t*t * (bx4*bx2 + bz4*bz2) + 6*t*t * (bx4*bx1 + bz4*bz1) - 6*t*t * (bx4*x + bz4*z) +
					4*t*t*t * (bx3*bx3 + bz3*bz3) + 6*t*t * (bx3*bx2 + bz3*bz2) + 4*t* (bx3*bx1 + bz3*bz1) - 4*t* (bx3*x + bz3*z) +
					2*t* (bx2*bx2 + bz2*bz2) + 2*(bx2*bx1 + bz2*bz1) - 2*(bx2*x + bz2*z);
			
			t -= n / m;
			
			if (t < 0) {
				t = 0; 
				break; 
			} // drift backwards segment
			else if (t >= 1) {
				advanceSegment();
				t -= 1;
				break;
			} // advance segments
			
			// check proximity and iterations
			if (Math.abs(t - prev) <= 0.001f)
				break;
		}
		while (++iter < 15);
		
		return t;
	}
	
	/**
	 * splinePoints holds x, y and z rows. Each segment owns three points (a start and two
	 * controls) and ends at the next segment's start: with 12 points there are 4 segments, and
	 * segment 3 uses points 9, 10, 11 and 0.
	 */
	public final void advanceSegment() {
		segmentIndex++;
		if (segmentIndex >= world.splinePoints[0].length / 3)
			segmentIndex = 0;
		
		pathSegment[0] = new float[] {world.splinePoints[0][segmentIndex * 3],
				world.splinePoints[1][segmentIndex * 3],
				world.splinePoints[2][segmentIndex * 3]};
		
		pathSegment[1] = new float[] {world.splinePoints[0][segmentIndex * 3 + 1],
				world.splinePoints[1][segmentIndex * 3 + 1],
				world.splinePoints[2][segmentIndex * 3 + 1]};
		pathSegment[2] = new float[] {world.splinePoints[0][segmentIndex * 3 + 2],
				world.splinePoints[1][segmentIndex * 3 + 2],
				world.splinePoints[2][segmentIndex * 3 + 2]};
	
		int index = segmentIndex * 3 + 3;
		if (index >= world.splinePoints[0].length)
			index = 0;
		
		pathSegment[3] = new float[] {world.splinePoints[0][index],
				world.splinePoints[1][index],
				world.splinePoints[2][index]};
	}
	
	private void updatePhysics() {
		
		float wNetForceX = 0;
		float wNetForceZ = 0;
		float wEngineForce = 0;
		float latForce = 0;
		float yawAccel = 0;
		
		// pre calculate
		sinHeading = (float)Math.sin(heading);
		cosHeading = (float)Math.cos(heading);
		
		// calculate slip
		float slipAngle = (float)(velZ > 0.0000001f ? 
				GeometryMath.atanApprox(velX / GeometryMath.nonZero(velZ))
				       : velZ < -0.0000001f ? Math.PI + GeometryMath.atanApprox(velX / GeometryMath.nonZero(velZ))
				    		   : 1.57079633f * sign(velX)) - heading;
		
		// calculate speed and velocity angle
		speed = (float)Math.sqrt(velX * velX + velZ * velZ);
		// the lateral and longitudinal speeds in the car's frame
		float latSpeed = -speed * (float)Math.sin(slipAngle);
		// Speed is split along and across the car by slipAngle, the velocity direction minus
		// heading, which is taken as ±π/2 when velZ is near zero.
		float lonSpeed = speed *(float)Math.cos(slipAngle);		
		
		// get target torque force from rpm
		float throttleForce = 0;
		if (gear == 0)
			throttleForce = throttle;
		else {
			float targetRpm = gearRatios[gear + 1] * engineMax * throttle;
			
			// targetRpm acts as a target forward speed: in gear 1 with throttle 1 it is 0.3 * 60 =
			// 18, so at lonSpeed 8 the force is 10 * 0.06 / 0.09 ≈ 6.7 and throttleForce is 8 / 18
			// ≈ 0.44.
			wEngineForce = (targetRpm - lonSpeed) * slipStiffness;
			wEngineForce /= GeometryMath.nonZero(gearRatios[gear + 1] * gearRatios[gear + 1]);
			throttleForce = throttle * Math.abs(lonSpeed/(gearRatios[gear + 1] * engineMax * throttle));
		}
		
		// Brake and rolling resistance oppose the sign of lonSpeed; sign gives 0 at exactly zero,
		// so a stopped car feels neither.
		float wRollingForce = wEngineForce - (brake / timeStep + rollingResist) * sign(lonSpeed);
		latForce = (-lonSpeed * steerAngle * wheelbase / momentArm - latSpeed);
		latForce /= timeStep; 
		
		// check skid
		skidding = false;
		// Past maxSideForce the car skids: the force is capped and throttleForce moves halfway
		// toward throttle.
		if (Math.abs(latForce) > maxSideForce) {
			latForce = maxSideForce * sign(latForce);
			throttleForce = (throttle + throttleForce) * 0.5f;
			skidding = true;
		}	
		
		// check spin
		if (Math.abs(wRollingForce) > maxTractionForce) {
			wRollingForce = maxTractionForce * sign(wRollingForce);
			throttleForce = (throttle + throttleForce) * 0.5f;
		}
		
		// Bounding throttleForce to [0.07, 1.2] keeps the rpm target between 560 and 9600.
		if (throttleForce < 0.07f)
			throttleForce = 0.07f;
		else if (throttleForce > 1.2f)
			throttleForce = 1.2f;
		
		// A first-order blend toward throttleForce * 8000. With timeStep 0.05, rpm moves 40% of
		// the way each step, and from 0.125 up it lands there.
		float blend = Math.min(timeStep * 8f, 1);
		rpm = throttleForce * rpmGain * blend + rpm * (1 - blend);
			
		// get yaw from wheel
		wEngineForce = gear == 0 ? 0 : 2 / GeometryMath.nonZero(Math.abs(gearRatios[gear + 1]) * engineMax);
		
		// wEngineForce now holds 2 / (|ratio| * engineMax), which scales how much lateral speed
		// under throttle adds yaw; yawAccel pulls yawRate toward steerAngle * lonSpeed / momentArm
		// within one step.
		yawAccel = (((steerAngle * lonSpeed) / GeometryMath.nonZero(momentArm)) 
				- yawRate + latSpeed * throttle * wEngineForce) / timeStep;
		
		// The yaw limit shrinks as longitudinal speed nears engineMax. With engineMax 60,
		// maxYawAccel 20 and a speed of 30, the limit is 10.
		float yawLimit = maxYawAccel * (engineMax - lonSpeed) / GeometryMath.nonZero(engineMax);
		
		if (Math.abs(yawAccel) > yawLimit)
			yawAccel = yawLimit * sign(yawAccel);
		
		// Pitch and roll lag toward their inputs; at full traction force the pitch settles at 1 /
		// (3.2 * 5) = 0.0625 rad.
		float pitchWeight = timeStep * rollDamping;
		float pitchInput = wRollingForce / (GeometryMath.nonZero(maxTractionForce * mass * rollInertia)) * pitchWeight; 
		pitch = pitch * (1 - pitchWeight) + pitchInput;
		
		float rollWeight = timeStep * yawDamping;
		float rollInput = latForce / (GeometryMath.nonZero(maxSideForce * mass * yawInertia)) * rollWeight;
		roll = roll * (1 - rollWeight) + rollInput;
		
		// transform to world coordinates
		wNetForceZ = wRollingForce * cosHeading + latForce * sinHeading;
		wNetForceX = wRollingForce * sinHeading - latForce * cosHeading;
		
		yawRate += yawAccel * timeStep;
		velX += wNetForceX * timeStep; 
		velZ += wNetForceZ * timeStep;
		
		heading += yawRate * timeStep;
		posX += velX * timeStep;
		posZ += velZ * timeStep;
	}
	
	private void updateControls() {
		
		// Throttle rises at 0.5 per unit of timeStep while only throttle is held; otherwise it
		// falls but never below 0.10, so it is not zero where updatePhysics divides by it.
		if (this.input[0] && !this.input[1]) {

			throttle += timeStep * throttleRate;
			if (throttle > 1)
				throttle = 1;
			
		} else {
			throttle -= timeStep * throttleRate;
			if (throttle < 0.10f)
				throttle = 0.10f;
		}
		
		// brake
		if (this.input[1]) {
			brake += timeStep * throttleRate;
			if (brake > 1)
				brake = 1;
		} else {
			brake -= timeStep * throttleRate;
			if (brake < 0)
				brake = 0;
		}
		
		// When steering against the current angle, the wheel turns at double rate. With no input
		// it eases back and snaps to 0 near center, or where one more step would pass it.
		if (this.input[2])
			steerAngle -= (steerAngle > 0 ? timeStep * steerRate * 2 : timeStep * steerRate);
		else if (this.input[3])
			steerAngle += (steerAngle < 0 ? timeStep * steerRate * 2 : timeStep * steerRate);
		else if (Math.abs(steerAngle) < Math.max(steerRate / 20, timeStep * steerRate))
			steerAngle = 0;
		else {
			steerAngle -= timeStep * steerRate * 1 * sign(this.steerAngle);
		}
		
		if (steerAngle < -maxSteer) 
			steerAngle = -maxSteer;
		else if (steerAngle > maxSteer) 
			steerAngle = maxSteer;

		// Above 6000 rpm it shifts up one gear per call, up to maxGear; below 2000 rpm it shifts
		// down only to gear 1, so only input 5 reaches neutral or reverse. While rpm is over 6000,
		// a pending input 5 stays set.
		if (this.input[4] || rpm > 6000) {
			if (gear < maxGear)
				gear++;
			
			this.input[4] = false;
		} else if (this.input[5] || (rpm < 2000 && gear > 1)) {
			if (gear > -1)
				gear--;
			
			this.input[5] = false;
		}
	}
		
	private static int sign(float x) {
		return x > 0 ? 1 : x < 0 ? -1 : 0;
	}
}
