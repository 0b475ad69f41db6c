/*
 * Runs a Processing sketch in which ten shapes bounce horizontally between two racket lines,
 * changing their look stage by stage, then give way to a flock of boids. The counter rounds drives
 * everything. draw picks one of the ball_move_ variants by its range and decides whether the
 * rackets are drawn, and the end of draw advances rounds. Each ball_move_ variant calls Ball
 * methods in a fixed order: move x_ first, then derive display size, edge count, display_y_ and
 * display_x_, then draw under a pushed transform. From round 16 the balls stop moving, and Flock
 * steps its Boids, each of which reads the whole list. The Minim players are started and closed as
 * stages change.
 */
import ddf.minim.AudioPlayer;
import ddf.minim.Minim;

import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PShape;
import processing.core.PVector;

public class playforfreedom extends PApplet {

/**
 * Hit sound, rewound and replayed each time balls[0] comes within 20 px of a boundary, but only
 * while rounds is below 13.
 */
AudioPlayer song;
/**
 * Started during the wraparound stage and closed once the flock stage begins.
 */
AudioPlayer song2;
/**
 * Restarted from the beginning whenever it stops during the flock stage, and closed when rounds
 * reaches 100.
 */
AudioPlayer song3;
AudioPlayer song4;
Minim minim;

/**
 * Balls reverse once x_ passes either of these values; breathing, diverging and the hit check all
 * measure distance to the nearer one.
 */
int boundary_l = 100;
int boundary_r = 1100;

/**
 * All balls start at the same point with the same speed, so their x_ values stay equal; only
 * display_y_ and display_x_ differ between them.
 */
Ball [] balls = new Ball[10];
/**
 * Rackets sit on the boundary x values; the 1500 values are only the size the racket SVG is drawn
 * at.
 */
Racket racket_l = new Racket(boundary_l, 0, 1500, 1500);
Racket racket_r = new Racket(boundary_r, 0, 1500, 1500);


Flock flock;
/**
 * Direction of balls[0] on the previous frame; a mismatch with the current direction marks a
 * bounce.
 */
int last_direction = 0;
/**
 * Stage counter. It advances once per bounce of balls[0] early on, once per pass through x 0 in
 * the wraparound stage, and once per spawned boid in the flock stage.
 */
int rounds = 0;
/**
 * Boids added so far; zero means the flock has not been seeded yet.
 */
int flocks = 0;
/**
 * Latch so the hit sound plays once per approach to a boundary.
 */
boolean hit_ball = false;

public void setup() 
{
  size(1200, 400);
  background(0);

  minim = new Minim(this);
  song = minim.loadFile("hit.mp3");
  song2 = minim.loadFile("bird-1.mp3.mp3");
  song3 = minim.loadFile("fish-1.mp3.mp3");

  song4 = minim.loadFile("last.mp3");

  smooth();
  noStroke();
  frameRate(500);
  for (int i = 0; i < balls.length; i++) {
    balls[i] = new Ball(200, height/2, 30);
  }
  
  racket_l.shape_ = loadShape("Player-Racket.svg");
  racket_r.shape_ = loadShape("Player-Racket.svg");

  
  // Seeded from the ball so that the first frame does not count as a bounce.
  last_direction = balls[0].direction_;
  
  flock = new Flock();
}

public void ball_move_1()
{
  // Each ball is moved, then drawn tilted 30 degrees one way or the other by its travel direction;
  // pushMatrix and popMatrix keep one ball's transform from leaking into the next ball or the
  // rackets.
  for (int i = 0; i < balls.length; i++) {
    balls[i].move();
    pushMatrix();
    translate(balls[i].display_x_, balls[i].display_y_);
    if(balls[i].direction_ == 1)
      rotate(radians(30));
    else
      rotate(radians(-30));
    balls[i].draw(0);
    popMatrix();
  }
}

public void ball_move_2()
{
  for (int i = 0; i < balls.length; i++) {
    balls[i].move();
    // Called after move so that display_width_ uses the updated x_.
    balls[i].breathing();
    pushMatrix();
    translate(balls[i].display_x_, balls[i].display_y_);
    if(balls[i].direction_ == 1)
      rotate(radians(30));
    else
      rotate(radians(-30));
    balls[i].draw(0);
    popMatrix();
  }
}

public void ball_move_3()
{
  for (int i = 0; i < balls.length; i++) {
    balls[i].move();
    balls[i].breathing();
    
  // Offsets run from -80 for ball 0 to 100 for ball 9, so ball 4 stays on the centre line while
  // the others fan out.
  balls[i].diverging((i-4)*20);
    pushMatrix();
    translate(balls[i].display_x_, balls[i].display_y_);
    // A wobble of at most 5 degrees that cycles with x_, replacing the direction tilt.
    rotate(radians(5*sin(0.1f*balls[i].x_)));
    balls[i].draw(0);
    popMatrix();
  }
}

public void ball_move_4()
{
  for (int i = 0; i < balls.length; i++) {
    balls[i].move();
    balls[i].breathing();
    
    // Overrides degree_ every frame, so the shape's vertex count follows x_.
    balls[i].morphing();

  balls[i].diverging((i-4)*20);
    pushMatrix();
    translate(balls[i].display_x_, balls[i].display_y_);
    rotate(radians(5*sin(0.1f*balls[i].x_)));
    balls[i].draw(0);
    popMatrix();
  }
}

public void ball_move_5()
{
  for (int i = 0; i < balls.length; i++) {
    balls[i].move();
    balls[i].breathing();
    
    balls[i].trianguling();

  balls[i].diverging((i-4)*20);
    pushMatrix();
    translate(balls[i].display_x_, balls[i].display_y_);
    if(balls[i].direction_ == 1)
      rotate(radians(30));
    else
      rotate(radians(-30));
    balls[i].draw(0);
    popMatrix();
  }
}

public void ball_move_6()
{
  for (int i = 0; i < balls.length; i++) {
    balls[i].move();
    balls[i].breathing();
    
    // Fixed at 3 edges, so from this stage on the balls draw as triangles.
    balls[i].edges(3);

  balls[i].diverging((i-4)*20);
    pushMatrix();
    translate(balls[i].display_x_, balls[i].display_y_);
    if(balls[i].direction_ == 1)
      rotate(radians(30));
    else
      rotate(radians(-30));
    balls[i].draw(0);
    popMatrix();
  }
}

public void ball_move_7()
{
  for (int i = 0; i < balls.length; i++) {
    balls[i].move();
    balls[i].breathing();
    
    balls[i].edges(3);

  balls[i].diverging((i-4)*20);

    // Must come after diverging, because it reads display_y_, and after move, because move resets
    // display_x_ to x_.
    balls[i].floatingX();

    pushMatrix();
    translate(balls[i].display_x_, balls[i].display_y_);
    if(balls[i].direction_ == 1)
      rotate(radians(30));
    else
      rotate(radians(-30));
    balls[i].draw(0);
    popMatrix();
  }
}

public void ball_move_8()
{
  for (int i = 0; i < balls.length; i++) {
    // move2 wraps instead of bouncing, so direction_ stops changing and rounds advances only when
    // x_ hits 0.
    balls[i].move2();
    balls[i].breathing();
    
    balls[i].edges(3);

  balls[i].diverging((i-4)*20);

    balls[i].floatingX();

    pushMatrix();
    translate(balls[i].display_x_, balls[i].display_y_);
    if(balls[i].direction_ == 1)
      rotate(radians(30));
    else
      rotate(radians(-30));
    balls[i].draw(0);
    popMatrix();
  }
}

public void draw() {
  fill(255);
  background(0);
    
  // Each range of rounds selects a stage; stages 1 to 7 also draw both rackets, which appear only
  // while the balls are within 10 px of them.
  if(rounds<2)
  {
    ball_move_1();

    pushMatrix();
    // The racket image is drawn at the canvas centre, so each translate and rotate pair places and
    // tilts the whole image for one side.
    translate(-450,-600);
    rotate(radians(30));
    racket_l.display();
    popMatrix();

    pushMatrix();
    translate(50, 300);
    rotate(radians(-30));
    racket_r.display();
    popMatrix();  
  }
  else if(rounds>=2&&rounds<4)
  {
    ball_move_2();

    pushMatrix();
    translate(-450,-600);
    rotate(radians(30));
    racket_l.display();
    popMatrix();

    pushMatrix();
    translate(50, 300);
    rotate(radians(-30));
    racket_r.display();
    popMatrix();  
  }
  else if(rounds>=4&&rounds<6)
  {
    ball_move_3();

    pushMatrix();
    translate(-450,-600);
    rotate(radians(30));
    racket_l.display();
    popMatrix();

    pushMatrix();
    translate(50, 300);
    rotate(radians(-30));
    racket_r.display();
    popMatrix();  
  }
  else if(rounds>=6&&rounds<8)
  {
    ball_move_4();

    pushMatrix();
    translate(-450,-600);
    rotate(radians(30));
    racket_l.display();
    popMatrix();

    pushMatrix();
    translate(50, 300);
    rotate(radians(-30));
    racket_r.display();
    popMatrix();  
  }
  else if(rounds>=8&&rounds<9)
  {
    ball_move_5();

    pushMatrix();
    translate(-450,-600);
    rotate(radians(30));
    racket_l.display();
    popMatrix();

    pushMatrix();
    translate(50, 300);
    rotate(radians(-30));
    racket_r.display();
    popMatrix();  
  }
  else if(rounds>=9&&rounds<11)
  {
    ball_move_6();

    pushMatrix();
    translate(-450,-600);
    rotate(radians(30));
    racket_l.display();
    popMatrix();

    pushMatrix();
    translate(50, 300);
    rotate(radians(-30));
    racket_r.display();
    popMatrix();  
  }
  else if(rounds>=11&&rounds<13)
  {
    ball_move_7();

    pushMatrix();
    translate(-450,-600);
    rotate(radians(30));
    racket_l.display();
    popMatrix();

    pushMatrix();
    translate(50, 300);
    rotate(radians(-30));
    racket_r.display();
    popMatrix();  
  }
  else if(rounds>=12&&rounds<16)
  {
    ball_move_8();

    if ( song2.isPlaying() == false ) 
    {
      song2.play();
    }  
  }
  
  else if(rounds>=16&&rounds<100)
  {
    if(song2.isPlaying() == true)
    {
      song2.close();
    }
    if ( song3.isPlaying() == false ) 
    {
      song3.play(0);
    }

    // Seeds the flock once with one boid at each ball's display position; the balls are not moved
    // again after this.
    if(flocks == 0)
    {
      for(int i=0; i < balls.length; i++)
      {
          // Add an initial set of boids into the system
    
        flock.addBoid(new Boid(balls[i].display_x_,balls[i].display_y_));
      }
      flocks += balls.length;
    }
    else if (frameCount%100 == 0&&flocks<100)
    {
      flock.addBoid(new Boid(balls[0].display_x_,balls[0].display_y_));
      flocks++;
      rounds++;
    }
    
    flock.run();
    
  }
  
  else if(rounds>=100)
  {
    if(song3.isPlaying() == true)
    {
      song3.close();
    }
    
    
    if ( song4.isPlaying() == false ) 
    {
      song4.play();
    }
    // A zero maxforce makes the limit calls in separate, align and seek cut all steering to zero,
    // so the boids keep their velocity and drift straight, wrapping at the edges.
    for (Boid b : flock.boids) {
      b.maxforce = 0;
    }
    flock.run();
  }

  // Round counting by bounce and the hit sound stop once rounds reaches 20; after that, only
  // spawning advances rounds.
  if(rounds <20)
  {
    if(rounds<13)
    {
      // Distance of balls[0] from the nearer boundary; for example, x_ 1080 gives min(980, 20) =
      // 20.
      float dist_x = min(balls[0].x_ - boundary_l, boundary_r-balls[0].x_);
      println("dist_x: " + dist_x);
    
      // Exact float comparison works because x_ starts at 200 and moves by whole steps of 1.
      // dist_x == 20 means 20 px inside either boundary.
      if(hit_ball == false&&dist_x == 20)
      {
          song.rewind();
          song.play();
          hit_ball = true;
      }
      // x_ 300 or 900, which rearms the hit sound for the next approach.
      if(dist_x == 200)
      {
        hit_ball = false;
      }
    }
    // Balls start at x 200 heading right, so the first bounce comes when x_ reaches 1101.
    if(last_direction != balls[0].direction_)
    {
        rounds++;
        if(rounds>=14&&rounds<16)
          song2.play(0);
    }
    else if(balls[0].x_ == 0)
    {
        rounds++;
    }
    last_direction = balls[0].direction_;
  }

}

// Flock of Boids

// Flock object
// Does very little, simply manages the ArrayList of all the boids

class Flock {
  ArrayList<Boid> boids; // An ArrayList for all the boids

  Flock() {
    boids = new ArrayList<Boid>(); // Initialize the ArrayList
  }

  /**
   * Boids update one after another, so later boids in the list react to positions that have
   * already moved this frame.
   */
  public void run() {
    for (Boid b : boids) {
      b.run(boids);  // Passing the entire list of boids to each boid individually
    }
  }

  public void addBoid(Boid b) {
    boids.add(b);
  }

}

// The Boid class

class Boid {

  
  PVector location;
  PVector velocity;
  PVector acceleration = new PVector(0,0);
  float r;
  float maxforce;    // Maximum steering force
  float maxspeed;    // Maximum speed

    /**
     * Starts with a unit velocity in a random direction, so boids spawned at the same point leave
     * it along different headings.
     */
    Boid(float x, float y) {
    float angle = random(TWO_PI);
    velocity = new PVector(cos(angle),sin(angle));

    location = new PVector(x,y);
    r = 20.0f;
    maxspeed = 2;
    maxforce = 0.03f;
  }

  /**
   * flock fills acceleration, update consumes it and resets it, borders wraps the new location,
   * and render draws it.
   */
  public void run(ArrayList<Boid> boids) {
    flock(boids);
    update();
    borders();
    render();
  }

  public void applyForce(PVector force) {
    acceleration.add(force);
  }

  // We accumulate a new acceleration each time based on three rules
  public void flock(ArrayList<Boid> boids) {
    PVector sep = separate(boids);   // Separation
    PVector ali = align(boids);      // Alignment
    PVector coh = cohesion(boids);   // Cohesion
    // Arbitrarily weight these forces
    sep.mult(1.5f);
    ali.mult(1.0f);
    coh.mult(1.0f);
    // Add the force vectors to acceleration
    applyForce(sep);
    applyForce(ali);
    applyForce(coh);
  }

  public void update() {
    // Update velocity
    velocity.add(acceleration);
    // Limit speed
    velocity.limit(maxspeed);
    // The speed is limited before moving, so each frame a boid moves at most maxspeed, which is 2
    // px.
    location.add(velocity);
    // Reset accelertion to 0 each cycle
    acceleration.mult(0);
  }

  public PVector seek(PVector target) {
    PVector desired = PVector.sub(target,location);  // A vector pointing from the location to the target
    // Normalize desired and scale to maximum speed
    desired.normalize();
    desired.mult(maxspeed);
    // Steering = Desired minus Velocity
    PVector steer = PVector.sub(desired,velocity);
    steer.limit(maxforce);  // Limit to maximum steering force
    return steer;
  }

  public void render() {
    // Draw a triangle rotated in the direction of velocity
    float theta = velocity.heading2D() + radians(90);
    
    noStroke();
    pushMatrix();
    translate(location.x,location.y);
    rotate(theta);
    beginShape(TRIANGLES);
    // The tip points toward negative y, which is why theta adds 90 degrees to the velocity
    // heading; the triangle is 2r wide and 4r tall.
    vertex(0, -r*2);
    vertex(-r, r*2);
    vertex(r, r*2);
    endShape();
    popMatrix();
    fill(255);
  }

  // Wraparound
  public void borders() {
    // Wraps only once a boid is a full r past an edge, so it leaves the screen before reappearing
    // on the opposite side.
    if (location.x < -r) location.x = width+r;
    if (location.y < -r) location.y = height+r;
    if (location.x > width+r) location.x = -r;
    if (location.y > height+r) location.y = -r;
  }

  // Separation
  // Method checks for nearby boids and steers away
  public PVector separate (ArrayList<Boid> boids) {
    float desiredseparation = 25.0f;
    PVector steer = new PVector(0,0,0);
    int count = 0;
    // For every boid in the system, check if it's too close
    for (Boid other : boids) {
      float d = PVector.dist(location,other.location);
      // If the distance is greater than 0 and less than an arbitrary amount (0 when you are yourself)
      if ((d > 0) && (d < desiredseparation)) {
        // Calculate vector pointing away from neighbor
        PVector diff = PVector.sub(location,other.location);
        diff.normalize();
        // Closer neighbours push harder: a neighbour 5 px away adds 0.2, while one 20 px away adds
        // 0.05.
        diff.div(d);        // Weight by distance
        steer.add(diff);
        count++;            // Keep track of how many
      }
    }
    // Average -- divide by how many
    if (count > 0) {
      steer.div(count);
    }

    // As long as the vector is greater than 0
    if (steer.mag() > 0) {
      // Implement Reynolds: Steering = Desired - Velocity
      steer.normalize();
      steer.mult(maxspeed);
      steer.sub(velocity);
      steer.limit(maxforce);
    }
    return steer;
  }

  // Alignment
  // For every nearby boid in the system, calculate the average velocity
  public PVector align (ArrayList<Boid> boids) {
    float neighbordist = 50;
    PVector sum = new PVector(0,0);
    int count = 0;
    for (Boid other : boids) {
      float d = PVector.dist(location,other.location);
      // Requiring d > 0 skips the boid itself, and also any boid at exactly the same point.
      if ((d > 0)&&(d < neighbordist)) {
        sum.add(other.velocity);
        count++;
      }
    }
    if (count > 0) {
      sum.div(count);

      // Implement Reynolds: Steering = Desired - Velocity
      sum.normalize();
      sum.mult(maxspeed);
      PVector steer = PVector.sub(sum,velocity);
      steer.limit(maxforce);
      return steer;
    } 
    else {
      return new PVector(0,0);
    }

  }

  // Cohesion
  // For the average location (i.e. center) of all nearby boids, calculate steering vector towards that location
  public PVector cohesion (ArrayList<Boid> boids) {
    float neighbordist = 50;
    PVector sum = new PVector(0,0);   // Start with empty vector to accumulate all locations
    int count = 0;
    for (Boid other : boids) {
      float d = PVector.dist(location,other.location);
      if ((d > 0) && (d < neighbordist)) {
        sum.add(other.location); // Add location
        count++;
      }
    }
    if (count > 0) {
      sum.div(count);
      // Steers toward the centre of neighbours within 50 px, limited to maxforce like the other
      // rules.
      return seek(sum);  // Steer towards the location
    } 
    else {
      return new PVector(0,0);
    }
  }
  
  
}

class Racket 
{
  float x_, y_;
  float width_, height_;
  PShape shape_;
  
  Racket(float x, float y, float width, float height)
  {
    x_ = x;
    y_ = y;
    width_ = width;
    height_ = height;
  }
  
  public void display()
  {
    for(int i=0; i<balls.length; i++)
    {
      // All balls share one x_, so when they are near a racket the shape is drawn once per ball.
      float dist = abs(balls[i].x_ - x_);
      if(dist<10)
      {
        stroke(10);
        shapeMode(CENTER);  
        // Drawn at the canvas centre at 1500 by 1500 under the caller's transform, not at x_ and
        // y_.
        shape(shape_, width/2, height/2, width_,height_);
        fill(255);
      }
    }

  }
}
class Ball 
{
  /**
   * x_ and y_ hold the track position; draw uses the display_ fields, which the stage's method
   * chain rewrites from them each frame.
   */
  float width_, x_, y_;
  float display_x_, display_y_, display_width_, speed, degree_;
  int direction_;
    
  Ball(float x, float y, float width) 
  {
    x_ = x;
    y_ = y;
    width_ = width;
    speed = 1;
    
    display_x_ = x_;
    display_y_ = y_;
    display_width_ = width_;
    
    degree_ = 5;
    direction_ = 1;
  }

  
  public void draw(int modus)  
  { 
    noStroke();
    beginShape();
    if (modus == 0) 
    {
      // Steps a from 0 to 360 by degree_, so 5 gives a 72-sided circle of radius display_width_
      // and 120 gives a triangle whose first point is repeated.
      for (int a= 0; a<= 360; a+=degree_ ) {
        float px= display_width_*sin(radians(a));
        float py= display_width_*cos(radians(a));
        vertex(px, py);
      }
    }
    else {
        vertex(display_width_, -display_width_/2);
        vertex(display_width_, display_width_/2);
        vertex(-display_width_, 0);
    }
    endShape();
    fill(255);
  }
  
  public void breathing()
  {
      float dist = min(x_-boundary_l, boundary_r-x_);

      // A dist of 0 at a boundary gives 30, a dist of 157 gives about 50, and a dist of 500 at the
      // centre gives about 11.
      display_width_ = width_ + sin(dist*0.01f)*20;
  }
   
  public void floatingX()
  {
      // Shifts display_x_ right by up to 100 px using Perlin noise of display_y_, so balls in
      // different rows drift by different amounts.
      display_x_ = x_ + 100.0f*noise(0.01f*display_y_);
  }
  
  public void floatingY()
  {
      display_y_ = y_ + 50.0f*noise(0.01f*x_);
  }

  
  public void edges(int edge_count)
  {
    // Integer division: 3 edges gives 120 degrees, a triangle. 7 gives 51 degrees, so the vertex
    // count need not equal edge_count.
    degree_ = 360/edge_count;
  }

  
  public void diverging(float offset)
  {
    float dist = min(x_-boundary_l, boundary_r-x_);
    // At a boundary dist is 0, so every ball sits at y_ 200; at the centre dist is 500, so an
    // offset of -80 gives 200 - 400 = -200.
    display_y_ = y_ + offset*0.01f*dist;
  }
  
  public void morphing()
  {
      // The edge count grows with distance from the canvas centre: x_ 600 gives 3, and x_ 100 or
      // 1100 gives 25 + 3 = 28.
      edges(floor( (abs(x_-width/2)/(width/2)) * 30) + 3);
  }


  public void trianguling()
  {
    int edge_count;
    if(direction_ == 1)
      edge_count = max(floor( ((width/2-x_)/(width/2)) * 30) + 3,3);
    else
      edge_count = max(floor( ((x_-width/2)/(width/2)) * 30) + 3,3);
    
    edges(edge_count);
  }
  
  public void move()   
  {
    x_ += speed;
    // Reverses only after x_ has passed a boundary by 1, for example at 1101, then steps back
    // inside on the next frame.
    if(x_ > boundary_r || x_ < boundary_l)
    {
      speed *= -1;
      direction_ = -direction_;
    }
    display_x_ = x_;
  }


  public void move2()  
  {
    x_ += speed;
    // Wraps to the opposite edge without touching speed or direction_, so a ball keeps travelling
    // the same way.
    if(x_ > width)
    {
      x_ = 0;
    }
    if(x_ < 0)
    {
      x_ = width;
    }
    display_x_ = x_;
  }

}
static public void main(String[] args) {
    // Asks for a full-screen presentation with a background colour and no stop button, followed by
    // the sketch class name; any command-line arguments are appended after these.
    String[] appletArgs = {"--full-screen", "--bgcolor=#666666", "--hide-stop", "playforfreedom"};
    if (args != null) {
      PApplet.main(concat(appletArgs, args));
    } else {
      PApplet.main(appletArgs);
    }
  }
}
