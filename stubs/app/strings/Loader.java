// Stand-in for the app's string-hiding runtime (app.strings.Loader): there is no native library to load here.
package app.strings;

public class Loader {

    public static void init() {
    }
}
