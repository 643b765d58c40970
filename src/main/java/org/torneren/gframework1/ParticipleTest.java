package org.torneren.gframework1;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ParticipleTest {

	  /**
	   * @param argv the command line arguments
	   */
	  public static void main(String[] argv) throws Exception {
	    test1("gframe/gframework1/participletest/block_option_test1.xml",
		  "gframe/gframework1/participletest/block_option_test1.out",
		  "gframe/gframework1/block_option_test.xml",
		  true);
  }

  /**
   * A test for the participle routine.
   *
   */
  public static void test1() {
	    // This test uses a fixed table path and the one-argument form of participle_v4, with
	    // no options map.
	    String xml = "gframework1/Participle2010Oct3eve_2.xml";

          System.out.println(xml);

    GFrameWork g = new GFrameWork(xml);

    HashMap<String,String> inputStems	= new HashMap<String,String>();

    //
    // CVC 1a deva/BU
    //
    System.out.println("Example 1");
    // The same map is filled again for Example 2. Every key is overwritten, so nothing carries
    // over, and "pre" becomes empty rather than absent.
    inputStems.put("pre",       "deva-");
    inputStems.put("root",      "BU");
    inputStems.put("dproot",    "B/U");
    inputStems.put("present",   "Bava");
    inputStems.put("future",    "Bavizya");
    inputStems.put("passive",   "BUya");
    inputStems.put("vlexid",    "v1a");

    ArrayList<String> ansarr = g.participle_v4(inputStems);
    for (int i = 0; i < ansarr.size(); i++) {
      System.out.println(ansarr.get(i));
    }

    //
    //  CVC 1a BU
    //
    System.out.println("Example 2");
    inputStems.put("pre",       "");
    inputStems.put("root",      "BU");
    inputStems.put("dproot",    "B/U");
    inputStems.put("present",   "Bava");
    inputStems.put("future",    "Bavizya");
    inputStems.put("passive",   "BUya");
    inputStems.put("vlexid",    "v1a");

    ansarr = g.participle_v4(inputStems);
    for (int i = 0; i < ansarr.size(); i++) {
      System.out.println(ansarr.get(i));
    }

  }

  /**
   * Takes input from XML file, calculates GF analyses, writes
   * them to a file.  Can specify one of several xml-encoded
   * participle tables, and can specify whether history (sandhi)
   * analysis is done or not.
   *
   * The xml file consists of a root element, and then <r> elements
   * for each entry.  The <r> elements must include these children:
   *   <root>  the root
   *   <dproot> the (devanagari) dproot
   *   <present> the present tense of the verb
   *   <future>   the future tense of the verb
   *   <passive> the passive participle of the verb
   *   <vlexid> the verb lexid
   * If one of these is not present, its value will be set to null
   * in the input HashMap sent as argument to participle_v4.
   *
   * @param inputfile the xml-encoded test input
   * @param outputfile the file to write the results (as text)
   * @param xml the xml-encoded participle table
   * @param history_flag true if the sandhi/history case should
   *   be considered
   */
  public static void test1(String inputfile, String outputfile, String xml, boolean history_flag) throws Exception {

	    GFrameWork g = new GFrameWork(xml);
	    String eltname = "r";

	    OutputStream outputStream = new FileOutputStream(outputfile);
	    OutputStreamWriter outwriter = new OutputStreamWriter(outputStream,"UTF8");

	    //
	    // read the input
	    //
	    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	    // Turning off external general and parameter entities stops the parser from loading
	    // outside resources named in the input file.
	    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    DocumentBuilder db = dbf.newDocumentBuilder();
	    Document d = db.parse(inputfile);

	    Node node = null;
	    Element e = d.getDocumentElement(); // entire file

	    NodeList list = e.getElementsByTagName(eltname);
	    int len = list.getLength();

	    String[] elementNames = {"pre","root","dproot","vlexid","present","future","passive"};

	    HashMap<String,String> inputs	= new HashMap<String,String>();
	    HashMap<String,String> options = new HashMap<String,String>();
	    // The history option is always set, to "yes" or "no", so participle_v4 always receives it.
	    if (history_flag) { options.put("history","yes"); }
	    else {options.put("history","no"); }
	    String out = "run:";
	    // The output starts with "run:", then the table path and a blank line, before the
	    // per-entry blocks.
	    outwriter.write(out + "\n");
	    out = xml;
	    outwriter.write(out + "\n\n");

	    for (int i = 0; i < len; i++) {
	      node = list.item(i);
	      e = (Element) node;

	      //
	      // get element contents from input xml
	      //
	      for (int nelt = 0; nelt < elementNames.length; nelt++) {
	    	  String ename = elementNames[nelt];
            // getElementsByTagName searches all descendants, not only direct children, so a nested
            // element with the same name counts toward the "exactly one" test.
            NodeList nodes = e.getElementsByTagName(ename);
            // Resetting to null first matters because the same map is reused for every <r>.
            // Without it a missing or repeated child would keep the previous entry's value. A
            // child that occurs zero or more than once stays null.
            inputs.put(ename,null);
            if ((nodes != null) && (nodes.getLength() == 1)) {
              Element e0 = (Element) nodes.item(0);
              String t = e0.getTextContent();
              inputs.put(ename,t);
            }
	      }

	      // Examples are numbered from 1 in document order of the <r> elements.
	      out = ("Example " + (i+1));
	      outwriter.write(out + "\n");
	      // If the entry has no single <dproot>, this is null and the replace on the next line
	      // throws.
	      String dproot_orig = inputs.get("dproot");
	      // Turns each doubled backslash in the dproot into "~" before the table sees it. The replaceAll
	      // below turns every "~" in the output back into a doubled backslash, so the two must change
	      // together, and any "~" already in the input also comes out as a doubled backslash.
	      String dproot_adj  = dproot_orig.replace("\\\\","~");
	      inputs.put("dproot",dproot_adj);

	      ArrayList<String> ansarr = g.participle_v4(inputs,options);
	      for (int j = 0; j < ansarr.size(); j++) {
	        out = ansarr.get(j);
	        // In replaceAll both the pattern and the replacement are regexes, so "\\\\\\\\" (four
	        // backslashes at runtime) writes two literal backslashes, undoing the replace above.
	        out = out.replaceAll("~","\\\\\\\\");
	        outwriter.write(out + "\n");
	      }


	    }

	    outwriter.flush();
	    outwriter.close();


  }

  /**
   * Takes input from XML file, calculates GF analyses, writes
   * them to a file.  Can specify one of several xml-encoded
   * participle tables, and can specify whether history (sandhi)
   * analysis is done or not.
   *
   * Compares contents of xml against a set of principal parts.
   *
   * The xml file consists of a root element, and then <r> elements
   * for each entry.  The <r> elements must include these children:
   *   <root>  the root
   *   <dproot> the (devanagari) dproot
   *   <present> the present tense of the verb
   *   <future>   the future tense of the verb
   *   <passive> the passive participle of the verb
   *   <vlexid> the verb lexid
   * If one of these is not present, its value will be set to null
   * in the input HashMap sent as argument to participle_v4.
   *
   * @param inputfile the xml-encoded test input
   * @param pmsinputfile the unicode input of principal parts
   * @param outputfile the file to write the results (as text)
   * @param xml the xml-encoded participle table
   * @param history_flag true if the sandhi/history case should
   *   be considered
   */
  public static void test1_with_check(String inputfile,
		                              String pmsinputfile,
		                              String outputfile, 
		                              String xml, 
		                              boolean history_flag) throws Exception {

	    GFrameWork g = new GFrameWork(xml);
	    ArrayList<HashMap<String,String>> pmsdata = ParticipleInput.read_princparts(pmsinputfile);
	    String eltname = "r";

	    OutputStream outputStream = new FileOutputStream(outputfile);
	    OutputStreamWriter outwriter = new OutputStreamWriter(outputStream,"UTF8");

	    //
	    // read the input
	    //
	    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    DocumentBuilder db = dbf.newDocumentBuilder();
	    Document d = db.parse(inputfile);

	    Node node = null;
	    Element e = d.getDocumentElement(); // entire file

	    NodeList list = e.getElementsByTagName(eltname);
	    int len = list.getLength();

	    String[] elementNames = {"pre","root","dproot","vlexid","present","future","passive"};

	    HashMap<String,String> inputs	= new HashMap<String,String>();
	    HashMap<String,String> options = new HashMap<String,String>();
	    if (history_flag) { options.put("history","yes"); }
	    else {options.put("history","no"); }
	    String out = "run:";
	    outwriter.write(out + "\n");
	    out = xml;
	    outwriter.write(out + "\n\n");

	    for (int i = 0; i < len; i++) {
	      node = list.item(i);
	      e = (Element) node;

	      //
	      // get element contents from input xml
	      //
	      for (int nelt = 0; nelt < elementNames.length; nelt++) {
	    	  String ename = elementNames[nelt];
            NodeList nodes = e.getElementsByTagName(ename);
            inputs.put(ename,null);
            if ((nodes != null) && (nodes.getLength() == 1)) {
              Element e0 = (Element) nodes.item(0);
              String t = e0.getTextContent();
              inputs.put(ename,t);
            }
	      }

	      out = ("Example " + (i+1));
	      outwriter.write(out + "\n");
	      String dproot_orig = inputs.get("dproot");
	      // The same backslash-to-"~" mapping as in test1. The replaceAll below reverses it after the check
	      // text is appended, so a principal-part value is compared against output that still
	      // holds "~".
	      String dproot_adj  = dproot_orig.replace("\\\\","~");
	      inputs.put("dproot",dproot_adj);

	      ArrayList<String> ansarr = g.participle_v4(inputs,options);
	      // Looked up once per entry. A null result means no principal parts matched, and helper2
	      // then adds nothing.
	      HashMap<String,String> pmsdata1 = test1_with_check_helper1(inputs,pmsdata);

	      for (int j = 0; j < ansarr.size(); j++) {
	        out = ansarr.get(j);
	        String out1 = "";
	        // Line 0 of each result is skipped and never checked. Every later line is checked only
	        // if it starts with affixElt (see helper2).
	        if (j != 0) {
	           out1 = test1_with_check_helper2(out,pmsdata1);
	           if ( !out1.equals("")) { out = out+out1; }
	        }
	        out = out.replaceAll("~","\\\\\\\\");
	        outwriter.write(out + "\n");
	      }


	    }

	    outwriter.flush();
	    outwriter.close();


    }

    /**
     * Helper routine to find a particular instance in princ_parts,
     * based on root and class.
     *
     * @param inputs the keys are the xml element names, values are the
     *   values of the elements in the xml file
     * @param pmsdata the arraylist of principal parts info
     * @return the entry from pmsdata corresponding to the root
     *   and class given in inputs, or null if not found
     */
    private static HashMap<String,String> test1_with_check_helper1(
    		HashMap<String,String> inputs,
    		ArrayList<HashMap<String,String>> pmsdata) {

    	HashMap<String,String> ans = null;

    	String root = inputs.get("root");
    	// an entry without a single root or vlexid has no principal parts to match
    	if (root == null || inputs.get("vlexid") == null) {
    		return ans;
    	}

    	// Drops the first character of vlexid, e.g. "v1a" becomes "1a", to match the Class_Voice
    	// column. An empty vlexid throws.
    	String cv   = inputs.get("vlexid").substring(1);

    	for (int i = 0; i < pmsdata.size(); i++) {
    		HashMap<String,String> h = pmsdata.get(i);

    		// The first entry whose Root and Class_Voice both match wins, so later duplicates are
    		// ignored.
    		if (root.equals(h.get("Root"))) {
    			if (cv.equals(h.get("Class_Voice"))) {
    				ans = h;
    				// Setting i past the end ends the loop after the first match, the same as a
    				// break.
    				i = pmsdata.size();  // exit loop
    			}
    		}
    	}

    	return ans;

    }

    /**
     * Helper routine.
     *
     * @param calc a single line, (hopefully) an affixElt entry
     * @param pms Hashmap from the princ_parts
     * @return if the calc line contains an affixElt, then look up value
     *   in princ_parts and compare. Returns empty String if no principal
     *   parts information and if calc doesn't contain an affixElt.  If there
     *   is a clash, returns PROB plus the value from princ_parts.
     */
    private static String test1_with_check_helper2(String calc,
    		                                       HashMap<String,String> pms) {

      String ans = "";

      // check the pattern, should start with affixElt
      if (calc.indexOf("affixElt") != 0) {
    	  return ans;
      }

      String lexid = null;
      String affix = null;
      String calcval = null;

      // remember, the args to group() start numbering at one,
      // and group(0) is the entire pattern
      try {
    	  // The trailing comma is needed: a lexid or affix field at the end of the line, with no
    	  // comma after it, does not match.
    	  String regex = "lexid=([^,]*),";
    	  Pattern pat = Pattern.compile(regex);
    	  Matcher m   = pat.matcher(calc);
    	  // If a pattern is not found, find() returns false and group(1) throws
    	  // IllegalStateException. The catch below then prints the partial values and ends the
    	  // whole program with status 1.
    	  m.find();
    	  lexid = m.group(1);

          regex = "affix=([^,]*),";
          pat = Pattern.compile(regex);
          m   = pat.matcher(calc);
          m.find();
          affix = m.group(1);

    	  // Everything after the first "==> " up to the end of the line is the calculated form
    	  // compared with the principal part.
    	  regex = "==> (.*)$";
    	  pat = Pattern.compile(regex);
    	  m   = pat.matcher(calc);
    	  m.find();
    	  calcval = m.group(1);
      } catch(Exception err) {
    	  System.out.println("test1_with_check_helper2 ERROR");
    	  System.out.println("calc=" + calc);
    	  System.out.println("lexid=" + lexid + ", affix=" + affix + ", calcval=" + calcval);
    	  System.out.println(err);
    	  System.exit(1);
      }

      // no principal parts entry was found for this root and class
      if (pms == null) {
    	  return ans;
      }

      String pmsval = null;
      // Here lexid values "inf" and "ger" map to named columns. Any other lexid is used directly
      // as the column key into the principal-parts row.
      if (lexid.equals("inf")) {
    	  pmsval = pms.get("infinitive");
      } else if (lexid.equals("ger")) {
    	  // matches() requires the whole affix to equal "tavya" or "ya". Any other gerundive affix
    	  // leaves pmsval null, so nothing is reported.
    	  if (affix.matches("tavya")) {
        	  pmsval = pms.get("gerundive_tavya");
    	  } else if (affix.matches("ya")) {
        	  pmsval = pms.get("gerundive_ya");
    	  }
      } else {
    	  pmsval = pms.get(lexid);
      }

      // A missing or empty principal-part value gives "", so the line is printed unmarked rather
      // than flagged.
      if (pmsval == null) {
    	  return ans;
      } else if (pmsval.equals("")) {
    	  return ans;
      } else if (pmsval.equals(calcval)) {
    	  ans = " OK";
    	  return ans;
      } else {
    	  // A clash is reported with the expected principal part, e.g. " PROB: bhavitavya",
    	  // appended to the calculated line.
    	  ans = " PROB: " + pmsval;
    	  return ans;
      }

    }


}
