// Stand-in for the app's string-hiding runtime (app.strings.C): decodes nothing and holds no text; each call
// returns an opaque name made of the letter "c" and the number asked for, the same on every call.
package app.strings;

public class C {

    public static String a(int id) {
        return "c" + id;
    }
}
