// Stand-in for the app's string-hiding runtime (app.strings.NativeHelper, a native library not in the sources):
// decodes nothing and holds no text. Each call returns an opaque name made only of the method's letter and the
// number asked for, the same on every call, so a value stored and read under one hidden key still meets.
// The letters are ones that java.text.SimpleDateFormat accepts as pattern letters (the code builds date
// formats from hidden strings), so such a value formats instead of throwing.
package app.strings;

public class NativeHelper {

    public static String getString(int id) {
        return "s" + id;
    }

    public static String get(int id) {
        return "G" + id;
    }

    public static String decode(int id) {
        return "d" + id;
    }

    public static String lookup(int id) {
        return "L" + id;
    }

    public static String a(int id) {
        return "a" + id;
    }
}
