/**
 * Keeps static load state and two 50-slot caches. As written, loadResource returns null for every
 * name.
 */
public class ResourceLoader
{

    public static final byte[] loadResource(String name)
    {
        return null;
    }

    static Runnable onComplete = null;
    static String statusText = null;
    private static String stringCache[] = new String[50];
    private static byte byteCache[][] = new byte[50][];

}
