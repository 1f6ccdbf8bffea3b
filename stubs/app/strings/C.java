// Stand-in for the app's string-hiding runtime (app.strings.C): decodes nothing and holds no text; each call
// returns an opaque name made of its method's letter, doubled ("aa", apart from NativeHelper.a's "a"), and the
// number asked for, the same on every call. "a" is a pattern letter java.text.SimpleDateFormat accepts.
package app.strings;

public class C {

    public static String a(int id) {
        return "aa" + id;
    }
}
