/*
 * Tests for the flocking sketch, run against the one shared running sketch that each test resets
 * through Sketch.fresh(). Some tests read the state set up from the small data files or drive
 * frames and mouse events through Sketch. Others build hand-placed boids, load them into the
 * sketch's arrays and call measure_boids then move_boids, or bounce_boids, directly.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import processing.core.PConstants;
import processing.core.PVector;
import processing.event.MouseEvent;

public class FlockTest {
	particle_flow_3d app;

	@Before
	public void start() throws Exception {
		app = Sketch.fresh();
	}

	particle_flow_3d.particle boid(float x, float y, float z, float vx, float vy, float vz) {
		particle_flow_3d.particle b = app.new particle();
		b.p.set(x, y, z);
		b.v.set(vx, vy, vz);
		// Every hand-made boid gets persona 0, so each of them shares one persona.
		b.persona = 0;
		return b;
	}

	// One move_boids() step of the given boids; returns the first one's velocity.
	PVector move(particle_flow_3d.particle... boids) {
		app.boids = boids;
		app.nboids = boids.length;
		// A new square distance table sized to the boid count, so a smaller flock from an earlier
		// call leaves nothing stale.
		app.distance = new float[boids.length][boids.length];
		app.measure_boids();
		app.move_boids();
		return boids[0].v;
	}

	void assertVector(float x, float y, float z, PVector v) {
		assertEquals(x, v.x, 1e-5f);
		assertEquals(y, v.y, 1e-5f);
		assertEquals(z, v.z, 1e-5f);
	}

	@Test
	public void startsFromItsDataAndKeepsTheFlockInTheBox() throws Exception {
		assertEquals(40, app.nboids);
		assertEquals(3, app.maxpersona);
		assertArrayEquals(new float[] { 30, 50, 70 }, Arrays.copyOf(app.scopeangle, 3), 0);
		assertEquals(20, app.avoidscope, 0);
		assertEquals(2, app.nrocks);
		assertEquals(300, app.rocks[0].r, 0);
		assertEquals(1, app.rocks[1].r, 0);
		// Every boid starts at least the first rock's radius of 300 away from its centre.
		for (particle_flow_3d.particle b : app.boids)
			assertTrue(PVector.dist(b.p, app.rocks[0].p) >= 300);

		Sketch.step(10);
		for (particle_flow_3d.particle b : app.boids) {
			assertTrue(b.p.x >= 0 && b.p.x <= app.width && b.p.y >= 0 && b.p.y <= app.height);
			assertTrue(b.p.z >= 0 && b.p.z <= app.height);
			// Each velocity component stays within 5 after ten frames.
			assertTrue(Math.abs(b.v.x) <= 5 && Math.abs(b.v.y) <= 5 && Math.abs(b.v.z) <= 5);
		}
	}

	@Test
	public void rightClickTogglesCameraAndDragsTurnOrZoomTheManualOne() {
		app.cameraon = true;
		Sketch.mouse(MouseEvent.CLICK, 10, 10, PConstants.RIGHT);
		assertFalse(app.cameraon);
		// The expected turn and zoom scale by the larger window side, d. The move sets the drag's
		// start point, so the drag below is dx = 100 and dy = 200.
		float d = Math.max(app.width, app.height), head = app.head, pitch = app.pitch;
		Sketch.mouse(MouseEvent.MOVE, 100, 100, 0);
		Sketch.mouse(MouseEvent.DRAG, 200, 300, PConstants.LEFT);
		assertEquals(head + 90 * 100 / d, app.head, 1e-3f);
		assertEquals(pitch + 90 * 200 / d, app.pitch, 1e-3f);

		app.sight = 1000;
		Sketch.mouse(MouseEvent.DRAG, 200, 400, PConstants.RIGHT);
		// A right drag down by 100 scales sight by 1 + 100/d.
		assertEquals(1000 * (1 + 100 / d), app.sight, 1e-2f);
		app.sight = 120;
		Sketch.mouse(MouseEvent.DRAG, 200, 0, PConstants.RIGHT);
		// From 120, dragging up by 400 stops at 100 rather than going lower.
		assertEquals(100, app.sight, 0);
		app.sight = 9000;
		Sketch.mouse(MouseEvent.DRAG, 200, 900, PConstants.RIGHT);
		// From 9000, a long drag down stops at 10000.
		assertEquals(10000, app.sight, 0);

		Sketch.mouse(MouseEvent.CLICK, 10, 10, PConstants.RIGHT);
		assertTrue(app.cameraon);
		head = app.head;
		// With the camera back on, neither drag changes the heading or the sight.
		Sketch.mouse(MouseEvent.DRAG, 0, 0, PConstants.LEFT);
		Sketch.mouse(MouseEvent.DRAG, 500, 500, PConstants.RIGHT);
		assertEquals(head, app.head, 0);
		assertEquals(10000, app.sight, 0);
	}

	@Test
	public void neighboursInEachZoneSteer() {
		app.nrocks = 0;
		// Same start each time, neighbour at 10, 30, 60 and 120 ahead: the expected velocities are
		// (-5,0,0), zero, (1,1,0) and (2,0,0).
		assertVector(-5, 0, 0, move(boid(500, 500, 500, 1, 0, 0), boid(510, 500, 500, 0, 1, 0)));
		assertVector(0, 0, 0, move(boid(500, 500, 500, 1, 0, 0), boid(530, 500, 500, 0, 1, 0)));
		assertVector(1, 1, 0, move(boid(500, 500, 500, 1, 0, 0), boid(560, 500, 500, 0, 3, 0)));
		assertVector(2, 0, 0, move(boid(500, 500, 500, 1, 0, 0), boid(620, 500, 500, 0, 1, 0)));
	}

	@Test
	public void aNeighbourOutsideTheScopeIsIgnoredAndChaosStepsIn() {
		app.nrocks = 0;
		PVector v = move(boid(500, 500, 500, 1, 0, 0), boid(500, 510, 500, 0, 1, 0));
		// The neighbour sits straight to the side, so the expected velocity is (1,0,0) moved by
		// exactly effect.
		assertEquals(app.effect, PVector.dist(v, new PVector(1, 0, 0)), 1e-4f);
	}

	@Test
	public void boidsSteerAwayFromARockAheadOnly() {
		app.rocks[0] = app.new obstacle(new PVector(560, 500, 500), 20);
		app.nrocks = 1;
		PVector v = move(boid(500, 500, 500, 1, 0, 0));
		// The rock is 60 ahead with radius 20: the expected result is effect away from (1/3,0,0).
		// Heading away from it, the boid keeps (-1,0,0) up to effect.
		assertEquals(app.effect, PVector.dist(v, new PVector(1 / 3f, 0, 0)), 1e-4f);
		v = move(boid(500, 500, 500, -1, 0, 0));
		assertEquals(app.effect, PVector.dist(v, new PVector(-1, 0, 0)), 1e-4f);
	}

	@Test
	public void chaosMapRerollsAtItsFixedPoints() {
		particle_flow_3d.ichaos c = app.new ichaos();
		c.f = 0.25f;
		assertEquals(0.375f, c.get(), 1e-6f);
		c.f = 0.75f;
		assertEquals(0.625f, c.get(), 1e-6f);
		c.f = 0;
		// At 0 and 1 the value must leave the endpoint and land strictly inside.
		assertTrue(c.get() > 0);
		c.f = 1;
		assertTrue(c.get() < 1);
	}

	@Test
	public void wallsBounceBoidsBack() {
		particle_flow_3d.particle low = boid(2, 500, 500, -5, 0, 0), high = boid(500, 500, app.height - 1, 0, 0, 5);
		app.boids = new particle_flow_3d.particle[] { low, high };
		app.nboids = 2;
		app.bounce_boids();
		// The low boid is clamped to x = 0 and its x velocity flips to +5. The high one is held at
		// z = height and moves at -5.
		assertVector(0, 500, 500, low.p);
		assertVector(5, 0, 0, low.v);
		assertVector(500, 500, app.height, high.p);
		assertVector(0, 0, -5, high.v);
	}
}
