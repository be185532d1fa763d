import java.io.File;
import java.nio.file.Files;

import processing.core.PApplet;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

// Runs the real sketch once per test JVM, in a temporary sketch folder with small data, and
// steps its draw loop. While the loop is paused, Processing hands posted events to the handlers
// on the posting thread at once.
class Sketch {
	static particle_flow_3d app;
	static File dir;

	// The running sketch, paused and set up afresh from the test's data.
	static synchronized particle_flow_3d fresh() throws Exception {
		if (app == null) {
			dir = Files.createTempDirectory("sketch").toFile();
			new File(dir, "data").mkdir();
			Files.writeString(new File(dir, "data/setting.txt").toPath(), "40\n3\n30 50 70 // scope\n20\n");
			Files.writeString(new File(dir, "data/obstacle.txt").toPath(),
					"624, 480, 480, 300\n-5, 100, 100, 10\n100, 100, 100\n");
			app = new particle_flow_3d();
			PApplet.runSketch(new String[] { "--sketch-path=" + dir, "particle_flow_3d" }, app);
			while (app.frameCount < 3) Thread.sleep(50);
		}
		pause();
		app.setup();
		return app;
	}

	static void pause() throws InterruptedException {
		app.noLoop();
		for (int f = -1; f != app.frameCount; Thread.sleep(300)) f = app.frameCount;
	}

	static void step(int frames) throws InterruptedException {
		for (int i = 0; i < frames; i++) {
			int f = app.frameCount;
			app.redraw();
			while (app.frameCount == f) Thread.sleep(5);
		}
	}

	static void key(char k) {
		app.postEvent(new KeyEvent(null, 0, KeyEvent.PRESS, 0, k, 0));
	}

	static void mouse(int action, int x, int y, int button) {
		app.postEvent(new MouseEvent(null, 0, action, 0, x, y, button, 1));
	}
}
