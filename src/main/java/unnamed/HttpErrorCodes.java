/*
 * Groups numeric error codes by category as shared int array constants.
 */
package unnamed;

public interface HttpErrorCodes
{
    int[] GENERAL_ERRORS = {303, 404, 403, 501, 402};

    int[] SERVER_ERRORS = {5051, 5052};

    int[] ACCOUNT_ERRORS = {602, 608};

    int[] BILLING_ERRORS = {607};

    int[] AUTH_ERRORS = {6032, 6031};

    int[] SUBSCRIPTION_ERRORS = {6042, 6043, 6044, 6045, 6046, 6047, 6041};

    int[] PAYMENT_ERRORS = {903, 902, 904, 905};
}
