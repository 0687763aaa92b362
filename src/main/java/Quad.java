/**
 * Plain holder of four package-visible int values, with no methods.
 */
public class Quad {
    int first;
    int second;
    int third;
    int fourth;
}
