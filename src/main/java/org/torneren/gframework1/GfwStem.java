/*
 * Holds one stem entry, a matcher string with gender, lexid, morphid and root, plus the GfwRule
 * list filled through add; toString prints the fields, then each rule on its own line.
 */
package org.torneren.gframework1;

import java.util.ArrayList;
import java.util.regex.Pattern;

/* A stem element: a matcher with gender, lexid, morphid, root,
   and a list of rules for its endings.
*/


public class GfwStem {
    String matcher;
    String gender;
    String lexid;
    String morphid;
    String root;
    String match;
    ArrayList<GfwRule> rules = new ArrayList<GfwRule>();
    Pattern pat;
    String morphid0;
    String root0;

    public GfwStem(String Matcher, String Gender,String Lexid, 
		   String Morphid, String Root) {
	matcher = Matcher;
	gender = Gender;
	lexid = Lexid;
	morphid = Morphid;
	root = Root;
	// match starts equal to matcher, and root0 and morphid0 copy root and morphid, so toString
	// shows match only when it differs.
	match = Matcher;
	root0 = Root;
	morphid0 = Morphid;
    }

    public GfwStem(String Matcher, String Gender,String Lexid, 
		   String Morphid) {
	matcher = Matcher;
	gender = Gender;
	lexid = Lexid;
	morphid = Morphid;
	// Without a root, both root and root0 are the empty string, not null.
	root = "";
	match = Matcher;
	root0 = "";
	morphid0 = Morphid;
    }

    public void add(GfwRule rule) {
	rules.add(rule);
    }

    public String toString() {
	String ans = "(GfwStem(matcher:"+matcher;
	if (match==null) {
	    ans += "ERROR: match=null";
	}
	else if (matcher!=null && !match.equals(matcher)) {
	    ans+=" , match:"+match;
	}
	String genderText = gender;
	// A null gender prints as empty, while a null lexid, morphid or root prints as null.
	if (gender==null) {
	    genderText="";
	}
	ans+=" , gender:"+genderText;
	ans+=" , lexid:"+lexid;
	ans+=" , morphid:"+morphid;
	ans+=" , root:"+root;
	ans+="\n";
	int n = rules.size();
	for (int i=0; i<n; i++) {
	    ans += " "+rules.get(i)+"\n";
	}
	return ans;
    }

}
