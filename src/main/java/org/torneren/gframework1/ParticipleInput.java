/*
 * Reads several XML files of verb data into lists of string maps, joins them by computed keys, and
 * writes XML for a participle program. Each reader parses one file with external entities
 * disabled, ends the process on a parse failure, and turns each matching element into a map keyed
 * by a fixed name list. The join methods key dictionary rows by normalized root, class and voice,
 * and key principal-part rows by Root plus Class_Voice. They then match every principal-part row
 * against all dictionary rows by linear scan. The stems join also looks up present, passive and
 * future stems by root and writes a second file that holds only rows whose participle inputs are
 * all filled. A separate conversion turns an entry-based root file into the r-element form that
 * read_dpsh reads back, with accent marks placed by applyAccent.
 */
package org.torneren.gframework1;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

// Joins principal parts, dhatupatha roots and conjugation stems into xml inputs for the participle program.

public class ParticipleInput {

   
        /**
         * Element names read from each principal-part row and written back in this order. The join
         * output breaks the line after every fifth name, so with these twenty names each row's
         * principal parts span four lines. The first two names also build the principal-part join
         * key.
         */
        static String[] princpartselement_names ={"Root", "Class_Voice", "Meaning", "Present", "prap", "prmp", "Passive","prpp", "Future", "fap", "fmp", "Perfect", "pfap", "pfmp", "Aorist", "ppp", "infinitive", "absolutive_ya", "gerundive_ya", "gerundive_tavya" };
        /**
         * Attribute names of each r element, shared by read_dpsh for reading and by both joins for
         * writing. makeScharf_Hyman emits exactly these attributes in this order, so its output
         * can be read back by read_dpsh.
         */
        static String[] dpshattrib_names ={"sid", "cl", "v","root", "dproot", "norm", "premarker", "marker", "preds"};

        /**
         * Runs only the stems join, with fixed paths resolved against the working directory. The
         * sixth path receives the joined rows and the seventh receives the participle inputs.
         */
        public static void main(String[] argv)
           throws Exception  {
            join_princparts_dp_stems("gframe/dpprep/PrincParts20100923.xml", "gframe/dpprep/mdhp_sharf_hyman.xml", "conj/stems/deshroots-pre.xml", 
                    "conj/stems/deshroots-pre-passive.xml", "conj/stems/deshroots-fut.xml",
                    "gframe/dpprep/pparts2.xml",
                    "gframe/gframework1/participletest/princparts_input.xml");
        }
    

    
        /**
         * Converts each entry element of rootfile into one self-closing r element in outputfile,
         * under an shdp root. It exits the process on a missing or repeated root element, a bad
         * pada code, or a sid whose first part is not a number. Output is built by string
         * concatenation, not a DOM serializer, so attribute values go out exactly as read.
         */
        public static void makeScharf_Hyman(String rootfile, String outputfile)
           throws Exception  {
               String rootElt = "shdp";

               
                 // The output file is opened before parsing, so it is created or truncated even if
                 // the parse then fails.
                 OutputStream outputStream  = new FileOutputStream(outputfile);
                 OutputStreamWriter outwriter = 
                 new OutputStreamWriter(outputStream, "UTF8");
                 DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                 // Turning off external general and parameter entities stops the parser from
                 // loading outside content named in the file; every reader below repeats the same
                 // two settings.
                 dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                 dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                 DocumentBuilder db = dbf.newDocumentBuilder();
                 	    
                   // Parse errors propagate out of this method as exceptions, whereas the readers
                   // below print and exit instead.
                   Document d = db.parse(rootfile);
                   
                   Node node = null;
                   Element e = d.getDocumentElement();
                   String eltname = "entry";
                   // getElementsByTagName matches entry elements at any depth, in document order,
                   // so nested entries are counted too.
                   NodeList  list = e.getElementsByTagName(eltname);
                   int len = list.getLength();
                   System.out.println("list len = " + len);
                   int nout=0;

                   outwriter.write("<" + rootElt + ">\n");
                   for(int i=0; i<len; i++) {
                        node = list.item(i);
                        e = (Element) node;
                        String sid = e.getAttribute("sid");
                        String preds = e.getAttribute("preds");
                        // Exactly one root element is required per entry; zero or several stop the
                        // whole run with exit status 1.
                        NodeList nodes = e.getElementsByTagName("root");
                        if(nodes.getLength() != 1) {
                            System.out.println("No root element: "+sid);
                            System.exit(1);
                        }
                        Element e0 = (Element) nodes.item(0);
                        String root = e0.getTextContent();
                        String normroot = e0.getAttribute("normal");
                        
                        String premarker = "";
                        // premarker and marker are optional, and an absent or repeated element
                        // leaves the value empty.
                        nodes = e.getElementsByTagName("premarker");
                        if(nodes.getLength()==1){
                            e0 = (Element) nodes.item(0);
                            premarker = e0.getTextContent();
                        }
                        String marker = "";
                        nodes = e.getElementsByTagName("marker");
                        if(nodes.getLength()==1){
                            e0 = (Element) nodes.item(0);
                            marker = e0.getTextContent();
                        }
                        
                        // 'x' marks an absent code: applyAccent leaves text unchanged for it, and
                        // the pada mapping below turns it into "am".
                        char rootAccent = 'x';
                        char i_Augment = 'x';
                        char markerAccent = 'x';
                        char pada = 'x'; // determines the "voice"
                        // preds is either "none", which keeps all four codes at 'x', or a string
                        // whose first four characters are root accent, i-augment, marker accent
                        // and pada, in that order. A shorter value, including an absent attribute
                        // read as empty, throws StringIndexOutOfBoundsException.
                        if(!preds.equals("none")) {
                            rootAccent = preds.charAt(0);
                            i_Augment = preds.charAt(1);
                            markerAccent = preds.charAt(2);
                            pada = preds.charAt(3);
                            
                        }
                        
                        String cl = "";
                        // split takes a regex, so the dot is bracketed to match a literal period.
                        // cl is the text before the first period, or the whole sid when it has
                        // none.
                        String [] sidparts = sid.split("[.]");
                        cl = sidparts[0];
                                                    
                        String v = ""; // "voice"
                        // 'p' gives "a", 'a' gives "m", and 'u' or the default 'x' give "am". Any
                        // other character leaves v empty, and the run ends just below.
                        if(pada=='p') v = "a";
                        if(pada=='a') v = "m";
                        if(pada=='u') v = "am";
                        if(pada=='x') v = "am";
                        if(v.equals("")) {
                          System.out.println("pada error: ");
                            System.out.println(sid+"(pre="+premarker+")"+","+root+","+normroot+"(mark="+marker+")"+" : "+preds);
                            System.exit(1);    
                            
                        }

                        // Accents are applied to the bare root and marker before joining, so each
                        // part gets a mark before its own first vowel.
                        String rootWithAccent = applyAccent(rootAccent, root);
                        String markerWithAccent = applyAccent(markerAccent, marker);

                        // construct the full root, combining premarker, root and marker
                        String shroot = rootWithAccent;
                        if(!premarker.equals("")) {
                            shroot = premarker+"`"+shroot;
                        }
                        if(!marker.equals("")) { 
                            shroot = shroot+";"+markerWithAccent;
                        }
                        // Parsing and writing back the class drops leading zeros, so a sid
                        // starting "01." is written as cl="1"; a non-numeric prefix throws
                        // NumberFormatException. The join keys compare this written cl as text.
                        int icl = Integer.parseInt(cl);

                        String out = "<r sid=\""+sid+"\"";
                        out += " cl=\""+icl+"\"";
                        out += " v=\""+v+"\"";
                        out += " root=\""+root+"\"";
                        out += " dproot=\""+shroot+"\"";
                        // An empty normal attribute falls back to the root text, so norm is filled
                        // whenever root is, and the join keys are built from norm.
                        if(normroot.equals("")) normroot = root;
                        out += " norm=\""+normroot+"\"";
                        out += " premarker=\""+premarker+"\"";
                        out += " marker=\""+marker+"\"";
                        out += " preds=\""+preds+"\"";
                        out += " />";
                        outwriter.write(out+"\n");
                
                        // Every entry is either written or ends the process, so nout equals len
                        // once the loop completes.
                        nout++;
                   } // i < len

                   System.out.println(len+" r elements from "+rootfile);
                   System.out.println(nout+" r elements written to "+outputfile);
                  outwriter.write("</" + rootElt + ">\n");
                  outwriter.flush();
                  outwriter.close();
        }
       

    // accentCode is 'u' for udAtta, 'a' for anudAtta, 's' for svarita
    public static String applyAccent(char accentCode, String input) {
        // Empty input returns at once, so an absent marker never receives an accent sign.
        String ans = "";
        if(input.equals("")) return ans;
        String replace = "";
        // Codes other than 'u', 'a' and 's' leave replace empty, and the input comes back
        // unchanged. The 'a' literal holds four backslashes, which replaceFirst reads as two
        // escaped ones, so two backslash characters are inserted.
        if(accentCode=='u') replace = "/";
        if(accentCode=='a') replace = "\\\\\\\\";
        if(accentCode=='s') replace = "^";
        if(accentCode=='x') replace = "";
        
        if(replace.equals("")) return input;
        
        String replace1 = replace;
        // $1 restores the matched vowel after the mark. Example: applyAccent('u', "BU") matches
        // "U" and returns "B/U", and applyAccent('s', "gam") returns "g^am". Input with none of
        // the listed letters comes back as it was.
        if(!replace.equals("")) replace1 = replace+"$1";    
        // put the accent mark before the first vowel
        ans = input.replaceFirst("([aAiIuUfFxXeEoO])", replace1);
        
        return ans;
    }

        /**
         * Writes one row per principal-part entry: first every dictionary row whose key matches
         * it, then all twenty principal-part elements. Unmatched and multiply matched keys are
         * printed and counted. Each principal-part row scans all dictionary rows, so the time
         * grows with the product of the two list sizes.
         */
        public static void join_princparts_dp(String princpartsfile, String dpshfilename, String outputfile)
           throws Exception  {
               // Both inputs are read fully into memory before anything is written, and a parse
               // failure in either ends the process before the output file is created.
               ArrayList<HashMap<String, String>> dpsh_all = read_dpsh(dpshfilename);
               System.out.println(dpsh_all.size());
               
               ArrayList<HashMap<String, String>> pparts_all = read_princparts(princpartsfile);
               System.out.println(pparts_all.size());

               // create the dpsh_key for each element in dpsh_all
               for(int i=0;i<dpsh_all.size();i++) {
                   HashMap<String,String> hwork = dpsh_all.get(i);
                   // for cl=10, drop a final 'a' from the normalized root
                   String norm = hwork.get("norm");
                   // Example: cl "10", v "a" and norm "Xa" give key "X10a", which a principal-part
                   // row matches only with Root "X" and Class_Voice "10a". Roots in other classes
                   // keep a final a.
                   if(hwork.get("cl").equals("10") && norm.endsWith("a")) {
                       norm = norm.substring(0,norm.length()-1);
                   }
                   String key = norm + hwork.get("cl") + hwork.get("v");
                   hwork.put("dpsh_key",key);
               }
                     
               // create the pparts_key for each element in pparts_all
               for(int i=0;i<pparts_all.size();i++) {
                   HashMap<String,String> hwork = pparts_all.get(i);
                   // read_princparts stores a missing or repeated Root or Class_Voice as null, and
                   // string concatenation turns that into the text "null" inside the key instead
                   // of throwing.
                   String key = hwork.get("Root") + hwork.get("Class_Voice");
                   hwork.put("pparts_key",key);
               }
               
               int nok=0;
               int nprob0 = 0;
               int nprob1 = 0;

               
               String rootElt = "pparts1";
              
                
                 OutputStream outputStream  = new FileOutputStream(outputfile);
                 OutputStreamWriter outwriter = 
                 new OutputStreamWriter(outputStream, "UTF8");
                 outwriter.write("<" + rootElt + ">\n");
            
             // join hwork(pparts) with hwork1(shdp)
               for(int i=0;i<pparts_all.size();i++) {
                   HashMap<String,String> hwork = pparts_all.get(i);
                   String pparts_key = hwork.get("pparts_key");
                   // find all dpsh entries whose key matches this pparts key
                   ArrayList<Integer> dpsh_indices = new ArrayList<Integer>();
                   // Every match is collected, not just the first, so duplicate dictionary keys
                   // lead to a Multiple report and all matching rows are written.
                   for(int j=0; j<dpsh_all.size(); j++) {
                       HashMap<String,String> hwork1 = dpsh_all.get(j);
                       String dpsh_key = hwork1.get("dpsh_key");
                       if(pparts_key.equals(dpsh_key)) {
                            dpsh_indices.add(j);
                       }
                   }
                   int num_dpsh_indices = dpsh_indices.size();
                    
                   // Each principal-part row lands in exactly one of the three counters, so nok +
                   // nprob0 + nprob1 equals the number of principal-part rows.
                   if(num_dpsh_indices==1) {
                       nok++;
                   }
                   else if(num_dpsh_indices==0) {
                       nprob0++;
                       System.out.println("None:"+pparts_key+" => "+num_dpsh_indices);
                   }
                   else {
                       nprob1++;
                       System.out.println("Multiple:"+pparts_key+" => "+num_dpsh_indices);
 
                   }
                   // Each row is built as one string, with the matched dictionary rows first and
                   // the principal parts second, and then written in a single call.
                   String out="<row>\n";
                   String out1 = " <shdp>\n";
                   for(int j=0; j<num_dpsh_indices; j++) {
                       int l = dpsh_indices.get(j);
                       HashMap<String,String> hwork1 = dpsh_all.get(l);
                       out1 += "  <r";
                       for(int k=0; k<dpshattrib_names.length; k++) {
                           String name = dpshattrib_names[k];
                           String val = hwork1.get(name);
                           out1 += " "+name+"=\""+val+"\"";
                       }
                       out1 += " />\n";
                   }
                   out1 += " </shdp>\n";
                   // With no matches, the empty indented block is replaced wholesale by a single
                   // shdp element carrying notfound="yes".
                   if(num_dpsh_indices==0) out1 = "<shdp notfound=\"yes\"></shdp>\n";
                   out += out1;
                   
                   for(int j=0; j<princpartselement_names.length; j++) {
                       String name = princpartselement_names[j];
                       // An absent principal part comes back as null and is written as the literal
                       // text null.
                       String val = hwork.get(name);
                       out += " <"+name+">"+val+"</"+name+">";
                       int j1 = j+1;
                       // j1 is the 1-based position, so a line break follows positions 5, 10, 15
                       // and 20, and 20 is also the last name.
                       if(j1%5==0 || j1 == princpartselement_names.length) out += "\n";
                   }
                   out += "</row>\n";
                   outwriter.write(out);

               }
               
               // These totals go only to standard output; the output file holds just the rows.
               System.out.println("nok="+nok+", nprob0="+nprob0+", nprob1="+nprob1);
                  outwriter.write("</" + rootElt + ">\n");
                  outwriter.flush();
                  outwriter.close();
               
        }
               
       
    
     /**
      * Performs the same join as join_princparts_dp and adds, inside each row, a stems element
      * holding the participle inputs. Rows whose inputs are all present also go into
      * participleTest_filename, one r element per line, under a roots element. Class_Voice must be
      * present in every principal-part row because its value is dereferenced directly, and Root
      * must be too whenever any stem list is non-empty.
      */
     public static void join_princparts_dp_stems(String princpartsfile, String dpshfilename, 
             String present_filename, String passive_filename, String future_filename,
            String outputfile, String participleTest_filename)
           throws Exception  {
               ArrayList<HashMap<String, String>> dpsh_all = read_dpsh(dpshfilename);
               System.out.println(dpsh_all.size());
               
               ArrayList<HashMap<String, String>> pparts_all = read_princparts(princpartsfile);
               System.out.println(pparts_all.size());

               // All three stem lists are read before any output is opened, so a parse failure in
               // any of them ends the run before either output file is touched.
               ArrayList<HashMap<String, String>> present_stems_all = read_conj_stems_present(present_filename);
               System.out.println(present_stems_all.size());
               ArrayList<HashMap<String, String>> passive_stems_all = read_conj_stems_passive(passive_filename);
               System.out.println(passive_stems_all.size());
               ArrayList<HashMap<String, String>> future_stems_all = read_conj_stems_future(future_filename);
               System.out.println(future_stems_all.size());

               // create the dpsh_key for each element in dpsh_all
               for(int i=0;i<dpsh_all.size();i++) {
                   HashMap<String,String> hwork = dpsh_all.get(i);
                   // for cl=10, drop a final 'a' from the normalized root
                   String norm = hwork.get("norm");
                   if(hwork.get("cl").equals("10") && norm.endsWith("a")) {
                       norm = norm.substring(0,norm.length()-1);
                   }
                   String key = norm + hwork.get("cl") + hwork.get("v");
                   hwork.put("dpsh_key",key);
               }
                     
               // create the pparts_key for each element in pparts_all
               for(int i=0;i<pparts_all.size();i++) {
                   HashMap<String,String> hwork = pparts_all.get(i);
                   String key = hwork.get("Root") + hwork.get("Class_Voice");
                   hwork.put("pparts_key",key);
               }
               
               int nok=0;
               int nprob0 = 0;
               int nprob1 = 0;

               
               String rootElt = "pparts1";
              
                
                 OutputStream outputStream  = new FileOutputStream(outputfile);
                 OutputStreamWriter outwriter = 
                 new OutputStreamWriter(outputStream, "UTF8");
                 outwriter.write("<" + rootElt + ">\n");
            
                 // Complete participle inputs are gathered here in memory and written only after
                 // the joined file is closed.
                 StringBuilder participle_input_sb = new StringBuilder();
                 int ninputs = 0;
             // join hwork(pparts) with hwork1(shdp)
               for(int i=0;i<pparts_all.size();i++) {
                   HashMap<String,String> hwork = pparts_all.get(i);
                   String pparts_key = hwork.get("pparts_key");
                   // find all dpsh entries whose key matches this pparts key
                   ArrayList<Integer> dpsh_indices = new ArrayList<Integer>();
                   for(int j=0; j<dpsh_all.size(); j++) {
                       HashMap<String,String> hwork1 = dpsh_all.get(j);
                       String dpsh_key = hwork1.get("dpsh_key");
                       if(pparts_key.equals(dpsh_key)) {
                            dpsh_indices.add(j);
                       }
                   }
                   int num_dpsh_indices = dpsh_indices.size();
                    
                   if(num_dpsh_indices==1) {
                       nok++;
                   }
                   else if(num_dpsh_indices==0) {
                       nprob0++;
                       System.out.println("None:"+pparts_key+" => "+num_dpsh_indices);
                   }
                   else {
                       nprob1++;
                       System.out.println("Multiple:"+pparts_key+" => "+num_dpsh_indices);
 
                   }
                   
                   // create an input for the participle program
                   HashMap<String,String> participle_inputs = new HashMap<String,String>();
                   // The order of these names fixes the child order inside each stems r element
                   // and also the set checked for completeness.
                   String[] participle_input_names = 
                       {"pre", "root", "dproot", "vlexid", "present", "passive", "future" };
                   participle_inputs.put("pre", "");
                   participle_inputs.put("root", hwork.get("Root"));                   
                   // vlexid is "v" followed by Class_Voice, for example "v10a", so it is never
                   // empty even when the other values are.
                   participle_inputs.put("vlexid", ("v" + hwork.get("Class_Voice")));  
                   String Root = hwork.get("Root");
                   String Clv = hwork.get("Class_Voice");
                   // Removing every a and m leaves the bare class, so "10am" becomes "10", which
                   // is compared with the present stem's cl attribute.
                   String Cl = Clv.replaceAll("[am]", "");
                   // Only present stems are matched on class as well as root. The first match
                   // wins, and setting j to the size ends the loop the way a break would.
                   for(int j=0; j<present_stems_all.size(); j++) {
                       HashMap<String,String> hwork_present = present_stems_all.get(j);
                       String key = hwork_present.get("key");
                       String cl = hwork_present.get("cl");
                       if(Root.equals(key) && Cl.equals(cl)) {
                           participle_inputs.put("present", hwork_present.get("stem"));
                           j = present_stems_all.size();
                       }
                   }
                   // Passive and future stems match on root alone, so a root listed under several
                   // classes gets the first listed stem in every one of its rows.
                   for(int j=0; j<passive_stems_all.size(); j++) {
                       HashMap<String,String> hwork_passive = passive_stems_all.get(j);
                       String key = hwork_passive.get("key");
                       if(Root.equals(key)) {
                           participle_inputs.put("passive", hwork_passive.get("stem"));
                           j = passive_stems_all.size();
                       }
                   }
                   for(int j=0; j<future_stems_all.size(); j++) {
                       HashMap<String,String> hwork_future = future_stems_all.get(j);
                       String key = hwork_future.get("key");
                       if(Root.equals(key)) {
                           participle_inputs.put("future", hwork_future.get("stem"));
                           j = future_stems_all.size();
                       }
                   }

                   
                   String out="<row>\n";
                   String out1 = " <r>";
                   // dproot stays empty unless a matching shdp entry exists
                   participle_inputs.put("dproot", "");
                   if(num_dpsh_indices>0) {
                       int l = dpsh_indices.get(0);
                       HashMap<String,String> hwork1 = dpsh_all.get(l);
                       participle_inputs.put("dproot", hwork1.get("dproot"));
                   }
                   // check that all attributes are given for the participle program (except pre)
                   boolean inputs_ok = true;

                   // Each value is written even when absent, so a missing stem shows up as the
                   // text null. Any null or empty value other than pre marks the row incomplete.
                   for(int j=0; j<participle_input_names.length; j++) {
                       String name = participle_input_names[j];
                       String value = participle_inputs.get(name);
                       out1 += "<"+name+">"+value+"</"+name+">";
                       if((value==null || value.equals("")) && !name.equals("pre")) inputs_ok=false;
                   }
                   out1 +=  "</r>";                       
                   // Complete rows go to the participle file as bare r elements, while incomplete
                   // ones are logged and kept only in the joined file, preceded by a missing
                   // comment.
                   if(inputs_ok) {
                       participle_input_sb.append(out1+"\n");
                       ninputs++;
                   }
                   else {
                       System.out.println("some inputs missing for "+out1);
                       out1 = "<!--missing-->"+out1;
                   }
                   // The stems wrapper is added after the missing marker, so the comment sits
                   // inside stems just before r.
                   out1 = "<stems>"+out1+"</stems>\n";
                   out += out1;                   
                   
                   // From here on, each row is built the same way as in join_princparts_dp.
                   out1 = " <shdp>\n";
                   for(int j=0; j<num_dpsh_indices; j++) {
                       int l = dpsh_indices.get(j);
                       HashMap<String,String> hwork1 = dpsh_all.get(l);
                       out1 += "  <r";
                       for(int k=0; k<dpshattrib_names.length; k++) {
                           String name = dpshattrib_names[k];
                           String val = hwork1.get(name);
                           out1 += " "+name+"=\""+val+"\"";
                       }
                       out1 += " />\n";
                   }
                   out1 += " </shdp>\n";
                   if(num_dpsh_indices==0) out1 = "<shdp notfound=\"yes\"></shdp>\n";
                   out += out1;
                   
                   for(int j=0; j<princpartselement_names.length; j++) {
                       String name = princpartselement_names[j];
                       String val = hwork.get(name);
                       out += " <"+name+">"+val+"</"+name+">";
                       int j1 = j+1;
                       if(j1%5==0 || j1 == princpartselement_names.length) out += "\n";
                   }
                   out += "</row>\n";
                   outwriter.write(out);

               }
               
               System.out.println("nok="+nok+", nprob0="+nprob0+", nprob1="+nprob1);
               // ninputs counts the lines written to the participle file, which is at most the
               // number of principal-part rows.
               System.out.println("ninputs ok = "+ninputs);
                  outwriter.write("</" + rootElt + ">\n");
                  outwriter.flush();
                  outwriter.close();
                  
                  // write the participle inputs
                  outputStream  = new FileOutputStream(participleTest_filename);
                  outwriter = 
                 new OutputStreamWriter(outputStream, "UTF8");
                 rootElt = "roots";
                 outwriter.write("<" + rootElt + ">\n");
                 outwriter.write(participle_input_sb.toString());
                 outwriter.write("</" + rootElt + ">\n");
                 outwriter.flush(); 
                 outwriter.close();
               
        }
               
        /**
         * Returns one map per r element at any depth, with every name in dpshattrib_names as a
         * key. DOM getAttribute gives an empty string for an absent attribute, so no value is
         * null. A file that cannot be parsed ends the process with status 1 instead of throwing.
         */
        public static ArrayList<HashMap<String,String>> read_dpsh(String xmlfilename) {
            ArrayList<HashMap<String,String>> ans = new  ArrayList<HashMap<String,String>>();
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            Document d = null;
            Node node = null;
            try {
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                DocumentBuilder db = dbf.newDocumentBuilder();
                 d = db.parse(xmlfilename);
            }
            catch(Exception e) {
                System.out.println("read_dpsh: Error parsing "+xmlfilename);
                System.out.println("err="+e);
                System.exit(1);
            
            }
            // d is set here, because the catch above exits rather than continuing.
            Element e = d.getDocumentElement();
            String eltname = "r";
            NodeList  list = e.getElementsByTagName(eltname);
            int len = list.getLength();
            for(int i=0; i<len; i++) {
                node = list.item(i);
                e = (Element) node;
                HashMap<String,String> ans1 = new HashMap<String,String>();
                for(int j=0; j<dpshattrib_names.length; j++) {
                     String name = dpshattrib_names[j];
                     String temp = e.getAttribute(name);
                     ans1.put(name, temp);
                }
                ans.add(ans1);
            }
            return ans;
       }

        /**
         * Returns one map per row element, keyed by every name in princpartselement_names. A
         * single matching child gives its full text content, while a missing or repeated one is
         * stored as null.
         */
        public static ArrayList<HashMap<String,String>> read_princparts(String xmlfilename) {
            ArrayList<HashMap<String,String>> ans = new  ArrayList<HashMap<String,String>>();
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            Document d = null;
            Node node = null;
            try {
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                DocumentBuilder db = dbf.newDocumentBuilder();
                 d = db.parse(xmlfilename);
            }
            catch(Exception e) {
                System.out.println("read_princparts: Error parsing "+xmlfilename);
                System.out.println("err="+e);
                System.exit(1);
            
            }
            Element e = d.getDocumentElement();
            String eltname = "row";
            NodeList  list = e.getElementsByTagName(eltname);
            int len = list.getLength();
            for(int i=0; i<len; i++) {
                node = list.item(i);
                e = (Element) node;
                String temp;
                HashMap<String,String> ans1 = new HashMap<String,String>();
                for(int j=0; j<princpartselement_names.length; j++) {
                    String name = princpartselement_names[j];
                    NodeList nodes = e.getElementsByTagName(name);
                    // The count covers all descendants of the row, so a same-named element nested
                    // deeper also pushes it into the null case.
                    if(nodes == null || nodes.getLength() != 1) {
                        temp = null;
                    }
                    else {
                        Element e0 = (Element) nodes.item(0);
                        temp = e0.getTextContent();
                    }
                    ans1.put(name, temp);
                }
                ans.add(ans1);
            }
            return ans;
        }
        
       /**
        * Reads key, L, cl, v, type and stem from every r element. Absent attributes become empty
        * strings, so the stems join treats an empty stem as a missing input.
        */
       public static ArrayList<HashMap<String,String>> read_conj_stems_present(String xmlfilename) {
            ArrayList<HashMap<String,String>> ans = new  ArrayList<HashMap<String,String>>();
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            Document d = null;
            Node node = null;
            try {
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                DocumentBuilder db = dbf.newDocumentBuilder();
                 d = db.parse(xmlfilename);
            }
            catch(Exception e) {
                System.out.println("read_conj_stems_pre: Error parsing "+xmlfilename);
                System.out.println("err="+e);
                System.exit(1);
            
            }
            Element e = d.getDocumentElement();
            String eltname = "r";
            NodeList  list = e.getElementsByTagName(eltname);
            int len = list.getLength();
            for(int i=0; i<len; i++) {
                node = list.item(i);
                e = (Element) node;
                String temp;
                String[] conj_pre_stem_names =
                   {"key", "L", "cl", "v", "type" , "stem" };
                HashMap<String,String> ans1 = new HashMap<String,String>();
                for(int j=0; j<conj_pre_stem_names.length; j++) {
                    String name = conj_pre_stem_names[j];
                    temp =  e.getAttribute(name);                   
                    ans1.put(name, temp);
                }
                ans.add(ans1);
            }
            return ans;
        }
       
       /**
        * Same shape as the present reader, but keeps only key, type and stem, and the stems join
        * matches on key alone.
        */
       public static ArrayList<HashMap<String,String>> read_conj_stems_passive(String xmlfilename) {
            ArrayList<HashMap<String,String>> ans = new  ArrayList<HashMap<String,String>>();
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            Document d = null;
            Node node = null;
            try {
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                DocumentBuilder db = dbf.newDocumentBuilder();
                 d = db.parse(xmlfilename);
            }
            catch(Exception e) {
                System.out.println("read_conj_stems_passive: Error parsing "+xmlfilename);
                System.out.println("err="+e);
                System.exit(1);
            
            }
            Element e = d.getDocumentElement();
            String eltname = "r";
            NodeList  list = e.getElementsByTagName(eltname);
            int len = list.getLength();
            for(int i=0; i<len; i++) {
                node = list.item(i);
                e = (Element) node;
                String temp;
                String[] conj_passive_stem_names =
                   {"key", "type" , "stem" };
                HashMap<String,String> ans1 = new HashMap<String,String>();
                for(int j=0; j<conj_passive_stem_names.length; j++) {
                    String name = conj_passive_stem_names[j];
                    temp =  e.getAttribute(name);                   
                    ans1.put(name, temp);
                }
                ans.add(ans1);
            }
            return ans;
        }
       
       /**
        * Same shape as the passive reader, applied to the future stem file; the stems join uses
        * only key and stem.
        */
       public static ArrayList<HashMap<String,String>> read_conj_stems_future(String xmlfilename) {
            ArrayList<HashMap<String,String>> ans = new  ArrayList<HashMap<String,String>>();
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            Document d = null;
            Node node = null;
            try {
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                DocumentBuilder db = dbf.newDocumentBuilder();
                 d = db.parse(xmlfilename);
            }
            catch(Exception e) {
                System.out.println("read_conj_stems_future: Error parsing "+xmlfilename);
                System.out.println("err="+e);
                System.exit(1);
            
            }
            Element e = d.getDocumentElement();
            String eltname = "r";
            NodeList  list = e.getElementsByTagName(eltname);
            int len = list.getLength();
            for(int i=0; i<len; i++) {
                node = list.item(i);
                e = (Element) node;
                String temp;
                String[] conj_future_stem_names =
                   {"key", "type" , "stem" };
                HashMap<String,String> ans1 = new HashMap<String,String>();
                for(int j=0; j<conj_future_stem_names.length; j++) {
                    String name = conj_future_stem_names[j];
                    temp =  e.getAttribute(name);                   
                    ans1.put(name, temp);
                }
                ans.add(ans1);
            }
            return ans;
        }
}
