/*
 * Static string table: load reads a resource of consecutive UTF strings into a vector and adds to
 * count, and get returns an entry by index, so load must run before any get.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

final public class Texts
{
    private static Vector strings;
    public static int    count;

    public static void load(String filename)
    {
        DataInputStream datainputstream = null;
        InputStream inputstream = null;
        Class class1 = Runtime.getRuntime().getClass();
        try
        {
            inputstream = class1.getResourceAsStream(filename);
            strings = new Vector();
            datainputstream = new DataInputStream(inputstream);
            String s = null;
            // The loop ends when readUTF throws at the end of the stream; that exception is caught
            // below, and the strings read so far are kept.
            while((s = datainputstream.readUTF()) != null)
            {
                strings.addElement(s);
                count++;
            }
        }
        catch(Exception e)
        {
            System.out.println(e.getMessage());
        }
        try
        {
            datainputstream.close();
        }
        catch(Exception e) { }
    }

    public static String get(int i)
    {
        return (String) strings.elementAt(i);
    }
}
