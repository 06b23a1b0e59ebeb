/*
 * Builds a Car whose body mesh gets a second, additively blended, repeating texture loaded from an
 * image, placed on texture unit 1. Each physics update places the car by subtracting a curve point
 * just behind pathT from the nearest path point. It then turns that second texture with the car
 * group's rotation, pitch and roll, and signals contact while clamped.
 */
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.VertexArray;

public final class ReflectionNode
  extends Car
{
  public float[] offset = new float[3];
  
  public final void setFlags(boolean[] flags)
  {
    this.input = flags;
    // The caller's array becomes the input, so its first entry is set to true as well.
    this.input[0] = true;
    update();
  }
  
  public ReflectionNode(TrackCanvas canvas, int variant)
  {
    super(canvas);
    VertexArray texCoords = this.bodyMesh.getVertexBuffer().getTexCoords(0, null);
    // Unit 1 reads unit 0's coordinate array with its own scale.
    this.bodyMesh.getVertexBuffer().setTexCoords(1, texCoords, 0.0055555557F, null);
    Image2D image = null;
    try
    {
      image = (Image2D)Loader.load("/refl.png")[0];
    }
    catch (Exception e)
    {
      System.out.println(e);
    }
    // A failed load is only printed, so image is still null here.
    Texture2D reflection = new Texture2D(image);
    reflection.setBlending(Texture2D.FUNC_ADD);
    reflection.setWrapping(Texture2D.WRAP_REPEAT, Texture2D.WRAP_REPEAT);
    this.bodyMesh.getAppearance(0).setTexture(1, reflection);
    advanceSegment();
  }
  
  public final void updatePhysics()
  {
    updateVisuals();
    
    this.offset = GeometryMath.bezierPoint(this.pathT - 0.001F, this.pathSegment);
    updateCarTransform(this.nearestPoint[0] - this.offset[0], this.nearestPoint[1] - this.offset[1], this.nearestPoint[2] - this.offset[2]);
    Transform transform = new Transform();
    this.carGroup.getCompositeTransform(transform);
    float[] matrix = new float[16];
    transform.get(matrix);
    // drop the translation so the reflection texture only follows the rotation
    matrix[11] = 0.0F;
    matrix[7] = 0.0F;
    matrix[3] = 0.0F;
    transform.set(matrix);
    // Pitch and roll are in radians; postRotate takes degrees.
    transform.postRotate((float)Math.toDegrees(this.pitch), 1.0F, 0.0F, 0.0F);
    transform.postRotate(-(float)Math.toDegrees(this.roll), 0.0F, 0.0F, 1.0F);
    this.bodyMesh.getAppearance(0).getTexture(1).setTransform(transform);
    // Clamped against the track's edge signals contact; off the edge the signal is re-armed.
    if (this.clamped) {
      this.world.signalContact();
    } else {
      this.world.contactArmed = true;
    }
  }
}
