/**
 * Holds parsed values in public fields for other code to read and write, and has no behaviour of
 * its own. Every field starts at zero, false or null, except value18 and value27, which start at
 * -1. The three int arrays hold 10, 10 and 12 entries.
 */
final class ParseState {

   public long longValue;

   public String text;

   public int value1;

   public int value2;

   public int value3;

   public int value4;

   public int value5;

   public int value6;

   public int value7;

   public int value8;

   public int value9;

   public int value10;

   public int[] firstList = new int[10];

   public int[] secondList = new int[10];

   public int[] thirdList = new int[12];

   public String secondText;

   public int value11;

   public int value12;

   public int value13;

   public int value14;

   public int value15;

   public int value16;

   public int value17;

   public int value18 = -1;

   public int value19;

   public int value20;

   public int value21;

   public int value22;

   public int value23;

   public int value24;

   public int value25;

   public int value26;

   public boolean flag = false;

   public int value27 = -1;

   public int value28;
}
