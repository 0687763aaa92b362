import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the client's 3D scene, which is not part of this source: it only keeps the list
 * of models added to it. Colours are plain 0xRRGGBB.
 */
public class Scene {

    public final List<PolyModel> models = new ArrayList<PolyModel>();

    public static int rgb(int red, int green, int blue) {
        return Renderer.rgb(red, green, blue);
    }

    public int resolveColor(int color) {
        return color & 0xffffff;
    }

    public void addModel(PolyModel model) {
        models.add(model);
    }

    public void clear() {
        models.clear();
    }
}
