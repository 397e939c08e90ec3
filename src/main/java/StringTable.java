/*
 * Holds the lines of a UTF-8 text resource in a static array shared by all instances, looked up by
 * line number.
 */
import java.util.Vector;

public class StringTable {
	
	private static byte pad = 0;
	private static String[] lines;
	
	public void load(byte[] data) {
		try {
			Thread.sleep(1);
			lines = split(new String(data, "UTF-8"), '\n');
		} catch (Exception e) {
			// On any failure the previously loaded lines stay in place.
			return;
		}
	}
	
	public static String get(int index) {
      return lines[index];
   }
	
	public String[] split(String original, char splitChar){
	    int pos = 0, start = 0;
	    int originalLength = original.length();

	    Vector nodes = new Vector();
	    while((pos = original.indexOf(splitChar, start)) != -1) {
	        nodes.addElement(original.substring(start, pos));
	        start = ++pos;
	    }
	    // Empty pieces between consecutive separators are kept, but nothing is added after a final
	    // separator, so a, newline, newline, b, newline gives a, an empty string and b.
	    if ((originalLength - start) > 0) {
	        nodes.addElement(original.substring(start, originalLength));
	    }

	    String [] parts = new String[nodes.size()];
	    nodes.copyInto(parts);
	    nodes = null; 
	    original = null;
	    System.gc();
	    return parts;				
	}
	
}
