/*
 * Stand-in for Processing's DXF library (processing.dxf.RawDXF), which no package registry
 * serves. Written from its callers: the sketch (createGraphics, beginRaw/endRaw, setLayer) and
 * the P3D renderer, which hands a raw recorder its triangles and lines. It writes them to a
 * plain ASCII DXF file, a 3DFACE for each triangle and a LINE for each line, on the layer last set.
 */
package processing.dxf;

import java.io.PrintWriter;

import processing.core.PGraphics;

public class RawDXF extends PGraphics {
	PrintWriter out;
	int layer;
	int count;
	float[] corners = new float[9];

	public boolean is3D() {
		return true;
	}

	public void beginDraw() {
		out = parent.createWriter(path);
		out.print("0\nSECTION\n2\nENTITIES\n");
	}

	public void endDraw() {
		out.print("0\nENDSEC\n0\nEOF\n");
		out.flush();
	}

	public void dispose() {
		out.close();
	}

	// P3D batches geometry, so what is pending is flushed onto the old layer first.
	public void setLayer(int layer) {
		parent.g.flush();
		this.layer = layer;
	}

	public void beginShape(int kind) {
		super.beginShape(kind);
		count = 0;
	}

	public void vertex(float x, float y, float z) {
		int n = shape == TRIANGLES ? 3 : shape == LINES ? 2 : 0;
		if (n == 0) return;
		corners[count * 3] = x;
		corners[count * 3 + 1] = y;
		corners[count * 3 + 2] = z;
		if (++count < n) return;
		count = 0;
		// A 3DFACE has four corners; a triangle repeats its third.
		out.print("0\n" + (n == 3 ? "3DFACE" : "LINE") + "\n8\n" + layer + "\n");
		for (int i = 0; i < (n == 3 ? 4 : 2); i++) {
			int c = Math.min(i, n - 1) * 3;
			out.print((10 + i) + "\n" + corners[c] + "\n" + (20 + i) + "\n" + corners[c + 1] + "\n"
					+ (30 + i) + "\n" + corners[c + 2] + "\n");
		}
	}
}
