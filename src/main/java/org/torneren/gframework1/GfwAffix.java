package org.torneren.gframework1;

import java.util.regex.Pattern;

public class GfwAffix {
    // these are set in all cases
    int affixid;  // each affix is given a different id.
    String majortype;  // affix, rule, macro, block
    // these may or may not be set, depending on the type of the affix.
    String type;   // this is used for affixes and rules (x,a,ro,r,...)
                   // It is not used for macros or blocks.
    String name;   // for macros.
    String source;
    String target;
    String morphid;
    String lexid;
    String root;
    String lcontext;
    String rcontext;
    String optional;
    String comment;
    // these are used for normal rules ('r','ro')
    String s1;
    String s2;
    String s1a;
    String s2a;
    Pattern pat;
    String morphid0;
    String root0;
    boolean finalRule = false;
    // these are used for affix rules with types s,x,a.
    String add;  // the 'add' element; it is the adjoined stuff
    String stem; // the 'stem' element.
    String pre;  // the 'pre' element.
    String vlexid;
    String affix;  // 'add' without its first character
    GfwRule rule = null;
    // these are used for block affixes 
    GfwAffixBlock block = null;
// initialStemForm is an additional form added (before a block in try).
public void set_initialStemForm(String s) {
    initialStemForm = s;
}
public void initStemForm()  {
    initialStemForm = null;
}
String initialStemForm = null;

    /** Constructor for a GfwAffix, based on a rule table entry. */
    public GfwAffix(String  majtype, 
		    String  Add,
		    String  Stem,
		    String  Lexid, String Vlexid, String Root,
		    String  Pre, String Comment) {
	majortype = majtype;
	add = Add;
	stem = Stem;
	lexid = Lexid;
	vlexid = Vlexid;
	root = Root;
	pre = Pre;
	comment = Comment;
	//
	source = "^(.*)$";
	// The whole-string group is kept and the add text appended, so a stem "x" with add "ya"
	// becomes "xya".
	target = "$1" + add;
	//
	optional = null;
	lcontext = null;
	rcontext = null;
        //
	// the affix is 'add' without its leading character.
	if (add!=null && add.length()>1) {
	    affix = add.substring(1);
	}
    }  // ctor for affixes

    /** Constructor for rule elements. */
    public GfwAffix(String type, 
		    String Source,
		    String Target,
		    String Lexid, String Affix, String Root, 
		    String Comment) {
         // Only majortype "rule" is accepted; anything else ends the program, and a null type
         // throws before the check.
         if (!type.equals("rule")) {
	     System.out.println("GfwAffix: expected majortype = rule. c="+Comment);
	     System.exit(1);
	 }
	 majortype = type;
	 source = Source;
	 target = Target;
	 lexid = Lexid;
	 affix = Affix;
	 root = Root;
	 comment = Comment;	
    }  // ctor for rule element.


    /**
     * Macro elements set only majortype, name and add; source and target stay null.
     */
    public GfwAffix(String majtype,
		    String  Name,
		    String  Add) {
	// handle macro elements.
	majortype = majtype;
	name = Name;
	add = Add;
    }  // ctor for macro element.

    /**
     * A block affix carries only its block; type stays null, so explain() would throw on it.
     */
    public GfwAffix(GfwAffixBlock affixBlock) {
	majortype = "block";
	block = affixBlock;
    }


    public String toString() {
	String ans="(GfwAffix("+affixid+","+majortype;
	if (comment!=null && !comment.equals("")) {
	    ans += ",comment:"+comment;
	}
	ans+=")";
	return ans;
    }

    /** Show the rule, rule-like construct, in a compact form. */
    public String explain() {
	String ans="";
	// Type must be set before this call; the constructors never set it, so a null type throws
	// here.
	if (type.equals("r") || type.equals("ro")) {
	    // For rules, display these in the form:
	    //    <s1>  -->  <s2>  <forclause>
	    String sText = s1a;
	    String tText = s2a;
	    if (sText==null || sText.equals("")) {
		sText="<NOTHING>";
	    }
	    if (tText==null || tText.equals("")) {
		tText="<NOTHING>";
	    }
	    String forclause="";
	    // Morphid, lexid and root are joined in that order after " for ", separated by commas.
	    if (morphid!=null || lexid!=null || root!=null) {
		forclause= " for ";
	    }
	    if (morphid!=null) {
		forclause+=morphid;
	    }
	    if (lexid!=null) {
		if (!forclause.equals(" for ")) {
		    forclause += ", ";
		}
		forclause += lexid;
	    }
	    if (root!=null) {
		if (!forclause.equals(" for ")) {
		    forclause += ", ";
		}
		forclause += root;
	    }
	    if (type.equals("ro")) {
		forclause += " [OPTIONAL]";
	    }
	    ans=sText+" -> "+tText+forclause+" ";
	    if (comment!=null) {
		ans+="("+comment+")";
	    }
	}
	else if (type.equals("s") || type.equals("a") || type.equals("x")) {
	    // nothing is shown for these types.
	}
	else {
	    ans="unknown rule: \t"+toString();
	}
	return ans;
    }

    /**
     * Standalone check of how backslash replacement behaves on a root string; not used by the rule
     * code.
     */
    public static void main(String[] args) {
	String root = "Y\\\\i";
	root = "^`v\\\\id;/a$";
	System.out.println("root="+root);
	System.out.println("Index="+root.indexOf("\\\\"));
	String root1 = root.replace("\\","X");
	System.out.println("root1="+root1);
	String root2 = root.replace("\\\\","X");
	System.out.println("root2="+root2);
	String root3 = root.replace("\\\\","\\\\\\");
	System.out.println("root3="+root3);
    }
}
