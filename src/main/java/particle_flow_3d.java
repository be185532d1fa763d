/*
 * Runs a 3D flocking simulation in Processing. Setup reads setting.txt and obstacle.txt, then
 * places particles outside every obstacle. Each frame, draw fills the shared pairwise distance
 * matrix, steers each particle by distance zones chosen by its persona, reflects it off the box
 * walls, then renders the box, obstacles and particles. measure_boids must run before move_boids,
 * because the steering reads the distances measured this frame. Keys and mouse switch the camera,
 * save JPEG frames or position lists, or export one frame to DXF, with obstacles on layer 0 and
 * each persona on its own layer.
 */
import processing.core.PApplet;
import processing.core.PImage;
import processing.core.PVector;
import processing.dxf.RawDXF;

public class particle_flow_3d extends PApplet {

	String apptitle="particle_flow_3d";
	String capturepath="capture";
	
	// parameter read from setting.txt
	
	// distance from particle, scope of zone 
	float distance0[]={15,20,25,35,45,55,65,77,88}; // avoid
	float distance1[]={50,55,60,70,75,80,85,90,95}; // bounce back
	float distance2[]={80,90,100,110,120,130,140,150,160}; // line up
	float distance3[]={200,210,220,230,240,250,260,270,280}; // move together
	/**
	 * Half-angle in degrees of each persona's vision cone; readsetting replaces it with
	 * maxpersona+1 entries.
	 */
	float scopeangle[]={25,45,65,95};
	float avoidscope=25; // avoid rock distance
	int maxpersona=3;
	int nrocks=0;

	int nboids= 1000;

	boolean pon=true,von=true,hon=true;
	boolean cameraon=true;

	particle[] boids;
	float[][] distance;
	obstacle[] rocks;

	float head=25,pitch=60;
	float sight=1000;
	
	float effect=0.2f; // effect of chaotic movement
	float cx,cy,cz; // center of the box, camera target

	public void settings() {
		size(displayWidth-32, displayHeight-64,P3D);
	}

	public void setup() {
		colorMode(HSB,360, 100, 100, 100);

		ellipseMode(CENTER);

		// readsetting must run first, because it can change nboids and maxpersona, which size the
		// arrays below and bound the personas of new particles.
		readsetting();
		readObstacle();

		boids=new particle[nboids];
		for(int i=0;i<nboids;i++){
			particle tmp=new particle();
			while(isRock(tmp.p)) tmp=new particle();
			boids[i]= tmp;		
		}
		// Grows with the square of nboids: 1000 particles need a million floats, refilled every
		// frame.
		distance=new float[nboids][nboids];

		cx=width/2;
		cy=height/2;
		// The box depth equals height, so the z centre uses height as well.
		cz=height/2;
		
		//-----camera position
		sight=max(width,height);
	}


	public void draw() {
		measure_boids();
		move_boids();
		bounce_boids();
		autocaptureimage();
		captureimage();
		// Alpha 20 of 100 only partly covers the previous frame.
		background(0.0f, 0.0f, 0.0f, 20.0f);

		lights();
		if(!record) {
		// The camera orbits at radius sight around the box centre, advancing 0.01 rad per frame,
		// so one turn takes about 628 frames.
		if(cameraon)
			camera(cx+sight*cos(frameCount*0.01f),
					cy+sight*sin(frameCount*0.01f),
					cz+sight,
					cx, cy, cz, 
					0.0f, 0.0f, -1.0f);
		else 
			camera(cx+sight*cos(radians(head)),cy+sight*sin(radians(head)),cz+sight*sin(radians(pitch)),
					cx, cy, cz, 
					0.0f, 0.0f, -1.0f);
				
		stroke(128);
		noFill();	
		
		pushMatrix();
		translate(cx,cy,cz);
		box(width,height,height); 
		popMatrix();

		line(0,cy,cz,width,cy,cz);
		line(cx,0,cz,cx,height,cz);				
		}
		else {
			// In DXF mode the box and guide lines are skipped and the geometry drawn below goes
			// into a file named by the frame number.
			dxf= (RawDXF) createGraphics(width,height, "processing.dxf.RawDXF", "data/boids"+frameCount+".dxf");
			beginRaw(dxf);
		}
		if(record) dxf.setLayer(0);
		for(int i=0;i<nrocks;i++){
			rocks[i].draw();
		}
		for(int i=0;i<nboids; i++)
		{
			if(record) dxf.setLayer(boids[i].persona+1); 
			boids[i].draw();
		}
		// Export covers exactly one frame, because record is cleared here.
		if(record) {
			endRaw();
			dxf = null;
			record=false;
		}
	}

	public void mouseClicked() {
		if(mouseButton==RIGHT) {
			cameraon=!cameraon;
		}
	}

	public void mouseDragged() {
		// Deltas are scaled by the larger window side, so a drag across the full window turns head
		// or pitch by up to 90 degrees.
		float d=max(width,height);
		float dx=(mouseX-pmouseX)/d;
		float dy=(mouseY-pmouseY)/d;
		if(cameraon) return;

		if(mouseButton==LEFT) {
			head+=90.0f*dx;
			pitch+=90.0f*dy;
		}
		else if(mouseButton==RIGHT) {
			// Zoom is multiplicative: a downward drag with dy 0.1 scales sight by 1.1, clamped to
			// 100..10000.
			sight*=1.0f+dy;
			if(sight<100) sight=100;
			if(sight>10000) sight=10000;
		}
	}

	public void measure_boids()
	{
		for(int i=0;i<nboids; i++)
		{
			PVector iPos = boids[i].p;
			// The matrix is symmetric, so only pairs with j>i are computed and then mirrored.
			for (int j = i+1; j < nboids; j++) {
				PVector jPos = boids[j].p;
				distance[i][j]=distance[j][i]=PVector.dist(iPos, jPos);
			}
			distance[i][i]=0;
		}
	}
	/**
	 * For each particle, visible neighbours are split into zones. The two nearest zones are summed
	 * as repulsion, the third as heading alignment and the fourth as attraction. Each average is
	 * then applied to the velocity.
	 */
	public void move_boids()
	{
		for(int i=0;i<nboids; i++)
		{
			//  i = particle;
			particle ip=boids[i];
			int ipersona=ip.persona;

			// calculate divergence
			int num=0;
			PVector sum=new PVector(0.0f, 0.0f, 0.0f);
			// rock avoidance vector
			PVector sum4rock=new PVector(0.0f, 0.0f, 0.0f);
			// calculate convergence;
			int num2=0;
			PVector sum2=new PVector(0.0f, 0.0f, 0.0f);

			// calculate orientation
			int num3=0;
			PVector sum3=new PVector(0.0f, 0.0f, 0.0f);

			for (int j = 0; j < nboids; j++) {
				if(i==j) continue;
				// j = neighbor
				particle jp=boids[j];

				// check face to face condition	
				PVector d0=PVector.sub(jp.p, ip.p);	// vector from i to j
				d0.normalize();  // normalized
				PVector v0=ip.v;
				v0.normalize();
				// With a scope of 25 degrees, cos is about 0.906, so neighbours more than 25
				// degrees off the heading are ignored.
				if(PVector.dot(v0, d0) < cos(radians(scopeangle[ipersona]))){
					// if not facing, then skip
					continue;
				}
				// if facing, then calculate condition of polarity

				// get distance from j
				float d=distance[i][j];
				// Example for persona 0: at d=40 the first test (15) fails and the second (50)
				// matches, so the unit offset is added to the repulsion sum.
				if(d<distance0[ipersona]){
					sum.add(PVector.sub(jp.p, ip.p) );
					num++;
				}
				else if(d<distance1[ipersona])
				{
					PVector sum0=PVector.sub(jp.p, ip.p);
					sum0.normalize();
					sum.add(sum0);
					num++;
				}
				else if(d<distance2[ipersona])
				{
					PVector sum0=jp.v;
					sum0.normalize();
					sum3.add(sum0);
					num3++;
				}
				else if(d<distance3[ipersona])
				{
					PVector sum0=PVector.sub(jp.p, ip.p);
					sum0.normalize();
					sum2.add(sum0);
					num2++;
				}
			}
			// get rock avoidance vector;
			for(int k=0;k<nrocks;k++){
				obstacle m=rocks[k];
				PVector vr=PVector.sub(ip.p, m.p);

				float lr=m.r*3;	// avoid radius
				// vr points from rock to particle, so a positive dot means the particle is already
				// moving away and needs no push.
				if(PVector.dot(vr, ip.v) > 0){  // rock vector, same direction
					continue;
				}
				float dr=vr.mag();				
				// For a rock of radius 20, lr is 60, so with avoidscope 25 the particle reacts
				// within 85. Subtracting v minus unit(vr), divided by 3, pushes it outward and
				// damps its current velocity.
				if(dr-lr<avoidscope){
					vr.normalize();
					PVector vr2=PVector.sub(ip.v, vr);
					vr2.div(3);
					sum4rock.sub(vr2);
				}
			}
			boids[i].v.x+=sum4rock.x;
			boids[i].v.y+=sum4rock.y;
			boids[i].v.z+=sum4rock.z;
			
			if (num>0) {
				// The average offset is subtracted, so nearby neighbours push the particle away;
				// raw offsets in the innermost zone push harder the farther the neighbour is.
				sum.div(num);
				boids[i].v.x-=sum.x;
				boids[i].v.y-=sum.y;
				boids[i].v.z-=sum.z;
			}
			if(num2>0) {
				sum2.div(num2);
				boids[i].v.x+=sum2.x;
				boids[i].v.y+=sum2.y;
				boids[i].v.z+=sum2.z;
			}
			if(num3>0) {
				sum3.div(num3);
				boids[i].v.x+=sum3.x;
				boids[i].v.y+=sum3.y;
				boids[i].v.z+=sum3.z;
			}
			// The chaotic nudge is used only when no neighbour falls in any zone.
			if(num<1 && num2<1 && num3 <1) {
				//if no movement, then make sign of chaos//
				boids[i].move_chaotic();
			}
			
			// Each component is clamped separately, so speed can reach mvelocity times the square
			// root of 3.
			if(boids[i].v.x>mvelocity) boids[i].v.x=mvelocity;
			if(boids[i].v.y>mvelocity) boids[i].v.y=mvelocity;
			if(boids[i].v.z>mvelocity) boids[i].v.z=mvelocity;
			
			if(boids[i].v.x<-mvelocity) boids[i].v.x=-mvelocity;
			if(boids[i].v.y<-mvelocity) boids[i].v.y=-mvelocity;
			if(boids[i].v.z<-mvelocity) boids[i].v.z=-mvelocity;
		}
	}

	/**
	 * Position advances only here. The next position is clamped to the box from 0 to width, height
	 * and height, and the velocity component that crossed a wall is reversed.
	 */
	public void bounce_boids()
	{
		for (int i=0;i<nboids;i++){
			// check boundary conditions
			float nx=boids[i].p.x+boids[i].v.x;
			float ny=boids[i].p.y+boids[i].v.y;
			float nz=boids[i].p.z+boids[i].v.z;

			if(nx<0) {
				nx=0;
				boids[i].v.x=-boids[i].v.x;
			}
			if(nx>width) {
				nx=width;
				boids[i].v.x=-boids[i].v.x;
			}
			if(ny<0) {
				ny=0;
				boids[i].v.y=-boids[i].v.y;
			}
			if(ny>height) {
				ny=height;
				boids[i].v.y=-boids[i].v.y;
			}
			if(nz<0) {
				nz=0;
				boids[i].v.z=-boids[i].v.z;
			}
			if(nz>height) {
				nz=height;
				boids[i].v.z=-boids[i].v.z;
			}

			boids[i].p.x=nx;
			boids[i].p.y=ny;
			boids[i].p.z=nz;
		}
	}

	public boolean isRock(PVector p) {
		for(int i=0;i<nrocks; i++){
			obstacle sr=rocks[i];
			float d=PVector.dist(sr.p, p);
			// A point counts as inside only when strictly closer than r to the centre.
			if(d<sr.r){
				return true;
			}
		}

		return false;
	}
	boolean record=false;
	boolean capture=false,autocapture=false;
	int interval=10;
	int counter=0,counter0=10;

	RawDXF dxf;
 	public void keyPressed() {
		if(key=='s') 	capture_point();	
		if(key=='a') capture=!capture;
		if(key=='g') saveimage(capturepath+"/"+apptitle+frameCount+".jpg");
		if(key=='t') {
			record=true;
		}
	}
 	/**
 	 * With counter0 10 and interval 10, saves happen at counts 10, 20, 30 and so on, each with a
 	 * position dump.
 	 */
 	public void autocaptureimage() {
		if(autocapture){ 
			counter++;
			if(counter <counter0) return;
			if (counter%interval == 0){
				saveimage(capturepath+"/"+apptitle+frameCount+".jpg");	
				capture_point();
			}
		}
	}
 	public void captureimage() {
		if (capture) {
			saveimage(capturepath+"/"+apptitle+frameCount+".jpg");
		}
	}
	/**
	 * Copies the screen pixel by pixel into a new image; the file extension picks the saved
	 * format.
	 */
	public void saveimage(String file){
		PImage img= createImage(width,height,RGB);
		for(int x=0;x<width;x++){
			for(int y=0;y<height;y++){
				int c = get(x,y);
				img.set(x,y,c);
			}
		}
		img.save(file);		
	}
	
	// capture points of particles
	public void capture_point() {
		String s[]=new String[nboids];
		for(int i=0;i<nboids;i++){		
			s[i]=boids[i].p.x+", "+boids[i].p.y+", "+boids[i].p.z;
		}
		saveStrings(capturepath+"/"+apptitle+frameCount+".txt",s);
	}	
//------Chaotic map
	class ichaos
	{
		float f; 
		ichaos(){
			f=random(0,1);
		}
		/**
		 * Reseeding changes the sketch-wide random sequence, not just this map.
		 */
		ichaos(int seed){
			randomSeed(seed);
			f=random(0,1);
		}
		/**
		 * Below 0.5 f grows by 2f², above it shrinks by 2(1-f)²: 0.25 becomes 0.375 and 0.75
		 * becomes 0.625. Values stuck near 0 or 1 are redrawn at random.
		 */
		public float get() {
			if(f < 0.0001f){ // reset=0
				println("reset=0\t"+f);
				this.f = random(1);
				println("------>\t"+this.f);
				return this.f;
			}
			else if(f < 0.5f){ 
				return this.f += 2 * this.f * this.f;
			}
			else if(f < 0.9998f){
				return this.f -= 2 * (1 - this.f) * (1 - this.f);
			}
			else{ // reset = 1
				println("reset=1\t"+f);
				this.f = random(1);
				println("------>\t"+this.f);
				return this.f;	
			}
		}
	}
	/**
	 * 1 draws obstacles as cubes of side r; any other value draws spheres.
	 */
	int shapetype=1;

//------ obstacle model
	class obstacle 
	{
		PVector p;
		float r;

		obstacle(){
			p=new PVector(random(width),random(height),height/2);
			r=20;
		}
		obstacle(PVector pp) {
			p=pp;
			r=20;
		}
		obstacle (PVector pp, float rr) {
			p=pp; 
			r=rr;
		}

		public void draw() {
			fill(45, 0, 80,30);
			noStroke();
		
			pushMatrix();
			translate(p.x,p.y,p.z);
			if(shapetype==0)
				sphere(r*0.5f);
			else if(shapetype==1){
				box(r);
			}
			else {
				sphere(r*0.5f);
			}
			popMatrix();		
		}
	}
	public void readObstacle(){
		String lines[];
		lines = loadStrings("obstacle.txt");
		// 1024 spare slots are left beyond one per line.
		rocks=new obstacle[lines.length+1024];
		nrocks=0;
		for(int i=0;i<lines.length;i++){
			String ts[] = splitTokens(lines[i],", \t\"{}");
			// Missing coordinates stay -1, so short lines are dropped; the radius defaults to 1.
			float x=-1,y=-1,z=-1,r=1;
			if(ts.length>0) {
				x =parseFloat(ts[0]);
			}
			if(ts.length>1) {
				y=parseFloat(ts[1]);
			}
			if(ts.length>2) {
				z=parseFloat(ts[2]);
			}
			if(ts.length>3) {
				r=parseFloat(ts[3]);
			}
			if(x>=0 && y>=0 && z>=0){
				rocks[nrocks] = new obstacle(new PVector(x,y,z), r);
				nrocks++;
			}
		}
		println("nrocks="+nrocks);
	}

	float wsize=3; // size of boid
	float dispscale=10; // arrow length
	float mvelocity=5;	// velocity
	int unique=0;
	boolean debug=true;
//------- model of boids
	class particle {
		PVector p;	// position
		PVector v; 	// velocity
		int persona;
		int id;

		ichaos cx,cy,cz;
		particle(){
			id=unique++;
			// Particles start on the middle z plane, with each velocity component uniform in plus
			// or minus mvelocity.
			p=new PVector(random(width),random(height),height/2);
			v=new PVector(random(-mvelocity,mvelocity),random(-mvelocity,mvelocity),random(-mvelocity,mvelocity));
			// Persona lies in 0..maxpersona-1 and indexes the distance and scope arrays.
			persona=(int) random(maxpersona);
			cx=new ichaos();	// x chaos
			cy=new ichaos();	// y chaos
			cz=new ichaos();	// z chaos
		}

		//drawing//
		public void draw()
		{
			noStroke();
			// Hues spread over 0..300, so persona 1 of 3 gets hue 100.
			float c=map(persona, 0, maxpersona, 0, 300);
			fill(c,80,100);
			if(pon){
				pushMatrix();
				translate(p.x,p.y,p.z);
				sphere(wsize);
				popMatrix();
			}
			if(von) {
				PVector av=PVector.mult(v, dispscale);
				stroke(255);
				line(p.x,p.y,p.z,p.x+av.x,p.y+av.y, p.z+av.z);
			}
			if(!record) {
				stroke(c,80,100);
				point(p.x,p.y,p.z);
			}
		}
		/**
		 * Advances each axis map, centres it on zero and normalizes the result, so the nudge
		 * always has length effect (0.2) in a chaotic direction.
		 */
		public void move_chaotic() {
			// get chaos
			cx.get();
			cy.get();
			cz.get();
			float x=cx.f-0.5f;
			float y=cy.f-0.5f;
			float z=cz.f-0.5f;
			println(x+"\t"+y+"\t"+z);
			PVector av=new PVector(x,y,z);
			av.normalize();
			av.mult(effect);
			v.x+=av.x;
			v.y+=av.y;
			v.z+=av.z;
		}
	}

	//------read setting.txt file---------------//
	public void readsetting() {
		// read setup
		String lines[] = loadStrings("setting.txt");
		println("setting text "+lines.length +" lines");

		// Settings are positional by line: 0 is nboids, 1 is maxpersona (above 7 becomes 8, within
		// the nine distance entries), 2 holds scope angles up to "//", and 3 is avoidscope.
		for (int i=0;i<lines.length;i++) {
			String tokens[] = splitTokens(lines[i], ", \t");
			if(i==0) {	// number of boids	
				if(tokens.length>0) nboids=parseInt(tokens[0]);
			}
			else if (i==1) {
				if(tokens.length>0) maxpersona=parseInt(tokens[0]);
				if (maxpersona>7) maxpersona=8;
			}
			else if(i==2) { 	// scope angle
				scopeangle =new float[maxpersona+1];
				for(int j=0;j<tokens.length && j<scopeangle.length;j++){
					if (tokens[j].equals("//")) break;
					else scopeangle[j]=parseFloat(tokens[j]);
				}
			}
			else if(i==3) {
				if(tokens.length>0) avoidscope=parseFloat(tokens[0]);
			}
		}
		println("nboids "+nboids);
		println("maxpersona "+maxpersona);
		println("avoidscope "+avoidscope);
	}

	static public void main(String args[]) {
		// Starts the sketch in present mode with fixed window and stop-button colours.
		PApplet.main(new String[] { "--present", "--window-color=#666666", "--stop-color=#cccccc", "particle_flow_3d" });
	}
}
