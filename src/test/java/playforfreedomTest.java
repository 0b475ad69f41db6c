/*
 * Runs the playforfreedom sketch end to end and checks what each round of its animation does.
 * Before each test, start() launches the sketch through main and looks among the open frames for
 * the live one. A test then hands eachFrame a predicate, which an AfterDraw hook runs on the
 * sketch's thread after every draw while the test thread waits on the hook's latch. The test's
 * fields carry state between those calls, and since JUnit builds a new test instance for every
 * test, they start empty. The last three tests call Ball and Boid methods directly on a sketch
 * that never runs.
 */
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.JFrame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ddf.minim.AudioPlayer;
import processing.core.PVector;

/** Starts the sketch through its own main under the display and sound stand-ins, one sketch a test. */
public class playforfreedomTest {

  /**
   * Only a displayable frame whose sketch has not finished is taken, so a sketch left over from an
   * earlier test is never picked.
   */
  playforfreedom sketch;
  /** What the steps of a test carry from one frame to the next. */
  int frames;
  float lastX;
  int lastRounds;
  int closedAt;
  List<Float> seen = new ArrayList<>();
  List<Float> rearmed = new ArrayList<>();
  List<PVector> velocities = new ArrayList<>();

  /** Runs its step on the sketch's thread right after each draw(), until the step returns true. */
  public static class AfterDraw {
    final playforfreedom sketch;
    final Predicate<playforfreedom> step;
    /**
     * The latch counts down once, when step returns true or throws. Later draws return early, so
     * step never runs after its end.
     */
    final CountDownLatch done = new CountDownLatch(1);
    /**
     * Written on the sketch's thread and read by eachFrame after await; the latch's countDown and
     * await make the write visible there.
     */
    Throwable failure;

    AfterDraw(playforfreedom sketch, Predicate<playforfreedom> step) {
      this.sketch = sketch;
      this.step = step;
    }

    public void draw() {
      if (done.getCount() == 0) return;
      try {
        if (step.test(sketch)) done.countDown();
      } catch (Throwable t) {
        failure = t;
        done.countDown();
      }
    }
  }

  void eachFrame(Predicate<playforfreedom> step) throws Throwable {
    AfterDraw hook = new AfterDraw(sketch, step);
    sketch.registerMethod("draw", hook);
    // The hook is unregistered before any rethrow, so it never stays attached to the sketch that
    // stop() disposes of.
    boolean ended = hook.done.await(90, TimeUnit.SECONDS);
    sketch.unregisterMethod("draw", hook);
    if (hook.failure != null) throw hook.failure;
    // ended is false only when the 90 seconds ran out before step returned true or threw.
    assertTrue("the sketch stopped drawing before the step ended", ended);
  }

  @Before
  public void start() throws Throwable {
    playforfreedom.main(new String[] {"word"});
    long deadline = System.currentTimeMillis() + 30000;
    // Waiting for frameCount 2 means setup and at least one draw have finished before any test
    // reads the sketch.
    while (sketch == null || sketch.frameCount < 2) {
      assertTrue("no sketch started", System.currentTimeMillis() < deadline);
      Thread.sleep(50);
      for (Frame frame : Frame.getFrames())
        for (Component c : ((JFrame) frame).getContentPane().getComponents())
          if (c instanceof playforfreedom && frame.isDisplayable() && !((playforfreedom) c).finished)
            sketch = (playforfreedom) c;
    }
  }

  @After
  public void stop() {
    // noLoop stops draw from running again before the sketch and its window are disposed of.
    sketch.noLoop();
    sketch.dispose();
    sketch.frame.dispose();
  }

  @Test
  public void mainOpensTheSketchWithItsWordsAndMedia() {
    assertArrayEquals(new String[] {"word"}, sketch.args);
    assertEquals(1200, sketch.width);
    assertEquals(400, sketch.height);
    assertTrue(sketch.frame.isShowing());
    for (Object loaded : new Object[] {sketch.song, sketch.song2, sketch.song3, sketch.song4,
        sketch.racket_l.shape_, sketch.racket_r.shape_})
      assertNotNull(loaded);
  }

  @Test
  public void ballsBounceOnePixelAFrameAndEachTurnCountsARound() throws Throwable {
    eachFrame(s -> {
      float x = s.balls[0].x_;
      // On the first frame the previous position is rebuilt as x minus speed, so the one-pixel
      // step check also holds there.
      if (frames++ == 0) lastX = x - s.balls[0].speed;
      for (playforfreedom.Ball b : s.balls) assertEquals(x, b.x_, 0);
      assertEquals(1, Math.abs(x - lastX), 0);
      // rounds must rise on exactly the frames where x is 1101 or 99. Because the loop stops at
      // two rounds and seen must read 1101 then 99, the balls are also shown to start moving
      // right.
      boolean turned = x == 1101 || x == 99;
      assertEquals(turned ? lastRounds + 1 : lastRounds, s.rounds);
      if (turned) seen.add(x);
      lastX = x;
      lastRounds = s.rounds;
      return s.rounds == 2;
    });
    assertEquals(List.of(1101f, 99f), seen);
  }

  /** Width, y and degree_ of ball 9 after one frame of ball_move_k, and whether its x floats. */
  static float[] expectedBall9(int rounds, float x, int direction) {
    // dist is the distance to the nearer of the lines at 100 and 1100; x = 600 gives 500, so a
    // width from round 2 on of 30 + sin(5)·20 ≈ 10.82.
    float dist = Math.min(x - 100, 1100 - x);
    float width = rounds < 2 ? 30 : 30 + (float) Math.sin(dist * 0.01f) * 20;
    float y = rounds < 4 ? 200 : 200 + 100 * 0.01f * dist;
    // In round 8 the distance is signed along the direction of travel, so a ball moving away from
    // the centre gets a negative value.
    float away = rounds == 8 ? (direction == 1 ? 600 - x : x - 600) : Math.abs(x - 600);
    // For example, x = 900 gives away 300 and floor(15) + 3 = 18 edges; a negative away is raised
    // to the minimum of 3.
    int edges = Math.max((int) Math.floor(away / 600 * 30) + 3, 3);
    // 360 / edges is integer division, so 18 edges gives 20 and 7 would give 51; below round 6 the
    // 5 the test wrote stays.
    float degree = rounds < 6 ? 5 : rounds < 9 ? 360 / edges : 120;
    return new float[] {width, y, degree, rounds == 11 ? 1 : 0};
  }

  @Test
  public void drawPicksTheBallMoveByRound() throws Throwable {
    int[] stages = {0, 2, 4, 6, 8, 9, 11};
    eachFrame(s -> {
      // Frames come in pairs: the even frame forces the stage and resets degree_, and the odd
      // frame checks what that stage's draw computed for ball 9.
      int stage = stages[frames / 2];
      if (frames++ % 2 == 0) {
        s.rounds = stage;
        for (playforfreedom.Ball b : s.balls) b.degree_ = 5;
        return false;
      }
      playforfreedom.Ball b = s.balls[9];
      float[] expected = expectedBall9(stage, b.x_, b.direction_);
      assertEquals("width in stage " + stage, expected[0], b.display_width_, 1e-3);
      assertEquals("y in stage " + stage, expected[1], b.display_y_, 1e-3);
      assertEquals("degree in stage " + stage, expected[2], b.degree_, 0);
      // Uses the sketch's own noise with the same argument, so the expected drift matches the
      // drawn one; the drift is zero outside stage 11.
      float floated = expected[3] * 100 * s.noise(0.01f * b.display_y_);
      assertEquals("x in stage " + stage, b.x_ + floated, b.display_x_, 1e-3);
      return frames == stages.length * 2;
    });
  }

  @Test
  public void eachRacketShowsOnlyWhileTheBallsAreWithinTenPixels() throws Throwable {
    eachFrame(s -> {
      s.loadPixels();
      int lit = 0;
      // Counts pixels whose lowest (blue) byte is above 128 in the frame just drawn.
      for (int p : s.pixels) if ((p & 0xff) > 128) lit++;
      float x = s.balls[0].x_;
      boolean atRacket = Math.abs(x - 100) < 10 || Math.abs(x - 1100) < 10;
      // the balls alone light about 2900 pixels, either racket's outline thousands more
      assertEquals("racket drawn at x " + x, atRacket, lit > 4000);
      return s.rounds == 2;
    });
  }

  @Test
  public void hitSoundPlaysOncePerApproachBeforeRoundThirteen() throws Throwable {
    eachFrame(s -> {
      // A record is added whenever hit_ball changes. seen holds more entries than rearmed exactly
      // when the last change was a rise, so a rise adds to seen and a fall adds to rearmed.
      if (s.hit_ball != (seen.size() > rearmed.size())) {
        float dist = Math.min(s.balls[0].x_ - 100, 1100 - s.balls[0].x_);
        (s.hit_ball ? seen : rearmed).add(dist);
        if (s.hit_ball) assertTrue(s.song.isPlaying());
      }
      return s.rounds == 2;
    });
    // The sound fires once at distance 20 before each racket and re-arms once, at distance 200,
    // between the two approaches.
    assertEquals(List.of(20f, 20f), seen);
    assertEquals(List.of(200f), rearmed);
    // frames is still 0 here, because the first step never increments it. After round 13 is
    // forced, 1300 frames pass with no hit, which is more than one full crossing between the
    // rackets.
    eachFrame(s -> {
      if (frames++ == 0) {
        s.rounds = 13;
        s.hit_ball = false;
      }
      assertFalse(s.hit_ball);
      return frames > 1300;
    });
  }

  @Test
  public void wrapStageCountsEachArrivalAtTheLeftEdge() throws Throwable {
    eachFrame(s -> {
      if (frames++ == 0) {
        lastX = s.balls[0].x_;
        s.rounds = 15;
        return false;
      }
      float x = s.balls[0].x_;
      if (frames == 2) assertTrue(s.song2.isPlaying());
      // Apart from one-pixel steps, only a jump between 1200 and 0 in either direction is allowed.
      assertTrue(Math.abs(x - lastX) == 1 || lastX == 1200 && x == 0 || lastX == 0 && x == 1200);
      assertEquals(x == 0 ? 16 : 15, s.rounds);
      lastX = x;
      return x == 0;
    });
  }

  @Test
  public void flockReplacesTheBallsAndGrowsEveryHundredFrames() throws Throwable {
    eachFrame(s -> {
      // Going from round 13 to 16 starts the flock stage on the next frame. The boids must start
      // within 3 pixels of where the balls were drawn.
      if (frames++ == 0) s.rounds = 13;
      else if (frames == 2) s.rounds = 16;
      else if (frames == 3) {
        assertTrue(s.song3.isPlaying());
        assertEquals(10, s.flocks);
        for (int i = 0; i < 10; i++) {
          PVector at = s.flock.boids.get(i).location;
          assertEquals(s.balls[i].display_x_, at.x, 3);
          assertEquals(s.balls[i].display_y_, at.y, 3);
        }
      } else {
        assertEquals(s.frameCount % 100 == 0 ? lastRounds + 1 : lastRounds, s.rounds);
        // One boid is added for each round past 16, so reaching 18 means two hundred-frame
        // boundaries have passed.
        assertEquals(10 + s.rounds - 16, s.flock.boids.size());
      }
      stoppedEarly(s.song2, frames);
      lastRounds = s.rounds;
      return s.rounds == 18;
    });
  }

  /** A closed player stops short of its end and stays there; its playing flag may stay up. */
  void stoppedEarly(AudioPlayer player, int frame) {
    // The position is fixed at frame 20; every later frame must report the same position, still
    // short of the end.
    if (frame == 20) closedAt = player.position();
    if (frame > 20) assertEquals(closedAt, player.position());
    assertTrue(player.position() < player.length());
  }

  @Test
  public void lastStagePlaysTheLastSoundAndTheBoidsFlyStraight() throws Throwable {
    eachFrame(s -> {
      if (frames++ == 0) s.rounds = 16;
      else if (frames == 2) {
        assertTrue(s.song3.isPlaying());
        s.rounds = 100;
      } else if (frames == 3) {
        assertTrue(s.song4.isPlaying());
        for (playforfreedom.Boid b : s.flock.boids) {
          assertEquals(0, b.maxforce, 0);
          // get() stores a copy, so the later equality checks compare against the velocity at
          // frame 3 and not against the live vector.
          velocities.add(b.velocity.get());
        }
      } else
        for (int i = 0; i < velocities.size(); i++)
          assertEquals(velocities.get(i), s.flock.boids.get(i).velocity);
      stoppedEarly(s.song3, frames);
      return frames == 60;
    });
  }

  /** A sketch that is never started, for the rules that need only its size. */
  static playforfreedom unstarted() {
    playforfreedom p = new playforfreedom();
    p.width = 1200;
    p.height = 400;
    return p;
  }

  @Test
  public void boidSteersOnlyForNeighboursInRange() {
    playforfreedom p = unstarted();
    playforfreedom.Boid boid = p.new Boid(100, 100);
    playforfreedom.Boid near = p.new Boid(110, 100);
    playforfreedom.Boid far = p.new Boid(300, 300);
    boid.velocity = new PVector(1, 0);
    near.velocity = new PVector(0, 1);
    ArrayList<playforfreedom.Boid> alone = new ArrayList<>(List.of(boid, far));
    // far is about 283 pixels away, so with only far as a neighbour all three forces are zero
    // vectors.
    assertEquals(0, boid.separate(alone).mag(), 0);
    assertEquals(0, boid.align(alone).mag(), 0);
    assertEquals(0, boid.cohesion(alone).mag(), 0);
    ArrayList<playforfreedom.Boid> flock = new ArrayList<>(List.of(boid, near, far));
    // near sits 10 pixels to the right, so separation points left and cohesion points right, each
    // with a magnitude of 0.03.
    assertEquals(new PVector(-0.03f, 0), boid.separate(flock));
    PVector align = boid.align(flock);
    assertTrue(align.y > 0 && align.x < 0);
    assertEquals(0.03f, align.mag(), 1e-6);
    assertEquals(new PVector(0.03f, 0), boid.cohesion(flock));
  }

  @Test
  public void boidWrapsAroundPastTheBorders() {
    playforfreedom p = unstarted();
    playforfreedom.Boid boid = p.new Boid(0, 0);
    // Each row is {from x, from y, to x, to y}. A boid wraps only once it is more than 20 pixels
    // past an edge and lands 20 pixels past the opposite one; a boid at exactly −20, 420 stays
    // put.
    float[][] fromTo = {{-21, 200, 1220, 200}, {1221, 200, -20, 200}, {600, -21, 600, 420},
        {600, 421, 600, -20}, {-20, 420, -20, 420}};
    for (float[] move : fromTo) {
      boid.location = new PVector(move[0], move[1]);
      boid.borders();
      assertEquals(new PVector(move[2], move[3]), boid.location);
    }
  }

  @Test
  public void edgesMorphingAndTriangulingSetTheDegreeStep() {
    playforfreedom p = unstarted();
    playforfreedom.Ball ball = p.new Ball(600, 200, 30);
    ball.edges(3);
    assertEquals(120, ball.degree_, 0);
    ball.edges(7);
    // 360 / 7 is truncated to 51.
    assertEquals(51, ball.degree_, 0);
    ball.morphing();
    assertEquals(120, ball.degree_, 0);
    for (float x : new float[] {110, 1090}) {
      ball.x_ = x;
      ball.morphing();
      // At the middle a ball gets 3 edges (120°); 10 pixels from either racket it gets 27 edges,
      // so 360 / 27 truncates to 13.
      assertEquals(360 / 27, ball.degree_, 0);
    }
    // Each row is {x, direction, degree}: a ball near the racket it is heading toward gets 120°,
    // and one near the racket it is leaving gets 13°.
    float[][] xDirectionDegree = {{1090, 1, 120}, {110, 1, 360 / 27}, {110, -1, 120}, {1090, -1, 360 / 27}};
    for (float[] c : xDirectionDegree) {
      ball.x_ = c[0];
      ball.direction_ = (int) c[1];
      ball.trianguling();
      assertEquals(c[2], ball.degree_, 0);
    }
  }
}
