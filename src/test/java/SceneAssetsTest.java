import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;

public class SceneAssetsTest {

    private static float[] scale(Mesh mesh) {
        final Transform transform = new Transform();
        mesh.getCompositeTransform(transform);
        final float[] m = new float[16];
        transform.get(m);
        return new float[] { m[0], m[5], m[10] };
    }

    @Test
    public void modelsAreReadWithTheirTextureAndScale() {
        final SceneAssets assets = new SceneAssets();

        // m1.my3 names texture 4 and a scale of 100 hundredths, stretched 1.4 across.
        final Mesh land = assets.loadModel("/m1.my3");
        assertSame(assets.textures[4], land.getAppearance(0).getTexture(0));
        assertArrayEquals(new float[] { 1.4f, 1, 1.4f }, scale(land), 1e-6f);

        // The car's model, read by the constructor, keeps its 0.02 scale in every direction.
        assertSame(assets.textures[0], assets.model.getAppearance(0).getTexture(0));
        assertArrayEquals(new float[] { 0.02f, 0.02f, 0.02f }, scale(assets.model), 1e-6f);
    }
}
