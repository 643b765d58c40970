package org.torneren.gframework1;

import java.util.ArrayList;

/* A GfwTable-Mapping is a name, and 1 or more
 * patterns.
 */
public class GfwMapping {
    String name;
    // 'source0','target0' are the original pattern-replacement 
    // pairs from the ruleset; 'source' and 'target' hold
    // the patterns as used.
    ArrayList<String> source0 = new ArrayList<String>();
    ArrayList<String> target0 = new ArrayList<String>();
    ArrayList<String> source = new ArrayList<String>();
    ArrayList<String> target = new ArrayList<String>();
    // not used within this class.
    ArrayList<String> from = new ArrayList<String>();
    ArrayList<String> to = new ArrayList<String>();
    String tranfrom;
    String tranto;
    //
    public GfwMapping(String aName) {
	name = aName;
    }
    /**
     * Source and target start equal to source0 and target0, so toString shows only later changes.
     */
    public void add(String source_String, String target_String) {
        source0.add(source_String);
        target0.add(target_String);
        source.add(source_String);
        target.add(target_String);
    }

    public String toString() {
	String ans = "(GfwMapping(name:"+name+")=\n";
	ans += "tranfrom:"+tranfrom;
	ans += " , tranto:"+tranto+"\n";
	int n = source.size();
	for (int i=0;i<n;i++) {
	    String s0 = source0.get(i);
	    String t0 = target0.get(i);
	    String s = source.get(i);
	    String t = target.get(i);
	    ans += " source0:"+s0;
	    // Extra fields are printed only when the used pattern differs from the original.
	    if (!s0.equals(s)) {
		// show changes, if any
		ans += ", source:"+s;
	    }
	    ans += ", target0:"+t0;		
	    if (!t0.equals(t)) {
		// show changes, if any
		ans += ", target:"+t;
	    }
	    ans+="\n";
	}
	return ans;
    }
}
