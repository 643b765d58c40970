/*
 * Groups GfwRule elements into a try list and an otherwise list; a GfwRule of type b wraps such a
 * block and prints it through this toString. add routes by addToTry, which starts true, so
 * setAddToTry(false) must precede the otherwise elements.
 */
package org.torneren.gframework1;

import java.util.ArrayList;

/* A block of rules, with a 'try' part and an
 * 'otherwise' part. */
public class GfwBlock {

    ArrayList<GfwRule> tryrules = new ArrayList<GfwRule>();
    ArrayList<GfwRule> othrules = new ArrayList<GfwRule>();
    Boolean addToTry = true;
    public static int numblock = 0;

    int blockid;
    String name;

    /**
     * An unnamed block takes the next value of the class-wide counter as both id and name, e.g.
     * the third one built this way is named 3.
     */
    public GfwBlock() {
	numblock++;
	blockid=numblock;
	name = ""+blockid;
    }

    public GfwBlock(String aName) {
	name = aName;
    }

    // switch between primary (try-!) and secondary (oth-wise) elements.
    public void setAddToTry(Boolean addToTryNow) {
	addToTry = addToTryNow;
    }

    public void add(GfwRule rule) {
	if (addToTry) {
	    tryrules.add(rule);
	}
	else {
	    othrules.add(rule);
	}
    }

    public void tryadd(GfwRule rule) {
	tryrules.add(rule);
    }

    public void othadd(GfwRule rule) {
	othrules.add(rule);
    }

    public String toString() {
	String ans = "(GfwBlock("+name+"): "+tryrules.size()+" try elements, "+
	    othrules.size()+" otherwise elements";
	ans += "\n";
	for (int i=0; i<tryrules.size(); i++) {
	    ans+=" try("+i+") = "+tryrules.get(i).comment+"\n";
	}
	for (int i=0; i<othrules.size(); i++) {
	    ans+=" oth("+i+") = "+othrules.get(i).comment+"\n";
	}
	ans += "GfwBlock("+name+"): end)\n";
	return ans;
    }
}
