package org.torneren.gframework1;

 public class GfwMacro {
     String name;  // macro name
     String initial = "";
     String value = "";
     String comment = "";

     /**
      * A null comment becomes "NO COMMENT"; initial and value are stored as given.
      */
     public GfwMacro(String name0,String initial0,String value0,String comment0) {
	 name = name0;
	 initial = initial0;
	 value = adjust_value(value0);
	 if (comment0 == null) {
	     comment = "NO COMMENT";
	 }
	 else {
	     comment = comment0;
	 }
     }

     /* Place for adjusting the form of a macro value;
      * currently the value is returned unchanged. */
     private String adjust_value(String value) {
	 return value;
     }

     public String toString() {
	 String ans = "(GfwMacro(name:"+name;
	 ans += ", initial: "+initial;
	 ans += ", value: "+value;
	 ans += ", comment: "+comment;
	 ans += ")";
	 return ans;
     }
}
