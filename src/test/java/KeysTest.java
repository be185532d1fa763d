/*
 * Tests the key commands, each starting from a fresh paused sketch. Each test checks the files the
 * key leaves in the sketch folder: a text file of positions, JPEG images in capture, and a DXF
 * file in data.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;

public class KeysTest {
	particle_flow_3d app;

	@Before
	public void start() throws Exception {
		app = Sketch.fresh();
	}

	File[] images() {
		File[] files = new File(Sketch.dir, "capture").listFiles((d, name) -> name.endsWith(".jpg"));
		// listFiles gives null when the capture folder does not exist yet, which counts as no
		// images.
		return files == null ? new File[0] : files;
	}

	@Test
	public void keySSavesTheBoidsPositions() throws Exception {
		Sketch.key('s');
		List<String> lines = Files.readAllLines(new File(Sketch.dir, "capture/particle_flow_3d" + app.frameCount + ".txt").toPath());
		assertEquals(app.nboids, lines.size());
		for (int i = 0; i < app.nboids; i++) {
			// Each line holds one boid as "x, y, z", in boid order.
			String[] xyz = lines.get(i).split(", ");
			assertEquals(app.boids[i].p.x, Float.parseFloat(xyz[0]), 0);
			assertEquals(app.boids[i].p.y, Float.parseFloat(xyz[1]), 0);
			assertEquals(app.boids[i].p.z, Float.parseFloat(xyz[2]), 0);
		}
	}

	@Test
	public void keyGSavesTheWindow() throws Exception {
		List<File> before = Arrays.asList(images());
		// The loop runs so the sketch keeps drawing until a new image appears. It is paused again
		// before the sizes are checked.
		app.loop();
		Sketch.key('g');
		while (images().length == before.size()) Thread.sleep(50);
		Sketch.pause();
		for (File jpg : images()) {
			if (before.contains(jpg)) continue;
			BufferedImage image = ImageIO.read(jpg);
			assertEquals(app.width, image.getWidth());
			assertEquals(app.height, image.getHeight());
		}
	}

	@Test
	public void keyATurnsSavingEveryFrameOnAndOff() throws Exception {
		int before = images().length;
		Sketch.key('a');
		Sketch.step(2);
		assertEquals(before + 2, images().length);
		Sketch.key('a');
		Sketch.step(2);
		// After the second press, two more frames add no images.
		assertEquals(before + 2, images().length);
	}

	@Test
	public void keyTRecordsOneFrameToADxfFileWithALayerEachPersona() throws Exception {
		int frame = app.frameCount;
		Sketch.key('t');
		Sketch.step(1);
		assertFalse(app.record);
		List<String> dxf = Files.readAllLines(new File(Sketch.dir, "data/boids" + frame + ".dxf").toPath());
		Set<String> faceLayers = new HashSet<>(), expected = new HashSet<>();
		int lines = 0;
		// DXF is code/value line pairs, so the scan steps by two. An entity's layer value sits at
		// i + 3, after the "8" code.
		for (int i = 0; i + 3 < dxf.size(); i += 2) {
			if (dxf.get(i).equals("0") && dxf.get(i + 1).equals("3DFACE")) faceLayers.add(dxf.get(i + 3));
			if (dxf.get(i).equals("0") && dxf.get(i + 1).equals("LINE")) lines++;
		}
		expected.add("0");
		// The expected layers are 0 plus persona + 1 for each boid.
		for (particle_flow_3d.particle b : app.boids) expected.add("" + (b.persona + 1));
		assertEquals(expected, faceLayers);
		assertTrue(lines > 0);
		assertEquals("EOF", dxf.get(dxf.size() - 1));
		Sketch.step(1);
		// The frame after recording still draws, so the count advances by two.
		assertEquals(frame + 2, app.frameCount);
	}
}
