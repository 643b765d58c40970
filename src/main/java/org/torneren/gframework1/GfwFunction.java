package org.torneren.gframework1;

import java.util.ArrayList;

/* A GfwTable-Function is a name, and 1 or more
 * patterns.
 */
public class GfwFunction {
    String name;
    // 'source0','target0' are the original pattern-replacement 
    // pairs from the ruleset.
    // 'source' holds each source pattern wrapped in parentheses,
    // 'target' holds the targets.
    ArrayList<String> source0 = new ArrayList<String>();
    ArrayList<String> target0 = new ArrayList<String>();
    ArrayList<String> source = new ArrayList<String>();
    ArrayList<String> target = new ArrayList<String>();
    // The optional comments of the definition;
    // a missing comment is stored as an empty string.
    ArrayList<String> comment = new ArrayList<String>();
    String s1;    // the most recent source pattern
    //
    public GfwFunction(String aName) {
	name = aName;
    }
    /**
     * All five lists grow together, so index i refers to the same definition in each.
     */
    public void add(String source_String, String target_String,
		    String comment_String) {
        source0.add(source_String);
        target0.add(target_String);
	// wrap the source pattern in a group
	String s = "("+source_String+")";
	source.add(s);
        target.add(target_String);
	if (comment_String==null) {
	    comment_String = "";
	}
        comment.add(comment_String);
	// s1 tracks only the last added source.
	s1 = s;
    }

    public String toString() {
	String ans = "(GfwFunction(name:"+name+")=\n";
	int n = source.size();
	for (int i=0;i<n;i++) {
	    String s0 = source0.get(i);
	    String t0 = target0.get(i);
	    String s = source.get(i);
	    String t = target.get(i);
	    ans += " source0:"+s0;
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
