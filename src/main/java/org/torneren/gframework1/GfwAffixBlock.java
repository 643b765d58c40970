/*
 * Collects GfwAffix elements of one block into a try list and an otherwise list. add routes each
 * element by the addToTry flag, which starts true, so setAddToTry(false) must come before the
 * otherwise elements are added; tryadd and othadd ignore the flag.
 */
package org.torneren.gframework1;

import java.util.ArrayList;

public class GfwAffixBlock {

    ArrayList<GfwAffix> tryrules = new ArrayList<GfwAffix>();
    ArrayList<GfwAffix> othrules = new ArrayList<GfwAffix>();
    /**
     * Boxed flag; a null set here makes the next add throw when it is unboxed.
     */
    Boolean addToTry = true;
    public static int numblock = 0;

    int blockid;
    String name;

    public GfwAffixBlock() {
	numblock++;
	blockid=numblock;
	name = ""+blockid;
    }

    /**
     * A named block leaves the shared counter alone and keeps blockid 0.
     */
    public GfwAffixBlock(String aName) {
	name = aName;
    }

    // switch between primary (try-!) and secondary (oth-wise) elements.
    public void setAddToTry(Boolean addToTryNow) {
	addToTry = addToTryNow;
    }

    public void add(GfwAffix rule) {
	if (addToTry) {
	    tryrules.add(rule);
	}
	else {
	    othrules.add(rule);
	}
    }

    public void tryadd(GfwAffix rule) {
	tryrules.add(rule);
    }

    public void othadd(GfwAffix rule) {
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
