/*
 * Constant lookup tables held in public static arrays; the private constructor keeps the class
 * from being instantiated.
 */
package unnamed;

final public class Tables
{
    /**
     * Holds 21 entries, one more than roadSets.
     */
    public final static int[] enemyCounts =
    {
        5,5,5,5,5,5,5,6,5,5,6,6,6,6,7,7,6,7,6,8,15
    };

    /**
     * Twenty entries that cycle 0, 1, 2, 3 in turn.
     */
    public final static int[] roadSets =
    {
        0,1,2,3,0,1,2,3,0,1,2,3,0,1,2,3,0,1,2,3
    };

    /**
     * Uses long elements and holds 18 entries.
     */
    public final static long[] durations =
    {
        200,20,20,1,1,1,0,1,1,0,20,0,20,20,20,20,20,20
    };

    public final static int[] tileOffsets =
    {
        1,0,18,1,0,0,1,18,0,1,36,0,0,36,0,0,54,0,0,0,0,
        0,18,0,1,18,18,0,36,18,0,54,18,1,36,18,1,36,18,
        1,36,18,0,0,18,0,18,18,0,0,36,0,18,36,0,36,36,0,
        54,36,0,72,36,0,90,36,0,108,36,0,126,36,0,0,54,
        0,18,54,0,36,54,0,54,54,0,72,54,0,90,54,0,108,
        54,0,126,54,0,0,72,0,18,72,0,36,72,0,54,72,0,72,
        72,0,90,72,0,108,72,0,126,72,0,0,90,0,18,90,0,
        36,90,0,54,90,0,72,90,0,90,90,0,108,90,0,126,90
    };

    public final static int[] spriteOffsets =
    {
        0,0,0,0,18,0,0,36,0,0,54,0,0,72,0,0,90,0,0,108,0,
        0,0,24,0,18,24,0,36,24,0,54,24,0,72,24,0,90,24,0,
        108,24,0,0,48,0,18,48,0,36,48,0,54,48,0,72,48,0,
        90,48,0,108,48,0,0,72,0,18,72,0,36,72,0,54,72,0,
        72,72,0,90,72,0,108,72,1,0,0,1,18,0,1,36,0,1,0,
        24,1,18,24,1,36,24,2,0,0,2,18,0,2,36,0,2,0,24,2,
        18,24,2,36,24
    };

	private Tables()
	{
	}
}
