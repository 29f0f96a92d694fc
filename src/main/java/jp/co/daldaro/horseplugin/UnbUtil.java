/*
 * Holds a debug flag and a varargs trace hook whose empty body drops every message, so the TRACE
 * calls routed here print nothing.
 */
package jp.co.daldaro.horseplugin;

public class UnbUtil {
    static public boolean m_debug = false;
    // ログ出力は無効
    static public void TRACE(String fmt, Object... args) {
    }

}
