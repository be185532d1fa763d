import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

public class KeysTest {
	particle_flow_3d app;

	@Before
	public void start() throws Exception {
		app = Sketch.fresh();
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
		for (int i = 0; i + 3 < dxf.size(); i += 2) {
			if (dxf.get(i).equals("0") && dxf.get(i + 1).equals("3DFACE")) faceLayers.add(dxf.get(i + 3));
			if (dxf.get(i).equals("0") && dxf.get(i + 1).equals("LINE")) lines++;
		}
		expected.add("0");
		for (particle_flow_3d.particle b : app.boids) expected.add("" + (b.persona + 1));
		assertEquals(expected, faceLayers);
		assertTrue(lines > 0);
		assertEquals("EOF", dxf.get(dxf.size() - 1));
		Sketch.step(1);
		assertEquals(frame + 2, app.frameCount);
	}
}
