/*
 * Stand-in for the gomobile runtime class go.Seq of the Xray core library (libv2ray), which no
 * registry serves. Only the member the app calls is here.
 */
package go;

public final class Seq {
    private static Object context;

    private Seq() {}

    public static void setContext(Object value) {
        context = value;
    }
}
