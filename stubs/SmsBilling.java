/**
 * Stand-in for the SMS billing service, which is not rebuilt. Every request is answered unpaid;
 * only a test may call setPaid(true). Nothing in the game calls setPaid.
 */
public class SmsBilling {

    private static boolean paid;

    public static void setPaid(boolean value) {
        paid = value;
    }

    /** Sends one billing SMS for the product; true only when it is paid. */
    public static boolean send(int product) {
        return paid;
    }
}
