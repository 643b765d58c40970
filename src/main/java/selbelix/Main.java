/*
 * Command-line entry: exactly three arguments, input XML, output and rules XML, go to
 * ParticipleTest.test1; an exception is printed, not rethrown.
 */
package selbelix;

import org.torneren.gframework1.ParticipleTest;

public class Main {
    public static void main(String[] args) {
        if (args.length != 3) {
	    System.out.println("usage:  java -jar selbeLix.jar <inputs.xml> <output> <rules.xml>");
	    System.exit(1);
        }
	try {
	    ParticipleTest.test1(args[0],args[1],args[2],true);
	    System.out.println("success: results in "+args[1]);
	}
	catch(Exception e) {
	    System.out.println("Error with Participle Test. Java error message follows...");
	    System.out.println(e);
	}
    }
}
