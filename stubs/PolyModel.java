/**
 * Stand-in for the client's 3D model, which is not part of this source. It keeps vertices and
 * faces and nothing for drawing: lighting and shading calls are recorded or ignored.
 */
public class PolyModel {

    public int vertexCount;
    public int[] vertexX;
    public int[] vertexY;
    public int[] vertexZ;
    public int[] vertexShade;
    public int faceCount;
    public int[][] faceVertices;
    public int[] faceFront;
    public int[] faceBack;
    public int[] faceTags;
    public int x;
    public int y;
    public int z;
    public int yaw;

    public PolyModel(int maxVertices, int maxFaces, boolean a, boolean b, boolean c, boolean d, boolean e) {
        vertexX = new int[maxVertices];
        vertexY = new int[maxVertices];
        vertexZ = new int[maxVertices];
        vertexShade = new int[maxVertices];
        faceVertices = new int[maxFaces][];
        faceFront = new int[maxFaces];
        faceBack = new int[maxFaces];
        faceTags = new int[maxFaces];
    }

    /**
     * Returns the vertex already at x, y, z, or appends one.
     */
    public int addVertex(int x, int y, int z) {
        for (int i = 0; i < vertexCount; i++) {
            if (vertexX[i] == x && vertexY[i] == y && vertexZ[i] == z) {
                return i;
            }
        }
        vertexX[vertexCount] = x;
        vertexY[vertexCount] = y;
        vertexZ[vertexCount] = z;
        return vertexCount++;
    }

    public int addFace(int count, int[] vertices, int front, int back) {
        faceVertices[faceCount] = java.util.Arrays.copyOf(vertices, count);
        faceFront[faceCount] = front;
        faceBack[faceCount] = back;
        return faceCount++;
    }

    public void setVertexShade(int vertex, int shade) {
        vertexShade[vertex] = shade;
    }

    public void setLighting(boolean smooth, int ambient, int diffuse, int x, int y, int z) {
    }

    public void setLight(int ambient, int diffuse, int x, int y, int z) {
    }

    public void clear() {
        vertexCount = 0;
        faceCount = 0;
    }

    /**
     * Returns count models laid out as a grid of cells, perRow to a row, each holding the faces
     * (with their vertices) whose first vertex lies in that cell.
     */
    public PolyModel[] split(int originX, int originZ, int cellWidth, int cellDepth, int perRow, int count, int maxVertices, boolean pickable) {
        int[] faces = new int[count];
        int[] cellOf = new int[faceCount];
        for (int f = 0; f < faceCount; f++) {
            int v = faceVertices[f][0];
            int cx = Math.max(0, Math.min(perRow - 1, (vertexX[v] - originX) / cellWidth));
            int cz = Math.max(0, (vertexZ[v] - originZ) / cellDepth);
            cellOf[f] = Math.min(count - 1, cx + cz * perRow);
            faces[cellOf[f]]++;
        }
        PolyModel[] models = new PolyModel[count];
        for (int i = 0; i < count; i++) {
            models[i] = new PolyModel(faces[i] * 4, faces[i], true, true, false, false, true);
        }
        for (int f = 0; f < faceCount; f++) {
            PolyModel model = models[cellOf[f]];
            int[] vertices = new int[faceVertices[f].length];
            for (int k = 0; k < vertices.length; k++) {
                int v = faceVertices[f][k];
                vertices[k] = model.addVertex(vertexX[v], vertexY[v], vertexZ[v]);
                model.vertexShade[vertices[k]] = vertexShade[v];
            }
            model.faceTags[model.addFace(vertices.length, vertices, faceFront[f], faceBack[f])] = faceTags[f];
        }
        return models;
    }

    public PolyModel copy(boolean a, boolean b, boolean c, boolean d) {
        PolyModel model = new PolyModel(vertexX.length, faceTags.length, true, true, false, false, true);
        for (int i = 0; i < vertexCount; i++) {
            model.addVertex(vertexX[i], vertexY[i], vertexZ[i]);
        }
        for (int f = 0; f < faceCount; f++) {
            model.faceTags[model.addFace(faceVertices[f].length, faceVertices[f], faceFront[f], faceBack[f])] = faceTags[f];
        }
        return model;
    }

    public void place(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void rotate(int pitch, int yaw, int roll) {
        this.yaw = (this.yaw + yaw) & 0xff;
    }
}
