package org.torneren.gframework1;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class GFrameWork extends DefaultHandler {

    // Global Data
    private static OutputStreamWriter out;

	// phase 1 rule data structures
    private ArrayList<GfwStem> orderedStemtypes;  // ordered list of stems in order of appearance in XML file
    private HashMap<String,ArrayList<GfwRule>> rulesets;
    private HashMap<String,ArrayList<GfwAffix>> affixsets;
    private HashMap<String,GfwMacro> macros;
    private ArrayList<GfwMacro> macroList;
    private HashMap<String,GfwMapping> maps;
    private HashMap<String,GfwFunction> functions;

    // internal state variables for phase 1 data
    private GfwStem stem_state;
    private String affixsetCurName;
    private String ruleset;
    private GfwMapping mapping_state;
    private GfwFunction function_state;

    // phase 2 run time data
    private HashMap<String,ArrayList<String>> histories;
    private ArrayList<GfwRule> steps;
    private HashMap<String,ArrayList<String>> allforms;

    // constants for conjugation and declension
    public final static String[] cases = {"1","v","2","3","4","5","6","7"};
    public final static String[] numbers = {"s","d","p"};
    public final static String[] persons = {"3","2","1"};
    public String decline1_stem = "";
    public String conjugate1_stem = "";

    // internal variables for phase 1 block parsing
    private boolean exitRulesetFlag;   // true => stop applying the current rule list
    private boolean derivationChangedFlag;  // true if the last derivation step applied a rule
    private Stack<GfwBlock> parseBlockStack;
    private Stack<GfwAffixBlock> parseAffixBlockStack;
	private boolean affixesElementFlag;
	
	// all affix objects, numbered in order of creation
	ArrayList<GfwAffix> allAffixObjects;
	int affixidCount;
	
	// Resets the initial stem form of every affix object before a participle derivation.

	public void initAffixStemForms() {
		for (int i = 0; i < allAffixObjects.size(); i++) {
			 allAffixObjects.get(i).initStemForm();
		}
	}

    // ---------------------------------------------------

	public ArrayList<GfwStem> get_orderedStemtypes() {
		return orderedStemtypes;
	}

	public HashMap<String,ArrayList<GfwRule>> get_rulesets() {
		return rulesets;
	}

	public HashMap<String,ArrayList<GfwAffix>> get_affixsets() {
		return affixsets;
	}


	public HashMap<String,GfwMacro> get_macros() {
		return macros;
	}


	public HashMap<String,GfwMapping> get_maps() {
		return maps;
	}


	public HashMap<String,GfwFunction> get_functions() {
		return functions;
	}


	public ArrayList<GfwMacro> get_macroList() {
		return macroList;
	}



	// -------------------------------------------------------
	// ************************************************************
	// Constructor
	// *****************************************************************
    public GFrameWork(String rulefile) {
        // Instantiate the Factory
        SAXParserFactory factory = SAXParserFactory.newInstance();

        try {

		// Define data structures
		orderedStemtypes = new ArrayList<GfwStem>();
		rulesets = new HashMap<String,ArrayList<GfwRule>>();
		affixsets = new HashMap<String,ArrayList<GfwAffix>>();
		macros = new HashMap<String,GfwMacro>();
		macroList = new ArrayList<GfwMacro>();
		maps = new HashMap<String,GfwMapping>();
		functions = new HashMap<String,GfwFunction>();

		// internal state variables
		stem_state = null;
		affixsetCurName = "";
		ruleset = "";
		mapping_state = null;
		function_state = null;

		parseBlockStack = new Stack<GfwBlock>();
		parseAffixBlockStack = new Stack<GfwAffixBlock>();
		affixesElementFlag = false;
		
		allAffixObjects = new ArrayList<GfwAffix>();
		affixidCount = 0;

            // out is static, so every instance writes through the same writer to standard output.
            out = new OutputStreamWriter(System.out, "UTF8");

            // read the file, dropping DOCTYPE lines
	StringBuilder sb = new StringBuilder();
        BufferedReader reader = new BufferedReader(new FileReader(rulefile));
        String textin = null;
        String nl = System.getProperty("line.separator");
        while((textin=reader.readLine())!=null)
        {	if(!textin.contains("<!DOCTYPE"))
	  {
            sb.append(textin);
            sb.append(nl);
	  }
        }
        reader.close();
	
	// Every pair of backslashes in the file text becomes "~" before SAX sees it, so rule patterns
	// written with a doubled backslash reach the compiler as "~". Only this constructor does this;
	// the (rulefile, dir) constructor parses the file as is, so the same file can give different
	// rules.
	String xmlRecords = sb.toString().replace("\\\\", "~");

        InputSource is = new InputSource();
        is.setCharacterStream(new StringReader(xmlRecords));
                                                               
            SAXParser saxParser = factory.newSAXParser();

            saxParser.parse(is, this);
	    
		// compile stuff
		compile_mappings();
		compile_functions();
		compile_rulesets();
		compile_stems();


            } catch (Throwable t) {
                t.printStackTrace();
                throw new RuntimeException(t);
            }


    }

    // -------------------------------------------------------

    public GFrameWork(String rulefile, String dir) {
        // Instantiate the Factory
        SAXParserFactory factory = SAXParserFactory.newInstance();

        try {

		// Define data structures
		orderedStemtypes = new ArrayList<GfwStem>();
		rulesets = new HashMap<String,ArrayList<GfwRule>>();
		affixsets = new HashMap<String,ArrayList<GfwAffix>>();
		macros = new HashMap<String,GfwMacro>();
		macroList = new ArrayList<GfwMacro>();
		maps = new HashMap<String,GfwMapping>();
		functions = new HashMap<String,GfwFunction>();

		// internal state variables
		stem_state = null;
		affixsetCurName = "";
		ruleset = "";
		mapping_state = null;
		function_state = null;

		parseBlockStack = new Stack<GfwBlock>();
		parseAffixBlockStack = new Stack<GfwAffixBlock>();
		affixesElementFlag = false;
		
		allAffixObjects = new ArrayList<GfwAffix>();
		affixidCount = 0;

            out = new OutputStreamWriter(System.out, "UTF8");

            SAXParser saxParser = factory.newSAXParser();

            saxParser.parse(new File(dir + "/" + rulefile), this);
	    
		// compile stuff
		compile_mappings();
		compile_functions();
		compile_rulesets();
		compile_stems();


            } catch (Throwable t) {
                t.printStackTrace();
                throw new RuntimeException(t);
            }


    }



	// Compile all components

	// compile maps
	private void compile_mappings() {
		// mappings have a list of source, target pairs
		Set<String> mapkeys = maps.keySet();
		Iterator<String> it = mapkeys.iterator();
		while (it.hasNext()) {
			String key = it.next();
			GfwMapping map = maps.get(key);
			int n = map.source0.size();
			for (int i = 0; i < n; i++) {
			  String s = map.source0.get(i);
			  String s1 = expand_macro_value(s); 
			   map.source.set(i,s1);
			   s = map.target0.get(i);
			   s1 = expand_macro_value(s); 
			   map.target.set(i,s1);
			}
			// prepare "from" and "to" collections
			for (int i = 0; i < n; i++) {
			   String s = map.source.get(i);
			   String t = map.target.get(i);
			   int ns = s.length();
			   int nt = t.length();
			   String a = s;
			   String b = t;
			   // When source and target differ in length, the target is stretched to the source
			   // length so each source character has a target character. With a one-character
			   // target, "abc"->"x" gives "xxx". When the source length is a multiple of the
			   // target length, "abcd"->"xy" gives m=2 and "xxyy". Otherwise the target is kept as
			   // is and the lengths stay unequal.
			   if (ns != nt) {
				// lengths of s and t differ
				if (nt == 1) {
					// replicate t ns times
					
					   StringBuffer sb = new StringBuffer();                   
					   for (int j = 0; j < ns; j++) {
						sb.append(t);
					   }
					   b = sb.toString();
				} else if (ns % nt == 0) {
					// repeat each character of t ns/nt times

					int m = ns / nt;
					StringBuffer sb = new StringBuffer();                   
					for (int j1 = 0; j1 < t.length(); j1++) {
						for (int j2 = 0; j2 < m; j2++) {
							sb.append(t.charAt(j1));
						}
					}
					b = sb.toString();
				} else {
					// user error
					System.out.println("compile_mappings error for map = " + map + " at s=" + s + ", t=" + t); 
				}
			   }
			   map.from.add(a);
			   map.to.add(b);
			}
			// prepare translation strings
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < n; i++) {
				sb.append(map.from.get(i));
			}
			map.tranfrom = sb.toString();
			sb = new StringBuffer();
			for (int i = 0; i < n; i++) {
				sb.append(map.to.get(i));
			}
			map.tranto = sb.toString();
		}
	}

	// compile functions
	private void compile_functions() {
	//  Function has a list of source, target pairs
		Set<String> fkeys = functions.keySet();
		Iterator<String> it = fkeys.iterator();
		while (it.hasNext()) {
			String key = it.next();
			GfwFunction f = functions.get(key);
			int n = f.source0.size();
			// The loop bound comes from source0 while the values are read from source and target0.
			// Whitespace not preceded by a backslash is stripped before macro expansion.
			for (int i = 0; i < n; i++) {
			   String s = f.source.get(i);
			   // remove whitespace (not escaped)
			    s = remove_space(s);
			   String s1 = expand_macro_value(s); 
			   f.source.set(i,s1);
			   s = f.target0.get(i);
			    s = remove_space(s);
			   s1 = expand_macro_value(s); 
			   f.target.set(i,s1);

			}
		}

	}

	// compile a rule (optional components converted to precompiled patterns)
	private void compile_rule(GfwRule rule) {
		try {
		// A block rule has no pattern of its own. Only the rules inside its try and otherwise
		// lists are compiled, recursively for nested blocks.
		if (rule.type.equals("b")) 	{
			compile_blockrules(rule.block);
			return;
		}
		rule.s1 = expand_macro_value(rule.s1); 
		rule.s2 = expand_macro_value(rule.s2); 
		rule.morphid = expand_macro_value(rule.morphid);
		rule.lexid = expand_macro_value(rule.lexid);
		rule.root = expand_macro_value(rule.root);
		rule.affix = expand_macro_value(rule.affix);
		rule.vlexid = expand_macro_value(rule.vlexid);
		// A rule without a source gets no pattern. apply_rule dereferences pat once the conditions
		// pass, so only rule kinds that never reach that point may lack a source.
		if (rule.s1 != null) {
			rule.pat = Pattern.compile(rule.s1);
		}
		else {
			rule.pat = null;
		}
		} catch (Exception e) {
			System.out.println("compile_rule error: " + rule);
			System.out.println("err = " + e);	
			// Any macro or regex error in a rule ends the program during loading rather than
			// leaving a half-compiled rule.
			System.exit(1);
		}
	}

	// compile rulesets
	private void compile_rulesets() {
		// rulesets is a hashmap<rulesetname, rules>
		Set<String> rulesetkeys = rulesets.keySet();
		Iterator<String> it = rulesetkeys.iterator();
		while (it.hasNext()) {
			String key = it.next();
			ArrayList<GfwRule> ar = rulesets.get(key);
			Iterator<GfwRule> jt = ar.iterator();
			while (jt.hasNext()) {
				GfwRule rule = jt.next();
				compile_rule(rule);
			} 
		}

	}

	// compile block rules
	private void compile_blockrules(GfwBlock block) {
		ArrayList<GfwRule> rules = block.tryrules;

		if (rules.size() > 0)  {
			for (int i = 0; i < rules.size(); i++) {
				compile_rule(rules.get(i));
			}
		}
		rules = block.othrules;
		 if (rules.size() > 0)  {
			for (int i = 0; i < rules.size(); i++) {
				compile_rule(rules.get(i));
			}
		}
	}

	// compile stems
	private void compile_stems() {
		// orderedStemtypes is a list of stems, each with a match and rules
		Iterator<GfwStem> it = orderedStemtypes.iterator();
		while (it.hasNext()) {
			GfwStem stem = it.next();

			// compile the match
			stem.match = expand_macro_value(stem.match);
			// The stem match is expanded and compiled once here. The selectStemtypes variants
			// other than the first assume pat is set.
			stem.pat = Pattern.compile(stem.match);
			// compile the rules
			ArrayList<GfwRule> ar = stem.rules;
			Iterator<GfwRule> jt = ar.iterator();
			while (jt.hasNext()) {
				GfwRule rule = jt.next();
				compile_rule(rule);
			}
		}

	}

    // ***************
    // Util
    // ***************

	private String remove_space(String a) {
	 String ans = "";

	  // Matches whitespace not preceded by a backslash. Escaped whitespace is kept, together with
	  // its backslash.
	  Pattern p = Pattern.compile("(?<!\\\\)\\s");
	  StringBuffer sb = new StringBuffer();
	  Matcher m = p.matcher(a);
	  String r = "";
	  while (m.find()) {
	     m.appendReplacement(sb,r);
	  }
	  m.appendTail(sb);
	  ans = sb.toString();

	  return ans;
	}

    // *****************************************************************
    //Event Handlers
    // *****************************************************************
    public void startDocument() throws SAXException {
    }

    public void endDocument() throws SAXException {
        try {
	    newLine();
            out.flush();
        } catch (IOException e) {
            throw new SAXException("I/O error", e);
        }

    }

    public void startElement(String uri, String localname,
            String name, Attributes attrs) throws SAXException {

	// Element dispatch is on the qualified name. Container elements listed at the end are accepted
	// with no effect, and any other name is reported but parsing continues.
	if (name.equals("stem")) {
		startElement_stem(name,attrs);
	} else if (name.equals("ruleset")) {
		startElement_ruleset(name,attrs);
	} else if (name.equals("affixes")) {
		startElement_affixes(name,attrs);
	} else if (name.equals("suffix")) {
		startElement_suffix(name,attrs);
	}  else if (name.equals("rule")) {
		  startElement_rule(name,attrs);
	} else if (name.equals("apply-affixes")) {
	   	startElement_applyAffixes(name, attrs);
	} else if (name.equals("suppress")) {
	   	 startElement_suppress(name, attrs);
	} else if (name.equals("apply-rules")) {
	     	startElement_applyRules(name, attrs);
	} else if (name.equals("macro")) {
	    	startElement_macro(name, attrs);
	} else if (name.equals("mapping")) {
	       	startElement_mapping(name, attrs);
	}  else if (name.equals("map")) {
		  startElement_map(name, attrs);
	}  else if (name.equals("function")) {
		  startElement_function(name, attrs);
	}   else if (name.equals("block")) {
		  startElement_block(name, attrs);
	}   else if (name.equals("try")) {
		  startElement_try(name, attrs);
	}   else if (name.equals("otherwise")) {
		  startElement_otherwise(name, attrs);
	 } else if ( (name.equals("grammar")) ||
			(name.equals("macros")) ||
			(name.equals("mappings")) ||
			(name.equals("functions"))) {
			// do nothing
	} else
        {
		// error
		parse_error("Unknown element name: " + name);
        }
    }


	private void startElement_block(String ename, Attributes attrs) throws SAXException {
		// Inside <affixes> a block builds affix objects instead of rules, and the two kinds use
		// separate stacks.
		if (affixesElementFlag) {
			startElement_block_affixes(ename, attrs);
			return;
		}
		String name = attrs.getValue("name");
		GfwBlock b = null;
		if (name == null) {
			b = new GfwBlock();
		} else {
			b = new GfwBlock(name);
		}
		GfwRule rule = new GfwRule(b);

		// insert the rule into the correct ruleset
		if (!parseBlockStack.isEmpty()) {
			// We are within an embedded block
			GfwBlock btop = parseBlockStack.peek();
			btop.add(rule);
		} else if (!ruleset.equals("")) {
			ArrayList<GfwRule> ar  = rulesets.get(ruleset);
			if (ar == null) {
				ar = new ArrayList<GfwRule>();
				rulesets.put(ruleset, ar);
			}
			ar.add(rule);
		} else {
			// ERROR
			System.out.println("no place to put block");
			System.exit(1);
		}

		// The block is pushed after it is attached, so its own child rules go into it and not into
		// the parent. endElement_block pops it.
		parseBlockStack.push(b);

	}

	
	private void startElement_block_affixes(String ename, Attributes attrs) throws SAXException {
		String name = attrs.getValue("name");
		GfwAffixBlock b = null;
		if (name == null) {
			b = new GfwAffixBlock();
		} else {
			b = new GfwAffixBlock(name);
		}
		// This object is numbered even though, at top level, only the second object made below is
		// stored in the set. Both stay in allAffixObjects and share the same block, so ids skip by
		// two for a top-level block.
		GfwAffix rule = new GfwAffix(b);
		// number the affix and add to allAffixObjects
		update_affixObj(rule);

		// insert the rule into the correct affixSet or into a containing block
		if (!parseAffixBlockStack.isEmpty()) {
			// We are within an embedded block
			GfwAffixBlock btop = parseAffixBlockStack.peek();
			btop.add(rule);
		} else if (!affixsetCurName.equals("")) {
			ArrayList<GfwAffix> affixCur  = affixsets.get(affixsetCurName);
			GfwAffix affix = new GfwAffix(b);
			// number the affix and add it to allAffixObjects
			update_affixObj(affix);

			affixCur.add(affix);
		} else {
			// ERROR
			System.out.println("no place to put block");
			System.exit(1);
		}

		parseAffixBlockStack.push(b);

	}	


	/**
	 * Ids start at 1 and follow parse order. participle_v3 and participle_v4 build history ids
	 * from them, for example "affixElt# 5".
	 */
	public void update_affixObj(GfwAffix a) {
		affixidCount++;
		a.affixid = affixidCount;
		allAffixObjects.add(a);
	}

	private void startElement_try(String ename, Attributes attrs) throws SAXException {
			// do nothing
	}

	/**
	 * After <otherwise>, rules added to the innermost open block go to its otherwise list instead
	 * of its try list.
	 */
	private void startElement_otherwise(String ename, Attributes attrs) throws SAXException {
		// mark that we are in the "otherwise" section in this block

		if (affixesElementFlag) {
			GfwAffixBlock b = parseAffixBlockStack.peek();
			if (b != null) {
				b.setAddToTry(false);
			}
		} else {
			GfwBlock b = parseBlockStack.peek();
			if (b != null) {
				b.setAddToTry(false);
			}
		}
	}

	/**
	 * A stem starts a new rule context: the current ruleset and function are cleared so that
	 * following <rule> elements attach to this stem.
	 */
	private void startElement_stem(String ename, Attributes attrs) throws SAXException {
		String match = attrs.getValue("match");
		String gender = attrs.getValue("gender");
		String morphid = attrs.getValue("morphid");
		String lexid = attrs.getValue("lexid");
		if (match == null) {
			parse_error("no 'match' defined for stem");
			return;
		}
		// Stems are kept in file order, and selection later takes the first stem that matches, so
		// more specific stems must come first.
		stem_state = new GfwStem(match, gender,
			lexid,
			morphid); // morphid
		orderedStemtypes.add(stem_state);
		ruleset = "";
		function_state = null;
	}

	private void startElement_ruleset(String ename, Attributes attrs) throws SAXException {
		String rname = attrs.getValue("name");
		if (rname == null) {
			parse_error("no 'name' defined for " + ename);
		}
		ruleset = rname;
		stem_state = null;
		function_state = null;
	}

        private void startElement_affixes(String ename, Attributes attrs) throws SAXException {
		String aname = attrs.getValue("name");
		if (aname == null) {
			parse_error("no 'name' defined for " + ename);
		}
		// The affix set is created on first use, and a later <affixes> with the same name appends
		// to it.
		affixsetCurName = aname;
		function_state = null;

		ArrayList<GfwAffix> affixsetcur  = affixsets.get(affixsetCurName);
		if (affixsetcur == null) {
			affixsetcur = new ArrayList<GfwAffix>();
			affixsets.put(affixsetCurName, affixsetcur);
		}

		affixesElementFlag = true;		
	}

        private void startElement_suffix(String ename, Attributes attrs) throws SAXException {
		GfwAffix affixElt = null;
		String add = null;

		add = attrs.getValue("add");

		// First case we have a key=number value
		String key0 = attrs.getValue("key");
		if (key0 != null) {
			affixElt = new GfwAffix("key", key0, add);	
			// number the affix and add to allAffixObjects
			update_affixObj(affixElt);
			// Keyed suffixes go straight into the set even inside a block. Only the third form
			// respects the block stack.
			affixsets.get(affixsetCurName).add(affixElt);
			return;
		} 
	
		// Second case. Affix has a number but we don't have an explicit key => K
		// We will compute key = Knumber (where K is case, person, or cp), add
		//   and now handle this as the key=number case.
		String number = attrs.getValue("number");
		String case1 = attrs.getValue("case");
		String person = attrs.getValue("person");
		String cp = attrs.getValue("cp");
		if (number != null) {
			// Example: case="4" number="s" gives key "4s", which is what decline1 looks up through
			// affixByKey. case wins over person, and person wins over cp.
			String key = "";
			if (case1 != null) {
				key = case1 + number;
			} else if (person != null) {
			    key = person + number;
			} else if (cp != null) {
			    key = cp + number;
			} else {
				parse_error(ename + " requires case or number or cp");
				return;
			}
			affixElt = new GfwAffix("key", key, add);	
			// number the affix and add to allAffixObjects
			update_affixObj(affixElt);
			affixsets.get(affixsetCurName).add(affixElt);
			return;
		}
			
		// Third case: affix given by add, with optional stem, lexid, vlexid, root and pre
		//    requirements:  add is required
		if (add == null) {
			parse_error(ename + " requires 'add'  attributes");
			return;
		}
		
		String stem = attrs.getValue("stem");
		String lexid = attrs.getValue("lexid");
		String vlexid = attrs.getValue("vlexid");
		String pre = attrs.getValue("pre");
		String root = attrs.getValue("root");
		String c = attrs.getValue("c");
		// The "stem" attribute names which input stem (for example "present") apply_affix_suffix
		// takes the base form from.
		affixElt = new GfwAffix("suffix", add, stem, lexid, vlexid, root, pre, c);
		update_affixObj(affixElt);
		// Handle the case that we are within a block
		if (!parseAffixBlockStack.empty()) {
			GfwAffixBlock b = parseAffixBlockStack.peek();
			b.add(affixElt);
			return;
		}  
		// not within a block: add to the current affix set
		affixsets.get(affixsetCurName).add(affixElt);
	}

     private void startElement_rule(String ename, Attributes attrs) throws SAXException {
		String source = attrs.getValue("source");
		String target = attrs.getValue("target");
		String morphid = attrs.getValue("morphid");
		String lexid = attrs.getValue("lexid");
		String root = attrs.getValue("root");
		String lcontext = attrs.getValue("lcontext");
		String rcontext = attrs.getValue("rcontext");
		String optional = attrs.getValue("optional");
		String c = attrs.getValue("c");
		String finalval = attrs.getValue("final");
		String affix = attrs.getValue("affix");
		String vlexid = attrs.getValue("vlexid");
		String stem = attrs.getValue("stem");

		// Precedence for a <rule>: innermost open block, then current stem, then current ruleset,
		// then current function, then current affix set. With none of these the rule is silently
		// ignored.
		if (!parseBlockStack.empty()) {
			GfwBlock b = parseBlockStack.peek();
			GfwRule rule = new GfwRule(source, target, morphid, lexid, root, lcontext, rcontext, optional, c, finalval, affix, vlexid);
			b.add(rule);
			return;
		}  else if (stem_state != null) {
			GfwRule rule = new GfwRule(source, target, morphid, lexid, root, lcontext, rcontext, optional, c, finalval, affix, vlexid);
			stem_state.rules.add(rule);
			return;
		} else if (!ruleset.equals("")) {
			GfwRule rule = new GfwRule(source, target, morphid, lexid, root, lcontext, rcontext, optional, c, finalval, affix, vlexid);
			ArrayList<GfwRule> ar  = rulesets.get(ruleset);
			if (ar == null) {
				ar = new ArrayList<GfwRule>();
				rulesets.put(ruleset, ar);
			}
			ar.add(rule);
			return;
		}  else if (function_state != null) {
			// Inside a function only source, target and comment are kept.
			function_state.add(source,target, c);
			return;
		} else if (!affixsetCurName.equals("")) {
			ArrayList<GfwAffix> affixCur  = affixsets.get(affixsetCurName);
			GfwAffix affixElt = new GfwAffix("rule", source, target, lexid, affix, root, c);
			// the rule that affixByRule applies
			if (source != null) {
				affixElt.rule = new GfwRule(source, target, morphid, lexid, root, lcontext, rcontext, optional, c);
			}

			// number the affix and add to allAffixObjects
			update_affixObj(affixElt);

			// Handle the case that we are within a block
			if (!parseAffixBlockStack.empty()) {
				GfwAffixBlock b = parseAffixBlockStack.peek();
				b.add(affixElt);
				return;
			}  

			affixCur.add(affixElt);
			return;

		}
	}

       private void startElement_applyAffixes(String ename, Attributes attrs) throws SAXException {
		String name = attrs.getValue("name");
		if (name == null) {
			parse_error("apply-affixes requires 'name' attribute");
			return;
		}
		// Type "a" marks an affix application. The run-time drivers only honour it as the first
		// rule of a stem.
		GfwRule rule = new GfwRule("a", name);
		if (stem_state != null) {
			stem_state.rules.add(rule);
			return;
		} else {
			System.out.println("WARNING: apply-affixes element (" + name + "): There is no stem.");
		}
		return;
	}

	private void startElement_suppress(String ename, Attributes attrs) throws SAXException {
		String morphid = attrs.getValue("morphid");
		if (morphid == null) {
			parse_error("suppress requires 'morphid' attribute");
			return;
		}
		// Type "x" marks a suppression. decline1, conjugate1 and conjugate1Elt only look for it as
		// the second rule of a stem.
		GfwRule rule = new GfwRule("x", morphid);
		if (stem_state != null) {
			stem_state.rules.add(rule);
			return;
		} else {
			System.out.println("WARNING: 'suppress' element (" + morphid + "): There is no stem.");
		}
		return;
	}

	private void startElement_applyRules(String ename, Attributes attrs) throws SAXException {
		String name = attrs.getValue("name");
		if (name == null) {
			parse_error("apply-rules requires 'name' attribute");
			return;
		}
		GfwRule rule = new GfwRule("s", name);
		// When both a stem and a ruleset are open, the same rule object is added to both.
		if (stem_state != null) {
			stem_state.rules.add(rule);
		}
		if (!ruleset.equals("")) {
			ArrayList<GfwRule> ar  = rulesets.get(ruleset);
			if (ar == null) {
				ar = new ArrayList<GfwRule>();
				rulesets.put(ruleset, ar);
			}
			ar.add(rule);
		} 
		if (stem_state == null && ruleset.equals("")) {
			System.out.println("WARNING: 'apply-rules' element (" + name + "): There is no stem or ruleset.");
		} 
	}

	private void startElement_macro(String ename, Attributes attrs) throws SAXException {
		String name = attrs.getValue("name");
		String initial = attrs.getValue("value");
		String c = attrs.getValue("c");
		if (name == null || initial == null) {
			parse_error("'macro' requires 'name' and 'value' attributes");
			return;
		}

		// double the backslash pairs, then expand nested macros
		String value1 = adjust_macro_anudatta(initial);
		// Expansion happens at definition time, so a macro can only refer to macros defined
		// earlier in the file. A later redefinition does not update values already expanded.
		String value = expand_macro_value(value1);  
		GfwMacro macro  = new GfwMacro(name, initial, value, c);
		macros.put(name,macro);
		macroList.add(macro);
	}

// Double every pair of backslashes in the value of the macro.
private String adjust_macro_anudatta(String a) {

	if (a == null) {
		return null;
	}

	String ans = "";
  Pattern p = Pattern.compile("\\\\\\\\");
  StringBuffer sb = new StringBuffer();
  Matcher m = p.matcher(a);
  // replacement is four backslashes for each matched pair
  String r = "\\\\\\\\\\\\\\\\";
  while (m.find()) {
    try {
   		  m.appendReplacement(sb,r);
    } catch (Exception err) {
	System.out.println("adjust_macro_anudatta replacement error. ");
	System.out.println("  sb so far =  " + sb.toString());
	System.out.println("  err=" + err);	
	System.exit(1);
   }
  }
  m.appendTail(sb);
  ans = sb.toString();
  if (!ans.equals(a)) {
	System.out.println("adjust_macro_anudatta chk: " + a + "  ==>  " + ans);
  }
  return ans;
 }

	// expand macro 
	private String expand_macro_value(String a) {

		if (a == null) {
			return null;
		}

		String ans = "";
	  // "@(name)" is matched non-greedily, so "@(a)@(b)" is two references, not one reference
	  // named "a)@(b".
	  Pattern p = Pattern.compile("@\\((.+?)\\)");
	  StringBuffer sb = new StringBuffer();
	  Matcher m = p.matcher(a);
	  while (m.find()) {
	     String k = m.group(1);
	     GfwMacro mac = macros.get(k);
	     if (mac == null) {
			 System.out.println("Macro expansion error. In expanding " + a + " , macro " + k + " was not found");
			// return the value unexpanded
			return a;
	     }
	     String r = mac.value;
	     try {
			// The macro value is used as a replacement string, so "$" and backslash in it are
			// special. The doubling in adjust_macro_anudatta keeps backslash pairs intact.
			m.appendReplacement(sb,r); 
	     } catch (StringIndexOutOfBoundsException err) {
		System.out.println("Macro expansion valuation error3. ");
		System.out.println("a=" + a);
		System.out.println("k=" + k);
		System.out.println("r=" + r);
		System.out.println("  sb so far =  " + sb.toString());
		System.out.println("  err=" + err);	
		System.exit(1);
	     } catch (IllegalArgumentException err) {
		System.out.println("Macro expansion valuation error4. " + a + " , macro " + k + " r=" + r);
		System.out.println("  err=" + err);	
		System.out.println("  sb so far =  " + sb.toString());
		return a;
	     }
	  }
	  m.appendTail(sb);
	  ans = sb.toString();

	  return ans;
	}

	/**
	 * A repeated mapping name reuses and extends the existing mapping.
	 */
	private void startElement_mapping(String ename, Attributes attrs) throws SAXException {
		String name = attrs.getValue("name");
			GfwMapping map  = maps.get(name);
			if (map == null) {
				map = new GfwMapping(name);
				maps.put(name,map);
		        }
			mapping_state = map;
	}

	private void startElement_map(String ename, Attributes attrs) throws SAXException {
		if (mapping_state == null) {
			return;
		}
		String from = attrs.getValue("from");
		String to = attrs.getValue("to");
		// A <map> outside a mapping, or missing from or to, is skipped without a message.
		if (from == null || to == null) {
			return;
		}
		mapping_state.add(from, to);
	}


	/**
	 * Like stem and ruleset, a function clears the other contexts so its <rule> children become
	 * source/target pairs.
	 */
	private void startElement_function(String ename, Attributes attrs) throws SAXException {
		String func_name = attrs.getValue("name");
		stem_state = null;
		ruleset = "";
		GfwFunction f = functions.get(func_name);
		if (f == null) {
			f = new GfwFunction(func_name);
			functions.put(func_name,f);
		}
		function_state = f;
	}

    public void endElement(String uri, String localname, String name)
            throws SAXException {

	if (name.equals("block")) {
		endElement_block(name);
	} else if (name.equals("try")) {
		endElement_try(name);
	} else if (name.equals("otherwise")) {
		endElement_otherwise(name);	
	}else if (name.equals("affixes")) {
		affixesElementFlag = false;
	} else	if (name.equals("stem")) {
		// Only stem, ruleset, affixes and block close their context here. mapping_state and
		// function_state stay set until another element replaces them.
		stem_state = null;
	} else 	if (name.equals("ruleset")) {
		ruleset = "";
	}
    }

	/**
	 * The element closed is decided by affixesElementFlag, so a block must open and close on the
	 * same side of an <affixes> boundary.
	 */
	private void endElement_block(String ename) throws SAXException {
		if (affixesElementFlag) {
			parseAffixBlockStack.pop();
		} else {
			parseBlockStack.pop();
		}
		return;
	}

	private void endElement_try(String ename) throws SAXException {
			// do nothing
	}

	private void endElement_otherwise(String ename) throws SAXException {
			// do nothing
	}

    public void characters(char[] buf, int offset, int len)
    throws SAXException {
    }


    private void showData(String s) throws SAXException {
        try {
            out.write(s);
            out.flush();
        } catch (IOException e) {
            throw new SAXException("I/O error", e);
        }
    }

    private void newLine() throws SAXException {
        String lineEnd =  System.getProperty("line.separator");
        try {
            out.write(lineEnd);
        } catch (IOException e) {
            throw new SAXException("I/O error", e);
        }
    }



	/**
	 * Errors go to both the shared writer and standard output. Parsing continues after them.
	 */
	private void parse_error(String err) throws SAXException {
		try {
			out.write("GFrameWork Parser error: " + err);
			newLine();
			System.out.println("GFrameWork Parser error: " + err);
		} catch (IOException e) {
			throw new SAXException("I/O error", e);
		}
	}

	// ---------------------------------------------------------
	// Phase 2: run-time functions
	// ----------------------------------------------
	// ********************************************
	// Choose the stem type
	// *****************************************

	private GfwStem selectStemtypes(String stem) {
		GfwStem ans = null;

		if (orderedStemtypes == null) {
			System.out.println("transform Error: No stem rules");
			return ans;
		}

		Iterator<GfwStem> it = orderedStemtypes.iterator();
		// test pattern for this stem
		boolean found = false;
		GfwStem stem1 = null;
		// The first stem in file order whose pattern is found anywhere in the input wins, because
		// find() is unanchored. A stem with no pattern matches any input.
		while (!found  && it.hasNext()) {
			stem1 = it.next();
	 		// compute matcher
	  		if (stem1.pat == null) {
				found = true;
			} else {
				// test pattern
   				Matcher m = stem1.pat.matcher(stem);
				found = m.find();
			}
		}
		if (found) {
			ans = stem1;
		}
		return ans;
	}

	// Overloaded version (optional second parm "lexid")
	private GfwStem selectStemtypes(String stem, String f_lexid) {
		GfwStem ans = null;

		if (orderedStemtypes == null) {
			System.out.println("transform Error: No stem rules");
			return ans;
		}
		Iterator<GfwStem> it = orderedStemtypes.iterator();
		// test pattern for this stem
		boolean found = false;
		GfwStem stem1 = null;
		while (!found  && it.hasNext()) {
			stem1 = it.next();
	 		// compute matcher
   			Matcher m = stem1.pat.matcher(stem);
			found = m.find();

			// test lexid
			if (found) {
				// A stem that declares a lexid only matches when the caller supplies a matching
				// lexid. A stem without one accepts any lexid, including null.
				if (stem1.lexid != null && f_lexid != null) {
					Pattern p1 = Pattern.compile(stem1.lexid);
					Matcher m1 = p1.matcher(f_lexid); 
	 				found = m1.find();
				} else if (stem1.lexid != null &&  f_lexid == null) {
				  found = false;
				}
			}
		}
		if (found) {
			ans = stem1;
		}
		return ans;
	}

	// Overloaded version (optional third parm "gender")
	private GfwStem selectStemtypes_gender(String stem, String f_lexid, String f_gender) {
		GfwStem ans = null;

		if (orderedStemtypes == null) {
			System.out.println("transform Error: No stem rules");
			return ans;
		}
		Iterator<GfwStem> it = orderedStemtypes.iterator();
		// test pattern for this stem
		boolean found = false;
		GfwStem stem1 = null;
		while (!found  && it.hasNext()) {
			stem1 = it.next();
	 		// compute matcher

   			Matcher m = stem1.pat.matcher(stem);

			found = m.find();

			// test gender
			if (found) {
				// The stem's gender attribute is used as a regex against the requested gender, so
				// it must be set on every stem that this path can reach.
				Pattern p1 = Pattern.compile(stem1.gender);
				Matcher m1 = p1.matcher(f_gender); 
	 			found = m1.find();
			}

			// test lexid
			if (found) {
				if (stem1.lexid != null && f_lexid != null) {
					Pattern p1 = Pattern.compile(stem1.lexid);
					Matcher m1 = p1.matcher(f_lexid); 
	 				found = m1.find();
				} else if (stem1.lexid != null &&  f_lexid == null) {
				  found = false;
				}
			}
		}
		if (found) {
			ans = stem1;
		}
		return ans;
	}

	// Overloaded version (optional third parm "morphid")
	private GfwStem selectStemtypes_morphid(String stem, String f_lexid, String f_morphid) {
		GfwStem ans = null;

		if (orderedStemtypes == null) {
			System.out.println("transform Error: No stem rules");
			return ans;
		}
		Iterator<GfwStem> it = orderedStemtypes.iterator();
		// test pattern for this stem
		boolean found = false;
		GfwStem stem1 = null;
		while (!found  && it.hasNext()) {
			stem1 = it.next();
	 		// compute matcher

   			Matcher m = stem1.pat.matcher(stem);

			found = m.find();

			// test morphid
			if (found) {
				// The stem's morphid attribute is used as a regex against the requested morphid.
				Pattern p1 = Pattern.compile(stem1.morphid);
				Matcher m1 = p1.matcher(f_morphid); 
	 			found = m1.find();
			}

			// test lexid
			if (found) {
				if (stem1.lexid != null && f_lexid != null) {
					Pattern p1 = Pattern.compile(stem1.lexid);
					Matcher m1 = p1.matcher(f_lexid); 
	 				found = m1.find();
				} else if (stem1.lexid != null &&  f_lexid == null) {
				  found = false;
				}
			}
		}
		if (found) {
			ans = stem1;
		}
		return ans;
	}


	// ----------------------------------------------
	// The stem form is the input to the transform() method, which returns the changed stem
	// as the function result.
	// This is phase 2 (run-time).
	// ---------------------------------------------

	// This method is the driver
	public String transform(String stem) {
		// lexid "transform" and root "noroot" are what rule lexid and root conditions see.
		String lexid = "transform"; // dummy lexid
		String root = "noroot"; // dummy root

		histories = new HashMap<String,ArrayList<String>>();
		allforms = new HashMap<String,ArrayList<String>>();

		GfwStem stem1 = selectStemtypes(stem);  // select rules based on stem alone

		if (stem1 == null) {
			// No rules apply to this stem
			return stem;
		}

		ArrayList<GfwRule> rules = stem1.rules;

		// If we pass the filters above, then try to do replacement
		ArrayList<String> forms = new ArrayList<String>();
		forms.add(stem);
		String id = "ans";
		allforms.put(id,forms);
		histories.put(id,new ArrayList<String>());
		histories.get(id).add(stem + ",,-begin:\n");
		System.out.println("transform: forms = " + forms);
		for (int i = 0; i < rules.size(); i++) {
		 GfwRule rule = rules.get(i);
		 forms = follow_derivation_step(id, lexid,  root, rule, forms);
		 allforms.put(id,forms);
		}
			
	       // return forms
		// Assemble answer from forms
  	       StringBuffer sb = new StringBuffer();
	       // The final forms are joined with no separator, unlike transform1 and transform2, which
	       // use "/".
	       for (int i = 0; i < forms.size(); i++) {
		 sb.append(forms.get(i));
	          
	       }
		String ans = sb.toString();
		return ans;
	} 

	// This method is the driver
	public String transform1(String stem) {
		String f_lexid = "transform"; // dummy lexid
		String root = "noroot"; // dummy root

		histories = new HashMap<String,ArrayList<String>>();
		allforms = new HashMap<String,ArrayList<String>>();

		GfwStem stem1 = selectStemtypes(stem);  // select rules based on stem alone

		if (stem1 == null) {
			// No rules apply to this stem
			return stem;
		}

		ArrayList<GfwRule> rules = stem1.rules;

		// If we pass the filters above, then try to do replacement
		ArrayList<String> forms = new ArrayList<String>();
		forms.add(stem);
		String id = "ans";
		allforms.put(id,forms);
		histories.put(id,new ArrayList<String>());
		histories.get(id).add(stem + ",,-begin:\n");
		
		// Do affix
		int start_i = 0;
		GfwRule rule = null;
		// Only the first rule is treated as an affix application, and it always uses key "1s". If
		// that affix is missing, start_i stays 0 and the "a" rule reaches follow_derivation_step,
		// which returns an empty list for that type.
		if (start_i < rules.size()) {
			rule = rules.get(0);
		}
		if (rule != null && rule.type.equals("a")) {
			// apply an affixset
			String affixName = rule.name;
			ArrayList<GfwAffix> affixSet  = affixsets.get(affixName);
			System.out.println("transform1: " + affixName + " " + affixSet);
			if (affixSet != null) {
				String affix = affixByKey(affixSet, "1s");
				System.out.println("transform1: affix = " + affix);
				if (affix != null) {
					String form = stem + affix;
					histories.get(id).add(form + ",,-applied affix: " + affix);
					forms.set(0,form);
					start_i = 1;
				}
			}
		}
		for (int i = start_i; i < rules.size(); i++) {
		   rule = rules.get(i);
		   forms = follow_derivation_step(id, f_lexid,  root, rule, forms);
		   allforms.put(id,forms);
		}
		
	       // return forms
		// Assemble answer from forms
  	       StringBuffer sb = new StringBuffer();
	       for (int i = 0; i < forms.size(); i++) {
		 sb.append(forms.get(i));
		 if ((i + 1) != forms.size()) {
			sb.append("/");
		 }
	       }
		String ans = sb.toString();
		return ans;
	} 

	// This method selects an affix string from an affixSet based on key
	public String affixByKey(ArrayList<GfwAffix> affixSet, String key) {

		String ans = null;
		// When several affixes share a key, the last one wins. The result is null when none match.
		for (int i = 0; i < affixSet.size(); i++) {
			GfwAffix gaffix = affixSet.get(i);
			if (key.equals(gaffix.name)) {
				ans = gaffix.add;
			}
		}
		return ans;
	}

	// Overloaded version with lexid option
	public String transform2(String stem, String f_lexid ) {
		String root = "noroot"; // dummy root

		histories = new HashMap<String,ArrayList<String>>();
		allforms = new HashMap<String,ArrayList<String>>();

		if (orderedStemtypes == null) {
			return stem;
		}

		// test stem pattern for this stem, and then test lexid 
		GfwStem stem1 = selectStemtypes(stem, f_lexid);
		// null here differs from returning the stem: it tells the caller that no stem accepted
		// this lexid, so it may retry with another.
		if (stem1 == null) {
			// return null to signal that the rules need to be checked with a different lexid
			return null;
		}
		
		ArrayList<GfwRule> rules = stem1.rules;

		// If we pass the filters above, then try to do replacement
		ArrayList<String> forms = new ArrayList<String>();
		forms.add(stem);
		String id = "ans";
		allforms.put(id,forms);
		histories.put(id,new ArrayList<String>());
		histories.get(id).add(stem + ",,-begin:\n");

		// Do affix
		int start_i = 0;
		GfwRule rule = null;
		if (start_i < rules.size()) {
			rule = rules.get(0);
		}
		if (rule != null && rule.type.equals("a")) {
			// apply an affixset
			String affixName = rule.name;
			ArrayList<GfwAffix> affixSet  = affixsets.get(affixName);
			if (affixSet != null) {
				String affix = affixByKey(affixSet, "1s");
				 if (affix != null) {
					String form = stem + affix;
					histories.get(id).add(form + ",,-applied affix: " + affix);
					forms.set(0,form);
					start_i = 1;
				}
			}
		}
		for (int i = start_i; i < rules.size(); i++) {
		   rule = rules.get(i);
		   forms = follow_derivation_step(id, f_lexid,  root, rule, forms);
		   allforms.put(id,forms);
		}
		
	       // return forms
		// Assemble answer from forms
  	       StringBuilder sb = new StringBuilder();
	       for (int i = 0; i < forms.size(); i++) {
		 sb.append(forms.get(i));
		 if ((i + 1) != forms.size()) {
			sb.append("/");
		 }
	       }
		String ans = sb.toString();
		return ans;
	} 
	
	 

	// -------------------------------------------------------
	// decline a stem for all cases and numbers
	public String[][] decline1(String stem, String f_gender, String f_lexid) {

		// Rows follow the cases array and columns follow the numbers array, so ans[2][0] is case
		// "2", number "s". Cells stay null when the method returns early.
		String[][] ans = new String[cases.length][numbers.length];   // rows (cases) and columns (numbers s,d,p)
		String root = "noroot";

		histories = new HashMap<String,ArrayList<String>>();
		steps = new ArrayList<GfwRule>();
		allforms = new HashMap<String,ArrayList<String>>();

		GfwStem stem1 = selectStemtypes_gender(stem, f_lexid, f_gender);  // select rules based on stem, lexid, gender args

		if (stem1 == null) {
			// No rules apply to this stem
			System.out.println("No rules for declining \"" + stem + "\" (gender " + f_gender +").");
			return ans;
		}
		decline1_stem = "Stem matches \"" + stem1.matcher + "\", gender \"" + stem1.gender + "\".";		
		 // test the optional lexid field for remark
	  	if (f_lexid != null && stem1.lexid != null) {
			Pattern p = Pattern.compile(stem1.lexid);
   			Matcher m1 = p.matcher(f_lexid);
			if (m1.find()) {
				decline1_stem += ", lexid \"" +  stem1.lexid + "\"";
			}
       		}

		ArrayList<GfwRule> rules = stem1.rules;
		// apply the affix set that the first rule of the stem names
		GfwRule rule = rules.get(0);
		ArrayList<GfwAffix> affixSet = null;
		if (rule != null && rule.type.equals("a")) {
			// apply an affixset
			String affixName = rule.name;
			affixSet  = affixsets.get(affixName);
			if (affixSet == null) {
				System.out.println("There is no affixset named" + affixName);
				return ans;
			} 
			steps.add(rule);   // remember this rule for explanation later	
		} else {
			System.out.println("No affixes to apply!");
			return ans;
		}

		// apply any suppress rule
		int start_i = 1;
		String suppress = null;   // by default nothing is suppressed
		rule = (rules.size() > 1) ? rules.get(1) : null;
		if (rule != null && rule.type.equals("x")) {
			// suppress morphid (interpreted as a regex, so could suppress several at once)
			suppress = rule.morphid;
			start_i++;
		}

		// Now apply each affix to the stem and record the history
		boolean stored_steps = false;   // one time only the rule steps are recorded
		for (int m = 0; m < cases.length; m++) {
	      	  String case1 = cases[m];
		  for (int n = 0; n < numbers.length; n++) {
	      	    String number = numbers[n];
  	            String id =  case1 + number;
		    String affix = affixByKey(affixSet, id); // get the replacement affix	 
			String form = stem + affix; // apply affix		

		    ArrayList<String> forms = new ArrayList<String>();
		    // Example: gender "m", case "4", number "s" gives id "m4s". This key is used for
		    // histories, allforms and the suppress test.
		    id = f_gender + id;  // gender prefixed to the case and number
		    allforms.put(id,forms);
		    histories.put(id,new ArrayList<String>());
		    // a cell whose key has no affix in the set stays empty, as a suppressed one does
		    boolean suppressFlag = (affix == null);
		    if (suppress != null && !suppressFlag) {
		    	Pattern p = Pattern.compile(suppress);
   			Matcher m1 = p.matcher(id);
			suppressFlag = m1.find();
		    }
		    if (suppressFlag) {
			// Suppress this stem form
			forms.add("");
		    } else {
		    	histories.get(id).add(form + ",,-applied affix: " + affix);
		    	forms.add(form);   // Initialize forms with first form -- the stem changed by the affix	

		    	// apply the second and higher rules in this stem
			for (int i = start_i; i < rules.size(); i++) {
		           rule = rules.get(i);
		    	   // The first argument of this overload is the morphid and the history id, so
		    	   // rule morphid conditions are tested against the cell id such as "m4s".
		    	   forms = follow_derivation_step(id, f_lexid, root, rule, forms);
		    	   allforms.put(id,forms);
		           // steps records the rule sequence once, from the first cell that is not
		           // suppressed. Later cells run the same rules.
		           if (!stored_steps) {
			         steps.add(rule);
		           }
		    	}
		    	stored_steps = true;
		    }
	       	    // return forms
		    // Assemble answer from forms
  	    	    StringBuffer sb = new StringBuffer();
	    	    for (int i = 0; i < forms.size(); i++) {
		 	sb.append(forms.get(i));
		 	if ((i + 1) != forms.size()) {
			   sb.append("/");   // separate plural forms with /
		 	}  
	    	    }
		    ans[m][n] = sb.toString();
		  }
		}
		return ans;
	}

	public static void decline_display1(String[][] decl) {


		String TOP1 ="                s                       d                       p";
		String TOP2 ="    +-----------------------+-----------------------+-----------------------+";
		System.out.println("\f" + TOP1);
		System.out.println(TOP2);
		for (int m = 0; m < cases.length; m++) {
	      	  String case1 = cases[m];
  	          ArrayList<String> show_forms = new ArrayList<String>();
  	          for (int n = 0; n < numbers.length; n++) {
		    show_forms.add(decl[m][n]); 
	 	  }
  	          String show_id = case1;
		  StringBuilder sb = new StringBuilder();
		  Formatter formatter = new Formatter(sb, Locale.US);
	          // Each form column is right-aligned in 21 characters. Longer forms widen the row and
	          // break the grid alignment.
	          formatter.format("%1s   | %21s | %21s | %21s |",
		    show_id, show_forms.get(0), show_forms.get(1), show_forms.get(2));
		  System.out.println(sb.toString());
		  String BOTTOM ="    +-----------------------+-----------------------+-----------------------+";
		  System.out.println(BOTTOM);
		}
			
	}


	// conjugate a stem for all persons and numbers
	public String[][] conjugate1(String stem, String f_root, String f_morphid, String f_lexid) {

		String[][] ans = new String[persons.length][numbers.length];   // rows (persons) and columns (numbers s,d,p)

		histories = new HashMap<String,ArrayList<String>>();
		steps = new ArrayList<GfwRule>();
		allforms = new HashMap<String,ArrayList<String>>();

		GfwStem stem1 = selectStemtypes_morphid(stem, f_lexid, f_morphid);  // select rules based on stem, lexid, morphid args

		if (stem1 == null) {
			// No rules apply to this stem
			System.out.println("No rules for conjugating \"" + stem + "\" (root " + f_root + ", morphid " + f_morphid + ", lexid" + f_lexid + ")");
			return ans;
		}

		// extract voice and tense from the morphid
		String voice = "";
		String tense = "";
		// The voice is the first a, m or p within the first three characters. Example: "1sa pre"
		// gives "a".
		Pattern p = Pattern.compile("^.{0,2}([amp])");     
   		Matcher m1 = p.matcher(f_morphid);
		// Is there an a, m, p at the beginning of the morphid
	 	if (m1.find()) {
			voice = m1.group(1);
		}	

		// extract the tense
		p = Pattern.compile("\\s((?:pre|ipf|ipv|pop|psb|fut|fut ipv|con|prf|ppf|aor|aop|asb|pft|pij|aij)(?:\\s[cid])?)");
   		m1 = p.matcher(f_morphid);
	 	if (m1.find()) {
			tense = m1.group(1);
		}	
		conjugate1_stem = "Stem matches \"" + stem1.matcher + "\", morphid \"" + stem1.morphid + "\", ";
		
		ArrayList<GfwRule> rules = stem1.rules;
		// apply the affix set that the first rule of the stem names
		GfwRule rule = rules.get(0);
		ArrayList<GfwAffix> affixSet = null;
		if (rule != null && rule.type.equals("a")) {
			// apply an affixset
			String affixName = rule.name;
			affixSet  = affixsets.get(affixName);
			if (affixSet == null) {
				System.out.println("There is no affixset named" + affixName);
				return ans;
				
			} 
			steps.add(rule);   // remember this rule for explanation later				
		} else {
			System.out.println("No affixes to apply!");
			return ans;
		}

		int start_i = 1;
		String suppress = null;   // by default nothing is suppressed
		rule = (rules.size() > 1) ? rules.get(1) : null;
		if (rule != null && rule.type.equals("x")) {
			// suppress morphid (interpreted as a regex, so could suppress several at once)
			suppress = rule.morphid;
			start_i++;
		}

		boolean stored_steps = false;   // one time only the rule steps are recorded
		for (int m = 0; m < persons.length; m++) {
	      	  String person = persons[m];
		  for (int n = 0; n < numbers.length; n++) {
	      	    String number = numbers[n];
		    // get the replacement affix for this person and number	 
  	            String id =  person + number;	 //no voice
		    String affix = affixByKey(affixSet, id);
			String form = stem + affix; // apply affix

		    ArrayList<String> forms = new ArrayList<String>();
		    // Example: person "3", number "s", voice "a", tense "pre" gives id "3sa pre". The
		    // suppress pattern is matched against this string.
		    id = id + voice + " " + tense;  
		    allforms.put(id,forms);
		    histories.put(id,new ArrayList<String>());
		    // a cell whose key has no affix in the set stays empty, as a suppressed one does
		    boolean suppressFlag = (affix == null);
		    if (suppress != null && !suppressFlag) {
			Pattern p1 = Pattern.compile(suppress);
   			Matcher m11 = p1.matcher(id);
			suppressFlag = m11.find();
		    }
		    if (suppressFlag) {
			// Suppress this stem form
			forms.add("");
		    } else {
		    	histories.get(id).add(form + ",,-applied affix: " + affix);

		    	forms.add(form);   // Initialize forms with first form -- the stem changed by the affix	

		    	// apply the second and higher rules in this stem
			for (int i = start_i; i < rules.size(); i++) {
		           rule = rules.get(i);
		    	   // As in decline1, the cell id becomes the morphid seen by rule conditions.
		    	   forms = follow_derivation_step(id, f_lexid, f_root, rule, forms);
		    	   allforms.put(id,forms);
		           if (!stored_steps) {
			     steps.add(rule);
		           }
		    	}
		    	stored_steps = true;
		    }
	       	    // return forms
		    // Assemble answer from forms
  	    	    StringBuffer sb = new StringBuffer();
	    	    for (int i = 0; i < forms.size(); i++) {
		 	sb.append(forms.get(i));
		 	if ((i + 1) != forms.size()) {
			   sb.append("/");
		 	}    
	    	    }
		    ans[m][n] = sb.toString();
		  }
		}
		return ans;
	}

	// conjugate a single form; person and number are taken from the morphid
	public String conjugate1Elt(String stem, String f_root, String f_morphid, String f_lexid) {

		String ans = "";
		histories = new HashMap<String,ArrayList<String>>();
		steps = new ArrayList<GfwRule>();
		allforms = new HashMap<String,ArrayList<String>>();

		// select rules based on stem match, morphid and lexid (stems without lexid are skipped)

		if (orderedStemtypes == null) {
			System.out.println("transform Error: No stem rules");
			return ans;
		}
		Iterator<GfwStem> it = orderedStemtypes.iterator();
		// test pattern for this stem
		boolean found = false;
		GfwStem stem1 = null;  // this is the selected stem
		// voice, tense, person and number extracted from the morphid
		String voice = "";
		String tense = "";
		String f_person = "";
		String f_number = "";
		while (!found  && it.hasNext()) {
			stem1 = it.next();
			// Here stems without a lexid are never chosen, unlike in the selectStemtypes variants.
			if (stem1.lexid == null) {
				continue;
			}
		
				Pattern p = Pattern.compile("^.{0,2}([amp])");     
   				Matcher m = p.matcher(f_morphid);
				// Is there an a, m, p at the beginning of the morphid
	 			if (m.find()) {
					voice = m.group(1);
				}	
	
				// extract the tense and person and number
				p = Pattern.compile("^(.)(.).*\\s((?:pre|ipf|ipv|pop|psb|fut|fut ipv|con|prf|ppf|aor|aop|asb|pft|pij|aij)(?:\\s[cid])?)");
   				m = p.matcher(f_morphid);
	 			if (m.find()) {
					tense = m.group(3);
					f_person = m.group(1);
					f_number = m.group(2);
				}	
				
				// Now compute match and morphid
			   m = stem1.pat.matcher(stem);
				found = m.find();
				// try morphid
				if (found) {

					// Is the morphid record matched?
					Pattern p1 = Pattern.compile(stem1.morphid);
   					Matcher m1 = p1.matcher(f_morphid);

					found = m1.find();
				}
			// try lexid
			if (found) {
				if (stem1.lexid != null && f_lexid != null) {
					Pattern p1 = Pattern.compile(stem1.lexid);
					Matcher m1 = p1.matcher(f_lexid); 
	 				found = m1.find();
				} else if (stem1.lexid != null &&  f_lexid == null) {
				  found = false;
				}
			}
		}
				
			// no matching stem
			if (!found) {		
				// The empty string signals that no stem matched, the same as a form that is empty
				// after suppression.
				return ans;
			}
		
		conjugate1_stem  =  "Stem matches \"" + stem1.matcher + "\", morphid \"" + stem1.morphid + "\", ";

		ArrayList<GfwRule> rules = stem1.rules;

		// apply the affix set that the first rule of the stem names
		GfwRule rule = rules.get(0);
		ArrayList<GfwAffix> affixSet = null;
		if (rule != null && rule.type.equals("a")) {
			// apply an affixset
			String affixName = rule.name;
			affixSet  = affixsets.get(affixName);
			if (affixSet == null) {
				System.out.println("There is no affixset named" + affixName);
				return ans;
			} 
			steps.add(rule);   // remember this rule for explanation later				
		} else {
			System.out.println("No affixes to apply!");
			return ans;
		}

		int start_i = 1;
		String suppress = null;   // by default nothing is suppressed
		rule = (rules.size() > 1) ? rules.get(1) : null;
		if (rule != null && rule.type.equals("x")) {
			// suppress morphid (interpreted as a regex, so could suppress several at once)
			suppress = rule.morphid;
			start_i++;
		}

		boolean stored_steps = false;   // one time only the rule steps are recorded
		String person = f_person;

		String number = f_number;
  	        String id =  person + number;	
		// get the replacement affix for this person and number
		String affix = affixByKey(affixSet, id);	 
		String form = stem + affix; // apply affix

	        ArrayList<String> forms = new ArrayList<String>();
	        id = id + voice + " " + tense;   // compute the full identifier = person number [voice] tense
		allforms.put(id,forms);
	        histories.put(id,new ArrayList<String>());
		// a form whose key has no affix in the set stays empty, as a suppressed one does
		boolean suppressFlag = (affix == null);
		if (suppress != null && !suppressFlag) {
  	        	Pattern p1 = Pattern.compile(suppress);
   			Matcher m11 = p1.matcher(id);
		 	suppressFlag = m11.find();
		}
		if (suppressFlag) {
			// Suppress this stem form
			forms.add("");
		} else {
	        	histories.get(id).add(form + ",,-applied affix: " + affix);

	        	forms.add(form);   // Initialize forms with first form -- the stem changed by the affix	

	        	// apply the second and higher rules in this stem
	    		for (int i = start_i; i < rules.size(); i++) {
	                   rule = rules.get(i);
	        	   forms = follow_derivation_step(id, f_lexid, f_root, rule, forms);
	        	   allforms.put(id,forms);
	                   if (!stored_steps) {
	                     steps.add(rule);
	                   }
	        	}
	        	stored_steps = true;

		 }
	       	// return forms
		// Assemble answer from forms
	        StringBuffer sb = new StringBuffer();
		for (int i = 0; i < forms.size(); i++) {
			 sb.append(forms.get(i));
			 if ((i + 1) != forms.size()) {
				sb.append("/");
			 }    
		}
			
		ans = sb.toString();

		return ans;
	}

	public static void conjugate_display1(String[][] conj) {


	    String TOP1 ="                s                       d                       p";
	    String TOP2 ="    +-----------------------+-----------------------+-----------------------+";
	    System.out.println("\f" + TOP1);
	    System.out.println(TOP2);
		for (int m = 0; m < persons.length; m++) {
	      	  String person = persons[m];
  	          ArrayList<String> show_forms = new ArrayList<String>();
  	          for (int n = 0; n < numbers.length; n++) {
		    show_forms.add(conj[m][n]); 
	 	  }
  	          String show_id = person;
		  StringBuilder sb = new StringBuilder();
		  Formatter formatter = new Formatter(sb, Locale.US);
	          formatter.format("%1s   | %21s | %21s | %21s |",
		    show_id, show_forms.get(0), show_forms.get(1), show_forms.get(2));
		  System.out.println(sb.toString());
		}
		String BOTTOM ="    +-----------------------+-----------------------+-----------------------+";
		System.out.println(BOTTOM);
			
	}

	// -------------------------------------------------------------------
	// Scans the affixes of affixSet that carry a rule and applies each rule to the stem
	// with the given root and lexid (morphid is empty).
	// Returns the result of the first rule that passes (keys "passed", "final", "newform"),
	// otherwise a map with "passed" set to "false".
	public HashMap<String,String> affixByRule(ArrayList<GfwAffix> affixSet, String f_stem, String f_root, String f_lexid) {

		HashMap<String,String> ans = new HashMap<String,String>();
		String f_morphid = "";
			
 		for (int i = 0; i < affixSet.size(); i++) {
			 GfwAffix gaffix = affixSet.get(i);
			 GfwRule rule = gaffix.rule;
			 if (rule != null) {
				// The rule is recompiled on every call, which expands macros and compiles the
				// pattern again. This is harmless once no "@(" remains.
				compile_rule(rule);
				String form = f_stem;
				try {
					HashMap<String,String> rule_result = apply_rule(form, f_morphid, f_lexid, f_root, rule);
					// Affixes are tried in set order, and the first rule that passes decides the
					// result, even when it leaves the stem unchanged.
					if (rule_result.get("passed").equals("true")) { 
						return rule_result;
					}
				} catch (Exception e) {
					System.out.println("affixByRule error: " + rule);
					System.out.println("stem (form) = " + f_stem);
					System.out.println("root = " + f_root);
					System.out.println("morphid = " + f_morphid);
					System.out.println("lexid = " + f_lexid);
					// The failing call is repeated so that its exception reaches the console
					// before exiting.
					apply_rule(form, f_morphid, f_lexid, f_root, rule);
					System.exit(1);
				}
			 }
		}
		// reject this rule
		ans.put("passed", "false");
		return ans;
	}



	private ArrayList<String> follow_derivation_step(HashMap<String, String> parms, GfwRule rule, ArrayList<String> forms ) {

	        HashMap<String,String> rule_result = null;
		// derivationChangedFlag means that at least one form passed a rule in this step, not that
		// the text changed. apply_block reads it right after each step.
		derivationChangedFlag = false;
           	ArrayList<String> newforms = new ArrayList<String>();
           	String id = parms.get("id");
           	ArrayList<String> history = histories.get(id);
           	// With an unknown or missing id, history lines go to a fresh list that is not stored,
           	// so they are lost.
           	if (history == null) {
			history = new ArrayList<String>();
           	}

		// Rule kinds are told apart by the first character of the type: "r" kinds ("r", "ro",
		// "rdrop"), "s" for apply-rules, "b" for blocks. Anything else, including "a" and "x",
		// prints an error and yields an empty list.
		if (rule.type.charAt(0) == 'r') {
    	   	    for (int i = 0; i < forms.size(); i++) {
		 	String original = forms.get(i);

		 	// apply the changes to this rule
		  	try {

		  	    rule_result = apply_rule(original, parms, rule);
			
	
		  	} catch (Exception e) {		
					System.out.println("follow_derivation step: error in applying rule");
					System.out.println("rule = " + rule);
	
		  	    rule_result = apply_rule(original, parms, rule);
		  	    System.exit(1); 
		  	}
		 	String form = rule_result.get("newform");
		 	if (rule_result.get("passed").equals("true")) {
		  		derivationChangedFlag = true;
				// a final rule ends the current rule list
				if (rule_result.get("final").equals("true")) {
					exitRulesetFlag = true;
				}
				boolean cond = (!form.equals(original));
				if (cond) {
					// History numbering: a changed first form is unnumbered for plain rules, but
					// shown as (2) for "ro" because the kept original counts as (1). Later forms
					// show their 1-based position.
					if (i == 0 && !rule.type.equals("ro")) {
			  	  	  history.add(form + ",," + rule.explain());
				  	} else if (i == 0 && rule.type.equals("ro")) {
			  	  	  history.add(form + " (" + (i+2) + ")" + ",," + rule.explain());
				  	} else {
			  	  	  history.add(form + " (" + (i+1) + ")" + ",," + rule.explain());
				  	}
			  	// An optional rule ("ro") keeps the original form and adds the changed one after
			  	// it. Example: ["rAma"] can become ["rAma","rAmA"].
			  	if (rule.type.equals("ro")) {

			    		// keep the original form as well as the transformed one
			    		newforms.add(original);
			  	}
				} else if (rule.source.equals("") && rule.target.equals("")) {   
					// Special case where source and target are empty in the rule
		    			history.add(form + ",,FLAG" + rule.explain());
				}
		 	}
		 	// A passing "rdrop" rule removes the form from the result and only records it in the
		 	// history. When every form is dropped, the list comes back empty.
		 	if (rule_result.get("passed").equals("true") && rule.type.equals("rdrop")) {
			  	  history.add(form + ",," + rule.explain());
		 	} else {
		   		newforms.add(form);
		 	}
           	    }
           	    return newforms;
		} else if  (rule.type.charAt(0) == 's') {    // call an apply ruleset
			history.add("...,,-applied ruleset: " + rule.name);
            		newforms = apply_ruleset(parms, rule.name, forms);
            		return newforms;
		} else if (rule.type.charAt(0) == 'b') {     // rule is a block
			GfwBlock b = rule.block;
			if (b == null) {                    // internal error
				System.out.println("unexpected empty block: " + rule);
				return newforms;
			}
			// Apply the block to each form of the derivation independently.
			for (int i = 0; i < forms.size(); i++) {
			    derivationChangedFlag = false;
		 	    String original = forms.get(i);

			    ArrayList<String> initforms = new ArrayList<String>();
			    initforms.add(original);

			    ArrayList<String> newforms1 = apply_block(parms, b, initforms);
		  	    if (newforms1 != null && !newforms1.isEmpty()) {
		  	      derivationChangedFlag = true;
		  	    } else {
			       newforms1 = initforms;	
		  	       derivationChangedFlag = false;
		  	    }
			    // add these forms to the set
			    for (int j = 0; j < newforms1.size(); j++) {
				newforms.add(newforms1.get(j));
			    }
			}
			return newforms;
		} else {
			System.out.println("unknown rule type: " + rule);
			return newforms;
		}
        }

	// apply Xml block
	private ArrayList<String> apply_block(HashMap<String, String> parms, GfwBlock block, ArrayList<String> forms) {   

		boolean dbg = false;
		String original = forms.get(0);
		if (dbg) {
			System.out.println("apply_block: Beginning block  " + block.name + " : " + original);
		}
		// The try rules run in sequence on the forms, each one receiving the previous output.
		ArrayList<String> newforms = forms;

		ArrayList<GfwRule> rules;
		Boolean found = false;  // initially the try portion was not successful
		rules = block.tryrules;
		if (rules == null)  {
			return null;
		}
		// scan this ruleset
	   	exitRulesetFlag = false;
	   	for (int i = 0; i < rules.size(); i++) {
			GfwRule rule = rules.get(i);
			newforms = follow_derivation_step(parms, rule, newforms);
			if (derivationChangedFlag) {
				found = true;  // a rule of the try section applied

				if (dbg) {
			System.out.println("apply_block try rule success " + block.name + " : " + original + "  rule=" +rule.comment);
				}
			} 
	
			if (exitRulesetFlag) {
				i = rules.size();  // Simulates "break" by changing array index 
			}
	    	}

		if (found) {
		  if (dbg) {
			System.out.println("apply_block: success from try section " + block.name + " : " + original);
		  }
		  // Success of any try rule skips the otherwise section entirely, even if later try rules
		  // failed.
		  return newforms;     // a match was found so the "otherwise" section stays unused
		}
		// The otherwise rules start from the output of the try rules. When every try rule failed,
		// that output is normally the original form.
		rules = block.othrules;
		if (rules == null)  {
			return newforms;
		}
		exitRulesetFlag = false;
	   	for (int i = 0; i < rules.size(); i++) {
			GfwRule rule = rules.get(i);
			newforms = follow_derivation_step(parms, rule, newforms);
			if (derivationChangedFlag) {
				found = true;  // a rule of the otherwise section applied

				if (dbg) {
			System.out.println("apply_block otherwise rule success " + block.name + " : " + original + "  rule=" +rule.comment);
				}
			}
			if (exitRulesetFlag) {
				i = rules.size();  // Simulates "break" by changing array index 
			}
	    	}
		if (found) {
		  if (dbg) {
			System.out.println("apply_block: success from otherwise section  " + block.name + " : " + original);
		  }
		  return newforms;
		}

		// null tells follow_derivation_step that the block did nothing, and the caller then keeps
		// the original form.
		if (!derivationChangedFlag) {
			// failure
			newforms = null;
		}
		if (dbg) {
			System.out.println("apply_block: failure from block  " + block.name + " : " + original);
		}
		return newforms;
	}

	// apply ruleset
        private ArrayList<String> apply_ruleset(HashMap<String, String> parms, String name,
                ArrayList<String> forms) {
            
            ArrayList<String> newforms = forms;
            
            ArrayList<GfwRule> rules = rulesets.get(name);
	    // An undefined ruleset name leaves the forms unchanged, without a message.
	    if (rules == null) {
			return newforms;
	    }
	    // All rules of the ruleset run in order on the evolving forms. A failing rule passes its
	    // forms through unchanged.
	    exitRulesetFlag = false;
	    for (int i = 0; i < rules.size(); i++) {
                GfwRule rule = rules.get(i);
		newforms = follow_derivation_step(parms, rule, newforms);
			if (exitRulesetFlag) {
				i = rules.size();  // Simulates "break" by changing array index 
			}
            }
            return newforms;
        }

        private HashMap<String, String> apply_rule(String form, HashMap<String, String> parms, GfwRule rule) {
            
            // returns a hash (passed -> true/false)(final -> true/false)(newform -> newform)
            HashMap<String, String> ans = new HashMap<String, String>();
            // The result map always has "passed", "final" and "newform". "newform" equals the
            // input unless the rule passes.
            ans.put("passed", "false");
            ans.put("final", "false");   // is the rule "final"
            
            String f_morphid = parms.get("morphid");
            String f_lexid = parms.get("lexid");
            String f_root = parms.get("root");
            String f_affix = parms.get("affix");
	    String f_vlexid = parms.get("vlexid");
            String newform = form;
            ans.put("newform", newform);

            String morphid = rule.morphid;
            String lexid = rule.lexid;
            String root = rule.root;
            
            String repl = rule.s2;
            Pattern pat = rule.pat;
            String affix = rule.affix;
            boolean finalRule = rule.finalRule;
            if (finalRule) {
                ans.put("final", "true");
            }
	    String vlexid = rule.vlexid;
            if (repl == null) {
		System.out.println("apply_rule: repl=null:" + rule);
                // there is no replacement
                return ans;
            }
            
            // test the optional conditions of the rule
            boolean ok = true;
            Pattern p = null;
            
            // Each condition is a regex matched by find(), so it is unanchored. A null condition
            // on the rule means no constraint.
            if (ok && morphid != null) {
                p = Pattern.compile(morphid);
                Matcher m = p.matcher(f_morphid);
                ok = m.find();
            }
            if (ok && lexid != null) {
                p = Pattern.compile(lexid);
                Matcher m = p.matcher(f_lexid);
                ok = m.find();
            }
            if (ok && affix != null) {
                try {
                    p = Pattern.compile(affix);

		} catch (Exception e) {
			System.out.println("Apply_rule chk affix error: " + affix);
			System.out.println("rule = " + rule.comment);
			p = Pattern.compile(affix);
			System.exit(1);
	        }
                Matcher m = p.matcher(f_affix);
                ok = m.find();
            }
	    if (ok && vlexid != null) {
                try {
                    p = Pattern.compile(vlexid);

		} catch (Exception e) {
			System.out.println("Apply_rule chk vlexid error: " + vlexid);
			System.out.println("rule = " + rule.comment);
			p = Pattern.compile(vlexid);
			System.exit(1);
	        }
		// A rule with a vlexid condition fails when the caller supplied no vlexid.
		if (f_vlexid == null) {
			ok = false;
		} else {
                	Matcher m = p.matcher(f_vlexid);
                	ok = m.find();
		}
             }
            if (ok && root != null) {
                // test for a matching root
                String root1 = root;

                try {
                    p = Pattern.compile(root1);
                    Matcher m = p.matcher(f_root);
                    ok = m.find();

                } catch (PatternSyntaxException err) {
		    System.out.println("------------------------------");
		    System.out.println("apply_rule: root test error: " + err);
		    System.out.println("  rule = " + rule.comment);
		    System.out.println("root=" + rule.root);
		    System.out.println("root0=" + rule.root0);
		    if (root1.equals(root)) {
			System.out.println("root1 = root");
		    } else {
			System.out.println("root1=" + root1);
		    }
		    System.out.println("********************************");
                    ok = false;
                }
                
                
            }
            if (!ok) {
                // Reject this rule
                return ans;
            }
            // Now make the replacement with the rule pattern
            
            Matcher m = pat.matcher(newform);
            // A pattern that does not occur in the form means the rule did not pass. A rule only
            // "passes" when its source is found.
            if (!m.find()) {
                return ans;
            }
            // The first find() consumed a match, so the matcher is reset to make the loop replace
            // every occurrence.
            m.reset(); // back to before match at beginning of string
            StringBuffer sb = new StringBuffer();
            
            while (m.find()) {

                try {
                    
                    // Every occurrence is replaced using $n group references in the target.
                    m.appendReplacement(sb, repl);
                } catch (IllegalArgumentException t) {
                    System.out.println("apply_rule error:" + rule);
                    System.out.println("repl=" + repl + ", newform=" + newform);
                    System.out.println("x=" + m.groupCount() + ",pat=" + pat.toString());
                    
                    return ans; 
                    
                } catch (IndexOutOfBoundsException err) {
		    // Handle a missing group in the replacement by dropping $3 or $2

		    String repl1 = null;    // Representation of repl with $3 replaced by nothing
		    // When the replacement names a group the pattern lacks, the first "$3", or failing
		    // that the first "$2", is removed and the replacement is tried again for that
		    // occurrence only.
		    if (repl.indexOf("$3") >= 0) {
			repl1 = repl.replaceFirst("\\$3", "");
		    } else if (repl.indexOf("$2") >= 0) {
			repl1 = repl.replaceFirst("\\$2", "");
		    }

		   if (repl1 != null) {
			m.appendReplacement(sb, repl1);
		   } else { 
		       	System.out.println("apply_rule error:" + rule);
		       	System.out.println("error = " + err);

		       	System.out.println("repl=" + repl + ", newform=" + newform);
		       	System.out.println("x=" + m.groupCount() + ",pat=" + pat.toString());
		       	System.out.println("Trying repl1=" + repl1);
		  	return ans;
		   }
                }
            }
            m.appendTail(sb);
            newform = sb.toString();
            
            // Now apply any map function expressions
            String regex_map = "%\\(([A-Za-z]+)\\((.*?)\\)\\)";
            pat = Pattern.compile(regex_map);
            
            m = pat.matcher(newform);
            sb = new StringBuffer();
            
            while (m.find()) {
                String mapname = m.group(1);
                String maparg = m.group(2);
                String r = apply_map(mapname, maparg);
                // The map output is used as a replacement string, so a "$" or backslash produced
                // by the map is interpreted.
                m.appendReplacement(sb, r);
            }
            m.appendTail(sb);
            newform = sb.toString();
            
            // Now apply any function expressions
            String regex_function = "!\\(([A-Za-z]+)\\((.*?)\\)\\)";
            pat = Pattern.compile(regex_function);
            
            m = pat.matcher(newform);
            sb = new StringBuffer();
            
            while (m.find()) {
                String funcname = m.group(1);
                String funcarg = m.group(2);
                String r = apply_function(funcname, funcarg);
                m.appendReplacement(sb, r);
            }
            m.appendTail(sb);
            newform = sb.toString();
            
            ans.put("newform", newform);
            ans.put("passed", "true");
            
            return ans;
        }

        // ------------------------------------------------
	// this version is for forwarding ApplyRule for non-block cases
	private ArrayList<String> follow_derivation_step(String f_morphid, String f_lexid, String f_root, GfwRule rule, ArrayList<String> forms ) {

          	// f_morphid is also the history id ("m4s", "3sa pre", "ans").
          	HashMap<String,String> parms = new HashMap<String,String>();
           	parms.put("id", f_morphid);
           	parms.put("morphid", f_morphid);
           	parms.put("lexid", f_lexid);
           	parms.put("root", f_root);
         	return follow_derivation_step(parms,  rule, forms );
				
	}

        private HashMap<String, String> apply_rule(String form, String f_morphid, String f_lexid, String f_root, GfwRule rule) {
            
            // returns a hash (passed -> true/false)(final -> true/false)(newform -> newform)
            
          	HashMap<String,String> parms = new HashMap<String,String>();
           	parms.put("morphid", f_morphid);
           	parms.put("lexid", f_lexid);
           	parms.put("root", f_root);
		return apply_rule(form, parms, rule);

	}

        private String apply_map(String name, String arg) {
            
            // name is the name of the map
            // arg is string to translate, according to map
            
            GfwMapping map = maps.get(name);
            if (map == null) {
                // In an error, the arg is unchanged
                System.out.println("apply_map error. No map named " + name);
                return arg;
            }
            String from = map.tranfrom;
            String to = map.tranto;
	    
           HashMap<String,String> mapwork = new HashMap<String,String>();
           // Splitting on "" yields one element per character, and apply_map relies on this. When
           // a character occurs twice in "from", the later pair wins.
           String[] afrom = from.split(""); // each element represents an element of from
           String[] ato = to.split(""); // each element represents an element of to
           String[] newarg = arg.split(""); // each element represents an element of arg
           for (int i = 0; i < afrom.length; i++) {
		mapwork.put(afrom[i], ato[i]);
          }
	  StringBuffer sb = new StringBuffer();
          // A character with no entry in the map is copied unchanged.
          for (int i = 0; i < newarg.length; i++) {
              String c = mapwork.get(newarg[i]);
              if (c != null) {
                  newarg[i] = c;
                  sb.append(c);
              } else {
                  sb.append(newarg[i]);
              }
          }
          String ans = sb.toString();
          
          return ans;
        }
        
        private String apply_function(String name, String arg) {
            
            // name is the name of the function
            // arg is string to transform, according to the function
            
            GfwFunction function = functions.get(name);
            if (function == null) {
                // In an error, the arg is unchanged
                System.out.println("apply_function error. No map named " + name);
                return arg;
            }
            
            String newarg = arg;
	    // rules are applied in order until one of them matches
            for (int i = 0; i < function.source.size(); i++) {
                       String source = function.source.get(i);
                       String target = function.target.get(i);
	
		       Pattern pat = Pattern.compile(source);                
                        
                       Matcher m = pat.matcher(newarg);
		       StringBuffer sb = new StringBuffer();
		       Boolean found = false;
                       while (m.find()) {
                            m.appendReplacement(sb, target);
			    found = true;
                       }
                       m.appendTail(sb);
                       newarg = sb.toString();
		       if (found) {
				// pretend to break from loop
				i = function.source.size();
		       }
		}
		// finally apply any nested map functions
		StringBuffer sb = new StringBuffer();
		// Map calls produced by the function's target are expanded afterwards, using the same
		// syntax as in apply_rule.
		String regex_map = "%\\(([A-Za-z]+)\\((.*?)\\)\\)";
		Pattern pat = Pattern.compile(regex_map);	
		Matcher m = pat.matcher(newarg);
            
		while (m.find()) {
			String mapname = m.group(1);
	                String maparg = m.group(2);
	                 String r = apply_map(mapname, maparg);
                 	m.appendReplacement(sb, r);
		}
	 	m.appendTail(sb);

          	String ans = sb.toString();
          
		return ans;
        }
        
        public void history(String id) {
            if (histories == null) {
                // error
                System.out.println("history error: There are no histories");
                return;
            }
            
            ArrayList<String> h = histories.get(id);
            if (h == null) {
                // error
                System.out.println("history error: No history for " + id);
                return;
            }
            System.out.println("history " + id);
            for (int i = 0; i < h.size(); i++) {
                // Each history entry has the form "form,,explanation", so every entry must contain
                // ",,".
                String[] a = h.get(i).split(",,");
                System.out.println("\t" + a[0] + "\t" + a[1]);
            }
        }
	
	public String historyElt(String id) {
            String ans = "history " + id + "\n";

            if (histories == null) {
                return ans;
            }
            
            ArrayList<String> h = histories.get(id);
            if (h == null) {
                return ans;
            }
            
            for (int i = 0; i < h.size(); i++) {
                String[] a = h.get(i).split(",,");
	            ans = ans + "\t" + a[0] + "\t" + a[1];
		if (i + 1 != h.size()) {
			ans = ans + "\n";
		}
            }
		
	    return ans;
        }

        public Set<String> historyKeys() {
	   // This throws until a derivation has created histories.
	   return  histories.keySet();
        }

        public static void main(String[] argv) {
		// Only test_regex2 runs from the command line. The other test methods must be called
		// directly.
		test_regex2();
	}

	// methods for testing
	public static  void test_regex2() {
		String s1 = "BU#tum;un";
		String regex = "(#)()([vrlYmNRnJBGQDjbgqd][aAiIuUfFxXeEoOyvrlYmNRnJBGQDjbgqdKPCWTcwtkpSzsh]*;[ufkNcYRtnprlS]*k[ufkNcYRtnprlS]*$)";
		if (!s1.matches(regex)) {
			System.out.println(s1 + " does not match " + regex);
		} else {
			System.out.println(s1 + " matches " + regex);
		}
	}
	public static  void test_regex1() {
		String s1 = "[@(a)]#?([@(ec)])";
		String regex = "(^\\()|([^@]\\()";
		regex = "(?<![\\@])\\((?!\\?)";
		regex = "(?<![@])\\((?!\\?)";		
		regex = "(?<![@])\\((?!\\?)";
		// test 1: is ?( present
		regex = "\\?\\(";
		if (!s1.matches(regex)) {
			System.out.println(s1 + " does not match " + regex);
		} else {
			System.out.println(s1 + " matches " + regex);
		}
		// test 2
		if (s1.indexOf("?(") < 0) {
			System.out.println(s1 + " does not match " + regex);
		} else {
			System.out.println(s1 + " matches " + regex);
		}
	}
	public static  void test_regex() {


		String newform = "rAma#s";
		// test 1
		String regex = "(s)(#[Bsn]|#?$)";
		String repl = "\\$$2";
		System.out.println("repl=" + repl + ", input=" + newform);
		
		Pattern pat = Pattern.compile(regex);

		Matcher m = pat.matcher(newform);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {


		   System.out.println("matcher=" + m.groupCount() + ",pat=" + pat.toString());
		   System.out.println("Gp 0=" + m.group(0) + ", Gp 1=" + m.group(1));
		   try {

			m.appendReplacement(sb,repl);
		   } catch  (IllegalArgumentException t) {
			System.out.println("Matcher error: " + t);	 
		   }
		}
		m.appendTail(sb);
		newform = sb.toString();
		System.out.println("result after replacement = " + newform);
	}

	
	public static void test_conjugate2a(String stem, String root, String morphid, String lexid, String helt) {
		String xml = "gframetest/Conj2003Dec17a.xml";
		GFrameWork g = new GFrameWork(xml);
		g.dump();
		String[][] d = g.conjugate1(stem,root, morphid,lexid);
		conjugate_display1(d);
		if (helt != null) {
			g.history(helt);
		} 
       }

	public static void test_conjugate2Elt(String stem, String root, String morphid, String lexid) {
		String xml = "gframetest/Conj2003Dec17b.xml";
		GFrameWork g = new GFrameWork(xml);
		g.dump();
		String d = g.conjugate1Elt(stem,root, "1sa pre",lexid);
		d = g.conjugate1Elt(stem, root, morphid, lexid);
		System.out.println("stem=" + stem + ", root=" + root + ", morphid=" + morphid + ", lexid=" + lexid);
		System.out.println("ans = " + d);
		String helt = morphid;
		if (helt != null) {
			g.history(helt);
		} 
       }

	public static void test_conjugate2(String stem, String root, String morphid, String lexid, String helt) {
		String xml = "gframetest/Conj2003Dec17b.xml";
		GFrameWork g = new GFrameWork(xml);
		g.dump();
		String[][] d = g.conjugate1(stem,root, morphid,lexid);
		conjugate_display1(d);
		if (helt != null) {
			g.history(helt);
		} 
       }

       public static void test_conjugate3(String stem, String root, String morphid, String lexid, String helt) {
		String xml = "gframetest/Conj2004June2b.xml";
		GFrameWork g = new GFrameWork(xml);
		g.dump();
		String[][] d = g.conjugate1(stem,root, morphid,lexid);
		conjugate_display1(d);
		if (helt != null) {
				g.history(helt);
		} 
       }


	public static void test_decline2(String stem, String gender, String lexid) {
		String xml = "gframetest/decl.xml";
		GFrameWork g = new GFrameWork(xml);
		String[][] d = g.decline1(stem,gender,lexid);
		decline_display1(d);
		g.history("m4s");
		}

	public static void test_rootmods(String word) {
		String xml = "RootMods.xml";
		GFrameWork g = new GFrameWork(xml);
		String ans = g.transform(word);
		System.out.println("transform: " + word + " => " + ans);
		g.history("ans");
       }

	public static void test_transform1(String word, String xml) {
		GFrameWork g = new GFrameWork(xml);
		String ans = g.transform1(word);
		System.out.println("transform1: " + word + " => " + ans);
		g.history("ans");
       }
// test random tests for participle stem
       public static void test_participle_v3() {

		String xml = "gframework1/Participle2010Oct3eve_2.xml";
		System.out.println(xml);
		GFrameWork g = new GFrameWork(xml);
		HashMap<String,String> inputStems = new HashMap<String,String>();
		System.out.println("Example 1");
		inputStems.put("pre","deva-");
		inputStems.put("root","BU");
		inputStems.put("dproot","B/U");
		inputStems.put("present","Bava");
		inputStems.put("future","Bavizya");
		inputStems.put("passive","BUya");
		inputStems.put("vlexid","v1a");
		String ans = g.participle_v3(inputStems);
		System.out.println("Example 2");
		inputStems.put("pre","");
		inputStems.put("root","BU");
		inputStems.put("dproot","B/U");
		inputStems.put("present","Bava");
		inputStems.put("future","Bavizya");
		inputStems.put("passive","BUya");
		inputStems.put("vlexid","v1a");
		ans = g.participle_v3(inputStems);
       }

	// derive participle stems and print each result with its history
	public String participle_v3(HashMap<String,String> inputStems) {

		// "x" only selects the stem rules, so the chosen stem pattern must match "x".
		String stem =  "x";  // dummy stem used to select the stem rules

		// Every affix object's initial stem form is cleared first, so results from a previous call
		// cannot leak into this one.
		initAffixStemForms();

		// These must always be reset
		histories = new HashMap<String,ArrayList<String>>();
		allforms = new HashMap<String,ArrayList<String>>();

		GfwStem stem1 = selectStemtypes(stem);  
		if (stem1 == null) {
			// No rules apply to this stem
			System.out.println("participle_v3: no stem match"); 
			return null;
		}

		ArrayList<GfwRule> rules = stem1.rules;

		int start_i = 0;  // this index identifies the next rule in <stem>

		// Validate the first rule
		GfwRule rule =  null;
		if (start_i < rules.size()) {
			rule = rules.get(0);
		} 
		if (rule == null || !rule.type.equals("a")) {
			System.out.println("participle_v3: no affixes ERROR");
			System.exit(1);
		}
		// first rule is an <apply-affixes name= >
		start_i = 1;	// index for the "next rule" to apply
		String affixName = rule.name;
		ArrayList<GfwAffix> affixSet  = affixsets.get(affixName);
		if (affixSet == null) {
			System.out.println("participle_v3: no affixSet named " + affixName);
			System.exit(1);
		}

		// set the initial stem form of each matching affix
		int nmatch = 0;
		// Applying the set fills initialStemForm on every affix that passes its tests, including
		// affixes nested in blocks.
		for (int i = 0; i < affixSet.size(); i++) {
			GfwAffix gaffix = affixSet.get(i); 
			apply_affix(inputStems,gaffix);
		}

		String out =  "pre=" + inputStems.get("pre") + ", root=" + inputStems.get("root") + ", dproot=" + inputStems.get("dproot") + ", present=" + inputStems.get("present") + ", future=" + inputStems.get("future") + ", passive=" + inputStems.get("passive") + ", vlexid=" + inputStems.get("vlexid");
		System.out.println(out);
		
		HashMap<String,String> derParms = new HashMap<String,String>();  // args for each Derivation seq

		// All numbered affix objects are scanned, not just this set, and the ones holding an
		// initial form are derived. This covers nested block members and affixes of other sets
		// that were filled during the same call.
		for (int i = 0; i < allAffixObjects.size(); i++) {
			GfwAffix gaffix = allAffixObjects.get(i);
			String initform = gaffix.initialStemForm;
			if (initform != null) {
				String id = "affixElt# " + gaffix.affixid;
				histories.put(id,new ArrayList<String>());
		    		histories.get(id).add(gaffix.stem + ",,-begin:\n");
		    		histories.get(id).add(initform + ",,-applied affix: " + gaffix.affix);  
				derParms.put("id", id);
				// Rule root conditions see dproot, for example "B/U", not the plain root.
				derParms.put("root", inputStems.get("dproot"));
				derParms.put("lexid",gaffix.lexid);
				derParms.put("affix",gaffix.affix);
				derParms.put("vlexid",gaffix.vlexid);
				// morphid is null, so a rule with a morphid condition would match against null
				// here.
				derParms.put("morphid", null);
				ArrayList<String> forms = new ArrayList<String>();
				forms.add(0,initform);
	    			
				// apply the second and higher rules in <stem match="..."> to the initialStemForm
				for (int j = start_i; j < rules.size(); j++) {
				   rule = rules.get(j);  
	    		   		forms = follow_derivation_step(derParms, rule, forms);
	    			}
				// Assemble answer from forms
  	    			StringBuffer sb = new StringBuffer();
	    			for (int j = 0; j < forms.size(); j++) {
					sb.append(forms.get(j));
					if ((j + 1) != forms.size()) {
			   		sb.append("/");
					}  
	    			}
		    		String ansforms = sb.toString();

				String type = gaffix.majortype;
				// Block wrappers are derived but not reported, and they do not count toward
				// nmatch.
				if (type.equals("block")) {
					continue;  // blocks are not printed
				}
				String c = gaffix.comment;
				// Only the first word of the comment is shown. A comment of length 0 or 1 counts
				// as empty.
				if (c != null && c.length() > 1)  { 
					int ic = c.indexOf(" ");
					if (ic >= 0) {
						c = c.substring(0,ic);
					}
				} else {
					c = "(comment empty)";
				}

		    		out = id + "(" + type + "): form=" + initform + ", lexid=" + gaffix.lexid + ", affix=" + gaffix.affix + ", vlexid=" + gaffix.vlexid + ", c=" + c;
				out = out + "  ==> " + ansforms;
				System.out.println(out);
				history(id);
				nmatch++;
			}
				
		}
		System.out.println("nmatch=" + nmatch);
		return null;
	}

// test random tests for participle stem
       public static void test_participle_v4() {

		String xml = "gframework1/Participle2010Oct3eve_2.xml";
		System.out.println(xml);
		GFrameWork g = new GFrameWork(xml);
		HashMap<String,String> inputStems = new HashMap<String,String>();
		System.out.println("Example 1");
		inputStems.put("pre","deva-");
		inputStems.put("root","BU");
		inputStems.put("dproot","B/U");
		inputStems.put("present","Bava");
		inputStems.put("future","Bavizya");
		inputStems.put("passive","BUya");
		inputStems.put("vlexid","v1a");
		ArrayList<String> ansarr = g.participle_v4(inputStems);
		for (int i = 0; i < ansarr.size(); i++) {
			System.out.println(ansarr.get(i));
		}
		System.out.println("Example 2");
		inputStems.put("pre","");
		inputStems.put("root","BU");
		inputStems.put("dproot","B/U");
		inputStems.put("present","Bava");
		inputStems.put("future","Bavizya");
		inputStems.put("passive","BUya");
		inputStems.put("vlexid","v1a");
		ansarr = g.participle_v4(inputStems);
		for (int i = 0; i < ansarr.size(); i++) {
			System.out.println(ansarr.get(i));
		}
	}

    	 public ArrayList<String> participle_v4(HashMap<String,String> inputStems, HashMap<String,String> options ) {

		// pass in option {history=yes/no}
		Boolean historyOption = true;
		if (options != null) {
			// When options is given, it must contain "history". Any value other than "yes" turns
			// the history lines off.
			if (options.get("history").equals("yes")) {
	    			historyOption = true;
			} else {
				historyOption = false;
			}
		}

		ArrayList<String> ans = new ArrayList<String>();

		String stem =  "x";  // dummy stem used to select the stem rules

		initAffixStemForms();

		// These must always be reset
		histories = new HashMap<String,ArrayList<String>>();
		allforms = new HashMap<String,ArrayList<String>>();

		// select rules based on stem (no other constraints)

		GfwStem stem1 = selectStemtypes(stem);  
		if (stem1 == null) {
			// No rules apply to this stem
			System.out.println("participle_v4: no stem match"); 
			return null;
		}

		ArrayList<GfwRule> rules = stem1.rules;

		// reusable variables
		int start_i = 0;  // this index identifies the next rule in <stem>

		// Validate the first rule
		GfwRule rule =  null;
		if (start_i < rules.size()) {
			rule = rules.get(0);
		} 
		if (rule == null || !rule.type.equals("a")) {
			System.out.println("participle_v4: no affixes ERROR");
			System.exit(1);
		}
		// first rule is an <apply-affixes name= >
		start_i = 1;	// index for the "next rule" to apply
		String affixName = rule.name;
		ArrayList<GfwAffix> affixSet  = affixsets.get(affixName);
		if (affixSet == null) {
			System.out.println("participle_v4: no affixSet named " + affixName);
			System.exit(1);
		}

		// set the initial stem form of each matching affix
		for (int i = 0; i < affixSet.size(); i++) {
			GfwAffix gaffix = affixSet.get(i); 
			apply_affix(inputStems,gaffix);
		}

		// summary of the input stems
		String out =  "pre=" + inputStems.get("pre") + ", root=" + inputStems.get("root") + ", dproot=" + inputStems.get("dproot") + ", present=" + inputStems.get("present") + ", future=" + inputStems.get("future") + ", passive=" + inputStems.get("passive") + ", vlexid=" + inputStems.get("vlexid");

		// The first element of the result is always the input summary, followed by one line per
		// derived affix, each optionally followed by its history.
		ans.add(out);
		
		HashMap<String,String> derParms = new HashMap<String,String>();  // args for each Derivation seq

		for (int i = 0; i < allAffixObjects.size(); i++) {
			GfwAffix gaffix = allAffixObjects.get(i);
			String initform = gaffix.initialStemForm;
			if (initform != null) {
				String id = "affixElt# " + gaffix.affixid;
				histories.put(id,new ArrayList<String>());
		    		histories.get(id).add(gaffix.stem + ",,-begin:\n");
		    		histories.get(id).add(initform + ",,-applied affix: " + gaffix.affix);  
				derParms.put("id", id);
				derParms.put("root", inputStems.get("dproot"));
				//  The affix fields lexid, affix, and vlexid now must be checked against input
				derParms.put("lexid",gaffix.lexid);
				derParms.put("affix",gaffix.affix);
				derParms.put("vlexid",gaffix.vlexid);
				derParms.put("morphid", null);
				ArrayList<String> forms = new ArrayList<String>();
				forms.add(0,initform);
	    			
				// apply the second and higher rules in <stem match="..."> to the initialStemForm
				for (int j = start_i; j < rules.size(); j++) {
				   rule = rules.get(j);  
					// NOTE: forms is transformed below!
	    		   		forms = follow_derivation_step(derParms, rule, forms);
	    			}
				// transform the Result forms into a single string with alternative forms separated by "/" substring.
				// Assemble answer from forms
  	    			StringBuffer sb = new StringBuffer();
	    			for (int j = 0; j < forms.size(); j++) {
					sb.append(forms.get(j));
					if ((j + 1) != forms.size()) {
			   		sb.append("/");
					}  
					
	    			}
		    		String ansforms = sb.toString();

				String type = gaffix.majortype;
				if (type.equals("block")) {
					continue;  // blocks are ignored for printing purposes!
				}
				// ---------------------------------------
				String c = gaffix.comment;
				if (c != null && c.length() > 1)  { 
					int ic = c.indexOf(" ");
					if (ic >= 0) {
						c = c.substring(0,ic);
					}
				} else {
					c = "(comment empty)";
				}
				// --------------------------------------

		    		out = id + "(" + type + "): form=" + initform + ", lexid=" + gaffix.lexid + ", affix=" + gaffix.affix + ", vlexid=" + gaffix.vlexid + ", c=" + c;
				out = out + "  ==> " + ansforms;  // stem out the result
				ans.add(out);
				if (historyOption) {
					out = historyElt(id);
					ans.add(out);
				}
			}
				
		}
		return(ans);
    	}

	// This is an overloaded version with historyOption = yes
	public ArrayList<String> participle_v4(HashMap<String,String> inputStems ) {
		return participle_v4(inputStems, null);
	}


	private boolean apply_affix(HashMap<String,String> inputs, GfwAffix gaffix) {

		// 3 cases: gaffix is <suffix ...>, <rule ...> or <block ...><try>...</try><otherwise></otherwise></block>
	
		Boolean ans;
		// The three majortype values are "suffix", "rule" and "block". Any other value counts as
		// not applied.
		if (gaffix.majortype.equals("suffix")) {
			ans = apply_affix_suffix(inputs, gaffix);
		} else if (gaffix.majortype.equals("rule")) {
			ans = apply_affix_rule(inputs, gaffix);
		}  else if (gaffix.majortype.equals("block")) {
			ans = apply_suffix_block(inputs, gaffix);
		} else {
			ans = false;
			System.out.println("apply_affix: unknown affix type = " + gaffix.majortype);  // sanity check
		}
		return(ans);
	}


	// apply Xml block of suffix or rules
	private boolean apply_suffix_block(HashMap<String,String> inputs, GfwAffix gaffixblock) {   

		GfwAffixBlock block = gaffixblock.block;

		Boolean found = false;  // initially the try portion was not successful
		ArrayList<GfwAffix> rules;
		rules = block.tryrules;
		if (rules == null)  {
			return false;
		}
		// apply this try rule-group.
	   	exitRulesetFlag = false;
	   	// Every try member is applied, and each one that passes keeps its own initial form. The
	   	// block succeeds if any of them passed.
	   	for (int i = 0; i < rules.size(); i++) {
			GfwAffix gaffix = rules.get(i);
			if (apply_affix(inputs,gaffix)) {
				found = true;
			}
			if (exitRulesetFlag) {
				i = rules.size();  // Simulates "break" by changing array index.
			}
	    	}

		// The otherwise members run only when no try member passed, which mirrors apply_block for
		// rules.
		if (found) {
		  return true;     // a match was found so the "otherwise" section stays unused
		}
		// apply the other rule group
		rules = block.othrules;
		if (rules == null)  {
			return false;
		}
		exitRulesetFlag = false;
	   	for (int i = 0; i < rules.size(); i++) {
			GfwAffix gaffix = rules.get(i);
			if (apply_affix(inputs,gaffix)) {
				found = true;
			}
			if (exitRulesetFlag) {
				i = rules.size();  // Simulates "break" by changing array index.
			}
	    	}
		return found;
	}


	// apply a single <suffix ...> to HashMap inputs 
	private Boolean apply_affix_suffix(HashMap<String,String> parms, GfwAffix affixElt) {

		// returns a Boolean (passed -> true/false)
		// Extract fields to compare from the affix instance
		compile_affix(affixElt);
		// The form is cleared before testing, so a failing affix ends with null and is skipped by
		// the participle drivers.
		affixElt.set_initialStemForm(null);
		
		// The affix's stem attribute chooses which input to use. Example: stem="present" picks
		// "Bava".
		String f_stem = parms.get(affixElt.stem); 
		String f_pre = parms.get("pre");
		String f_vlexid = parms.get("vlexid");
		String f_root = parms.get("dproot");
		String pre = affixElt.pre;
		String root = affixElt.root;
		String vlexid = affixElt.vlexid;
		String add = affixElt.add;

		boolean ok = true;          
		Pattern p = null;

		int ifailed = 0;  // encode the rule element index that failed in the test
		boolean dbg = false;
		if (ok && pre != null) {
            		p = Pattern.compile(pre);
                	// A pre condition with no "pre" input fails when matched against null.
                	Matcher m = p.matcher(f_pre);
                	ok = m.find();
		}

		if (!ok && (ifailed == 0) && dbg) {
			ifailed = 1;
			System.out.println("apply_affix_add. ifailed=" + ifailed + "," + "affixElt=" + affixElt);  
			System.out.println("match = " + pre + ", f_match = " + f_pre);
		}
            	if (ok && vlexid != null) {
            		p = Pattern.compile(vlexid);
                	Matcher m = p.matcher(f_vlexid);
                	ok = m.find();
		}
		if (!ok && (ifailed == 0) && dbg) {
			ifailed = 2;
			System.out.println("apply_affix_add. ifailed=" + ifailed + "," + "affixElt=" + affixElt);  
			System.out.println("vlexid = " + vlexid + ", f_vlexid = " + f_vlexid);
		}
            	if (ok && root != null) {
		    try {         
            		p = Pattern.compile(root);
                	Matcher m = p.matcher(f_root);
                	ok = m.find();
		    } catch (Exception e) {
			System.out.println("apply_affix_add. Error with root test"); 
			System.out.println("affix=" + affixElt); 
			System.out.println(e);
			System.exit(1); 
		    }
		}
		if (!ok && (ifailed == 0) && dbg) {
			ifailed = 3;
			System.out.println("apply_affix_add. ifailed=" + ifailed + "," + "affixElt=" + affixElt);  
			System.out.println("root = " + root + ", f_root = " + f_root);
		}

		if (ok) {
				// Example: pre "deva-", stem input "Bava" and an add of "t" give "deva-Bavat". An
				// empty pre gives "Bavat".
				String stemForm = f_pre + f_stem + add;
				affixElt.set_initialStemForm(stemForm); 
		}
		return ok;
       }

	// apply a single <rule ...> to HashMap inputs 
	private Boolean apply_affix_rule(HashMap<String,String> parms, GfwAffix affixElt) {

		// returns a Boolean (passed -> true/false)
		// Extract fields to compare from the affix instance
		compile_affix(affixElt);
		affixElt.set_initialStemForm(null);
		// The source is tested against pre plus root. Example: "deva-" and "BU" give "deva-BU".
		String f_stem = parms.get("pre") + parms.get("root"); 
		String f_root = parms.get("dproot");
		String source = affixElt.source;
		String root = affixElt.root;
		String target = affixElt.target;

		boolean ok = true;          
		Pattern p = null;

		int ifailed = 0;  // encode the rule element index that failed in the test
		boolean dbg = false;
		if (ok && source != null) {
            		p = Pattern.compile(source);
                	Matcher m = p.matcher(f_stem);
                	ok = m.find();
		}
		if (!ok && (ifailed == 0) && dbg) {
			ifailed = 1;
			System.out.println("apply_affix_rule. ifailed=" + ifailed + "," + "affixElt=" + affixElt);  
			System.out.println("match = " + source + ", f_match = " + f_stem);
		}
            	if (ok && root != null) {
		    try {         
            		p = Pattern.compile(root);
                	Matcher m = p.matcher(f_root);
                	ok = m.find();
		    } catch (Exception e) {
			System.out.println("apply_affix_rule. Error with root test"); 
			System.out.println("affix=" + affixElt); 
			System.out.println(e);
			System.exit(1); 
		    }
		}
		if (!ok && (ifailed == 0) && dbg) {
			ifailed = 2;
			System.out.println("apply_affix_add. ifailed=" + ifailed + "," + "affixElt=" + affixElt);  
			System.out.println("root = " + root + ", f_root = " + f_root);
		}

		if (ok) {
				// The target becomes the initial form literally. It is not a regex replacement of
				// the source.
				affixElt.set_initialStemForm(target); 
		}
		return ok;
       }

	// This does macro expansion on relevant fields in XML affix instance
	// so that affix matching works
	private void compile_affix(GfwAffix affixElt) {
		// Expansion is repeated on every call. The fields change in place, so they keep their
		// expanded values afterward.
		if (affixElt.majortype.equals("suffix")) {
			try {
			affixElt.lexid = expand_macro_value(affixElt.lexid); 
			affixElt.root = expand_macro_value(affixElt.root);
			affixElt.affix = expand_macro_value(affixElt.affix);
			affixElt.vlexid = expand_macro_value(affixElt.vlexid);
			affixElt.pre = expand_macro_value(affixElt.pre);
			} catch (Exception e) {
			System.out.println("compile_affix error: " + affixElt);	
			System.out.println("err = " + e);	
			System.exit(1);
			}
		} else if (affixElt.majortype.equals("rule")) {
			affixElt.source = expand_macro_value(affixElt.source);
			affixElt.target = expand_macro_value(affixElt.target);
			affixElt.lexid = expand_macro_value(affixElt.lexid); 
			affixElt.affix = expand_macro_value(affixElt.affix);
			affixElt.root = expand_macro_value(affixElt.root);
		}
	}

	// dumping out detailed data structures, e.g., for debugging
	public void dump() {
	
	 // Dump the grammar
		if (orderedStemtypes == null) {
			System.out.println("orderedStemtypes is null");
			// A missing stem list ends the program with status 0.
			System.exit(0);
		}
		Iterator it = orderedStemtypes.iterator();
		while (it.hasNext()) {
			GfwStem stem = (GfwStem) it.next();
			System.out.println(stem);
		}
		// ruleset dump
		Set<String> rulesetkeys = rulesets.keySet();
		it = rulesetkeys.iterator();
		while (it.hasNext()) {
			String key = (String) it.next();
			ArrayList<GfwRule> ar = rulesets.get(key);
			Iterator<GfwRule> jt = ar.iterator();
			System.out.println("ruleset=" + key);
			int n = 0;
			while (jt.hasNext()) {
				n++;
				GfwRule rule = jt.next();
				System.out.println(" " + n + ": " + rule);
			}
		}
		System.out.println("stems..............");
		it = orderedStemtypes.iterator();
		while (it.hasNext()) {
			GfwStem stem = (GfwStem) it.next();
			System.out.println(stem);
		}
		System.out.println("functions..............");
		Set<String> funkeys = functions.keySet();
		it = funkeys.iterator();
		while (it.hasNext()) {
			String key = (String) it.next();
			GfwFunction f = functions.get(key);
			System.out.println(f);
		}
		System.out.println("maps..............");
		Set<String> mapkeys = maps.keySet();
		it = mapkeys.iterator();
		while (it.hasNext()) {
			String key = (String) it.next();
			GfwMapping map = maps.get(key);
			System.out.println(map);
		}

	}

}
