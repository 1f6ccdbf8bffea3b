// Stand-in for the app's string-hiding runtime (app.strings.Bootstrap): there is no string table to set up here.
package app.strings;

public class Bootstrap {

    public static void init() {
    }
}
