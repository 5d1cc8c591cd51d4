/*
 * Moves a point in a straight line from a start to a target at a rate set by stepCount, clamping
 * each axis so it does not run past the target. start must be called first: it stores the
 * endpoints and scales the direction so the longer axis moves one unit per step. advance then
 * moves the position by steps times direction times dt. getX, getY and isAtTarget read the
 * position truncated toward zero.
 */
package app.animation;

public class PathMover {

  private float currentX;
  private float currentY;
  private int startX;
  private int startY;
  private int targetX;
  private int targetY;
  private float stepX;
  private float stepY;
  private int steps;
  private int updateCount;

  public boolean isAtTarget() {
    return ((int) currentX) == targetX && ((int) currentY) == targetY;
  }

  public int getX() {
    return ((int) currentX);
  }

  public int getY() {
    return ((int) currentY);
  }

  public void start(int fromX, int fromY, int toX, int toY, int stepCount) {

    startX = fromX;
    startY = fromY;

    currentX = fromX;
    currentY = fromY;

    targetX = toX;
    targetY = toY;

    this.steps = stepCount;

    int deltaX = targetX - startX;
    int deltaY = targetY - startY;

    float greatestDelta = Math.max(Math.abs(deltaX), Math.abs(deltaY));

    // From (0,0) to (10,5) the larger delta is 10, giving steps of 1 and 0.5; with stepCount 20
    // and dt 0.1, advance adds 2 and 1. Equal endpoints leave both steps at 0.
    stepX = greatestDelta > 0 ? (float) deltaX / greatestDelta : 0f;
    stepY = greatestDelta > 0 ? (float) deltaY / greatestDelta : 0f;

  }

  public void advance(float dt) {

    currentX += ((float) steps * stepX * dt);
    currentY += ((float) steps * stepY * dt);

    // stay within targets
    if (startX < targetX ? ((int) currentX > targetX) : ((int) currentX < targetX)) {
      currentX = targetX;
    }
    if (startY < targetY ? ((int) currentY > targetY) : ((int) currentY < targetY)) {
      currentY = targetY;
    }

    updateCount++;

  }

  @Override
  public String toString() {
    return "tbd";
  }

}
