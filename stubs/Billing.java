// Stand-in for the SMS billing service (not served by any registry). It sends nothing and
// answers unpaid; only a test's own call to answerPaid may make it answer paid.
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class Billing {
    private static boolean paid;

    private Billing() {
    }

    /** For tests only: the answer the next charges give. */
    static void answerPaid(boolean answer) {
        paid = answer;
    }

    public static boolean charge(MIDlet midlet, Displayable current, String prompt, String a, String b,
            String code, String c, int amount) {
        return paid;
    }
}
