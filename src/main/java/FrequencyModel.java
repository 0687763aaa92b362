/**
 * Key stream for packet ids: a xorshift generator whose 128-bit state is the four seeds, so two
 * models made from the same seeds give the same keys.
 */
public class FrequencyModel {

    private int a;
    private int b;
    private int c;
    private int d;

    public FrequencyModel(int[] seed) {
        a = seed[0];
        b = seed[1];
        c = seed[2];
        d = seed[3];
        if ((a | b | c | d) == 0) {
            d = 1;
        }
    }

    public final int nextKey() {
        int t = a ^ (a << 11);
        a = b;
        b = c;
        c = d;
        d = d ^ (d >>> 19) ^ t ^ (t >>> 8);
        return d;
    }
}
