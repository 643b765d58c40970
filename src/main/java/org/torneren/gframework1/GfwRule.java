/*
 * Builds regex rewrite rules from a ruleset entry: the main constructor turns source and target
 * into a match pattern s1 and a replacement s2, adds left and right context as extra groups, and
 * picks the type from the optional flag. The other constructors wrap it to mark final rules or
 * carry affix data, or build affix (x, a, s) and block (b) entries. toString dumps the set fields
 * and explain renders a rule as s1a -> s2a with its conditions.
 */
package org.torneren.gframework1;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/* A rule: a source pattern (s1) and a target
 * replacement (s2), with optional left and right context.
 */

public class GfwRule {
    String type;
    String name;
    String source;
    String target;
    String morphid;
    String lexid;
    String root;
    String lcontext;
    String rcontext;
    String optional;
    String comment;
    String s1;
    String s2;
    String s1a;
    String s2a;
    Pattern pat;
    /**
     * Copies of morphid and root as given to the constructor; toString shows root0 beside root.
     */
    String morphid0;
    String root0;
    boolean finalRule = false;
    GfwBlock block = null;
    String affix = null;  // used if this is an affix
    String vlexid = null;
    GfwAffix affixObj = null;

    public GfwRule(String  source,String target, String morphid, 
		   String lexid, String root, String lcontext, 
		   String rcontext, String optional, String comment,
		   String final_rule) {
	this(source,target,morphid,lexid,root,lcontext,rcontext,optional,
	     comment);
	    // Any non-empty final_rule marks the rule final; null or empty leaves finalRule false.
	    if (final_rule==null) {
		return;
	    }
	    else if (final_rule.equals("")) {
		return;
	    }
	    else {
		finalRule = true;
	    }
	}

	/** GFW Rule with Affix info. */
	public GfwRule(String  source,String target, String morphid, 
		       String lexid, String root, String lcontext, 
		       String rcontext, String optional, String comment,
		       String final_rule, String affix,String vlexid) {
	    this(source,target,morphid,lexid,root,lcontext,rcontext,optional,
		 comment);
	    this.affix = affix;
	    this.vlexid = vlexid;
	    if (final_rule==null) {
		return;
	    }
	    else if (final_rule.equals("")) {
		return;
	    }
	    else {
		finalRule = true;
		// Only this affix form prints the rule when it is final.
		System.out.println(toString());
	    }
	}


    /* Rule constructor. This is the usual way that rules are generated.
     */
    public GfwRule(String  source,String target, String morphid, 
		   String lexid, String root, String lcontext, 
		   String rcontext, String optional, String comment) {
	this.source = source;
	this.target = target;
	this.morphid = morphid;
	this.lexid = lexid;
	this.root = root;
	this.lcontext = lcontext;
	this.rcontext = rcontext;
	this.optional = optional;
	this.comment = comment;	    
	this.morphid0 = morphid;
	this.root0 = root;
	// Handle the submatching, etc.

	s1 =  source;
	s2 =  target;

	// surround source by parens unless it already has a
	// capturing group.
	if (!s1.matches(".*(?<![@])\\((?!\\?).*")) {
	    s1 = "("+s1+")";
	}
	// If we have left-context, we need to incorporate it
	if (lcontext!=null) {
	    s1 =  "("+lcontext+")"+s1;
	    // increment $ references here.
	    String regex = "\\$(\\d)";
	    Pattern pat = Pattern.compile(regex);
	    Matcher mat = pat.matcher(s2);
	    StringBuffer sb = new StringBuffer();
	    while(mat.find()) {
		String g = mat.group(1);
		int n = Integer.parseInt(g);
		n++;
		// The escaped dollar makes appendReplacement write a literal $n instead of reading a
		// group.
		String repl = "\\$"+n;
		mat.appendReplacement(sb,repl);
	    }
	    mat.appendTail(sb);
	    s2 = sb.toString();
	    s2 = "$1" + s2;
	}
	// Right context is added as the group after the source group, $2, or $3 when left context took
	// group 1; e.g. source a, rcontext y, target b gives (a)(y) and b$2.
	if (rcontext!=null) {
	    String lastgroup;
	    if (lcontext!=null) {
		lastgroup = "$3";
	    }
	    else {
		lastgroup = "$2";
	    }
	    s1 += "("+rcontext+")";
	    // keep the right-context in s2.
	    s2 += lastgroup;
	}
	// Set type 
	type="r";
	// Only the first character is read, so optional must be non-empty; Y or y gives ro, d or D
	// gives rdrop, anything else stays r.
	if (optional!=null) {
	    // the first character selects the type
	    char firstChar = optional.charAt(0);
	    if (firstChar=='Y' || firstChar=='y') {
		type = "ro";
	    }
	    else if (firstChar=='d' || firstChar=='D') {
		type = "rdrop";
	    }
	}
	// The finished pattern and replacement are kept for explain.
	s1a=s1;
	s2a=s2;
    }  // ctor for rules

    /** Rule holding affix data of type x, a or s. */
    public GfwRule(String Type, String nameToMatch) {
	type = Type;
	if (type.equals("x")) {
	    // nameToMatch is the morphid to be replaced.
            morphid = nameToMatch;
	    morphid0 = morphid;
	
	}
	else if (type.equals("a")) {
	    name = nameToMatch;
	}
	else if (type.equals("s")) {
	    name = nameToMatch;
	}
	else {
            // An unknown type is reported but still stored.
            System.out.println("GfwRule. 'type' should be x,a, or s, not "+type);
        }
    }

    /** Rule holding a block of rules. */
    public GfwRule(GfwBlock block) {
	this.block = block;
	type = "b";
    }

    public String toString() {
	String ans = "(GfwRule(type:"+type;
	if (type.equals("b")) {
	    ans += "\n";
	    ans += block;
	    ans += "GfwRule-end)\n";
	    return ans;
	}
	else if (type.equals("affix")) {
	    ans += affixObj;
	    return ans;
	}
	if (name!=null && !name.equals("")) {
	    ans += ",name:"+name;
	}
	if (source!=null && !source.equals("")) {
	    ans += ",source:"+source;
	}
	if (target!=null && !target.equals("")) {
	    ans += ",target:"+target;
	}
	if (morphid!=null && !morphid.equals("")) {
	    ans += ",morphid:"+morphid;
	}
	if (lexid!=null && !lexid.equals("")) {
	    ans += ",lexid:"+lexid;
	}
	if (root0!=null && !root0.equals("")) {
	    ans += ",root0:"+root0;
	}
	if (root!=null && !root.equals("")) {
	    ans += ",root:"+root;
	}
	if (lcontext!=null && !lcontext.equals("")) {
	    ans += ",lcontext:"+lcontext;
	}
	if (rcontext!=null && !rcontext.equals("")) {
	    ans += ",rcontext:"+rcontext;
	}
	if (optional!=null && !optional.equals("")) {
	    ans += ",optional:"+optional;
	}
	if (s1!=null && !s1.equals("")) {
	    ans += ",s1:"+s1;
	}
	if (s2!=null && !s2.equals("")) {
	    ans += ",s2:"+s2;
	}
	if (s2a!=null && !s2a.equals(s2)) {
	    ans += ",s2a:"+s2a;
	}
	if (comment!=null && !comment.equals("")) {
	    ans += ",comment:"+comment;
	}
	ans += ")";
	return ans;
    }

/**
 * E.g. s1a (a), s2a b, lexid L and optional Y render as (a) -> b for L [OPTIONAL], then the
 * comment in parentheses if set; types s, a and x give an empty string.
 */
public String explain() {
String ans="";
if (type.equals("r") || type.equals("ro") || type.equals("rdrop")) {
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
    // A condition after the first gets a leading comma, detected by forclause no longer being
    // exactly " for ".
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
    if (type.equals("rdrop")) {
	forclause += " [DROP]";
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
    * Shows that String.replace is literal: replacing one backslash hits each backslash, while the
    * two-backslash target matches the pair as one unit.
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
