/*
 * Runs one HTTP GET, POST or PUT on an AsyncTask worker thread and hands the body text and status
 * to a Callback on the UI thread. When built with an Activity, onPreExecute shows a non-cancelable
 * dialog and doInBackground holds it for at least half a second; onPostExecute or onCancelled then
 * dismisses it. doInBackground records the HTTP status in m_resCode before reading the body, and
 * on a 404 or 410 it returns the error body instead. A cancelled task reports a null result with
 * RESULT_CANCEL.
 */
package jp.co.daldaro.horseplugin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class WebAPITesouTask extends AsyncTask<String, Void, String> {
    static void TRACE(String fmt, Object... args) { UnbUtil.TRACE(String.format(fmt, args));}
    static void STACK(Exception e) {
            e.printStackTrace();
    }

    /**
     * RESULT_CANCEL is the callback code on cancellation, and RESULT_ERROR is the status passed on
     * when no response code was read.
     */
    static final int RESULT_CANCEL = -2;
    static final int RESULT_ERROR = -1;
    static final int RESULT_OK = 0;

    /**
     * These values select the request method in doInBackground; any other value leaves
     * HttpURLConnection's default method, GET.
     */
    static final int SEND_TYPE_GET = 0;
    static final int SEND_TYPE_POST = 1;
    static final int SEND_TYPE_PUT = 2;

    private int m_type;
    private String m_url;

    // コールバック
    public interface Callback {
        void onFinished(WebAPITesouTask task, String result, int resultCode);
    }
    private Activity m_Activity = null;
    public ProgressDialog m_ProgressDialog = null;
    private Callback m_cb;

    static final int MAX_SIZE = 1024 * 1024;    //  1 MB

    /**
     * m_ErrCode starts as RESULT_CANCEL and becomes RESULT_OK once a status has been read. It is
     * only traced; the callback receives m_resCode instead.
     */
    private int m_ErrCode;
    private int m_resCode;
    private int m_total;
    private int m_size;

    public WebAPITesouTask(int type, String url, Callback cb) {

        m_cb = cb;
        m_ErrCode = WebAPITesouTask.RESULT_CANCEL;
        m_type = type;
        m_url = url;
        m_resCode = RESULT_ERROR;
    }
    public WebAPITesouTask(Activity ac, int type, String url, Callback cb) {

        m_cb = cb;
        m_ErrCode = WebAPITesouTask.RESULT_CANCEL;
        m_type = type;
        m_url = url;
        m_resCode = RESULT_ERROR;

        m_Activity = ac;
    }

    // InputStreamをStringに変換
    public String convertToString(InputStream is) throws IOException {
        StringBuffer sb = new StringBuffer();

        TRACE("通過");
        BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        for (;;) {
            // readLine strips line terminators and no separator is appended, so a body with lines
            // a and b comes back as ab.
            String line = br.readLine();
            if (line == null) {
                break;
            }
            sb.append(line);
        }
        try {
            // The stream is closed here even though the caller opened it. A failed close is only
            // logged, and the text already read is still returned.
            is.close();
        } catch (Exception ex){
            TRACE("通過2");
            TRACE(">%s<", ex.getMessage());
            ex.printStackTrace();
        }

        return sb.toString();
    }

    @Override
    protected void onPreExecute() {
        if(m_Activity != null) {
            m_ProgressDialog = new ProgressDialog(m_Activity);
            m_ProgressDialog.setMessage("通信中...");//ダイアログメッセージ
            m_ProgressDialog.setCancelable(false);//キャンセルできるか
            m_ProgressDialog.show();
        }
    }

    @Override
    protected String doInBackground(String... send_text) {
        TRACE("doInBackground = %s", send_text[0]);

        // Only the dialog-showing constructor pauses, so the dialog stays up at least 500 ms even
        // on fast replies. An interrupt, such as from cancel(true), just cuts the pause short.
        if(m_Activity != null) {
            // プログレスバー 表示時間
            try {
                Thread.sleep(500);

            }catch(InterruptedException e){
                e.printStackTrace();
            }
        }

        StringBuilder result = new StringBuilder();

        m_total = 0;
        HttpURLConnection con = null;

        String response = null;

        URL url;
        try {
            url = new URL(m_url);
        } catch (Exception ex) {
            STACK(ex);
            // A malformed URL ends the task with a null body while m_resCode is still
            // RESULT_ERROR.
            return null;
        }

        try {
            con = (HttpURLConnection)url.openConnection();

            switch (m_type) {
                case SEND_TYPE_GET:
                    con.setRequestMethod("GET");
                    break;
                case SEND_TYPE_POST:
                    // POSTリクエストを送る
                    con.setRequestMethod("POST");
                    con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    con.setDoOutput(true); // リクエストボディ送信可能に
                    break;
                case SEND_TYPE_PUT:
                    // PUTリクエストを送る
                    con.setRequestMethod("PUT");
                    con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    con.setDoOutput(true); // リクエストボディ送信可能に
                    break;
            }
            con.setUseCaches(false);

            con.setConnectTimeout(10*1000);
            con.setReadTimeout(10*1000);

            con.connect();

            //リクエスト送信
            if (m_type == SEND_TYPE_POST || m_type == SEND_TYPE_PUT) {
                // Both streams wrap the connection's output. The body is send_text[0] written as
                // given, and closing the streams ends it before the response code is read.
                OutputStream os = con.getOutputStream();
                PrintStream ps = new PrintStream(con.getOutputStream());
                ps.print(send_text[0]);
                ps.close();
                os.close();
            }

            // The status is read before the body, so m_resCode keeps the real status even when
            // getInputStream then throws for an error status.
            m_resCode = con.getResponseCode();
            TRACE("レスポンスコード: %d", m_resCode);


            m_ErrCode = WebAPITesouTask.RESULT_OK;

            // This is -1 when the server sends no Content-Length, and the value is only logged.
            m_size = con.getContentLength();
            TRACE("コンテンツサイズ: %d", m_size);

            response = convertToString(con.getInputStream());
            TRACE("取得テキスト>> %s", response);

        } catch (FileNotFoundException fnfe) {
            try {
                // getInputStream throws FileNotFoundException for 404/410, so the error body is
                // read instead; with no body there is no error stream and the result stays null.
                // Other error statuses throw IOException and take the generic catch.
                InputStream errorStream = con.getErrorStream();
                if (errorStream != null) {
                    response = convertToString(errorStream);
                }
            } catch (IOException ioe) {
                // 読み込めなければ結果は null のまま
            }
            TRACE("FileNotFoundException 取得テキスト>> %s", response);

        } catch (Exception ex) {
            TRACE("Exception>>");
            TRACE("%s", ex.toString());
            TRACE("%s", ex.getLocalizedMessage());

            StackTraceElement[] elem = ex.getStackTrace();
            // At most the top three frames are logged: a trace with 10 frames logs indices 0 to 2.
            for (int i = 0, len = Math.min(elem.length, 3); i < len; ++i) {
                TRACE("%d >> %s", i, elem[i]);
            }
            STACK(ex);

        } finally {
            // con is null only if openConnection threw; otherwise the connection is released on
            // every path, including after a successful read.
            if (con != null) {
                try {
                    con.disconnect();
                } catch (Exception ex) {
                    STACK(ex);
                }
            }
        }


        return response;
    }

    @Override
    protected void onPostExecute(String res){
        TRACE("コンテンツサイズ: %d  total: %d", m_size, m_total);
        TRACE("結果:レスポンスコード %d >> %s", m_resCode, res);
        TRACE("エラーコード: %d", m_ErrCode);

        // プログレスバーを消す
        if (m_ProgressDialog != null) {
            if (m_ProgressDialog.isShowing()) {
                m_ProgressDialog.dismiss();
            }
        }
        // コールバック
        if (m_cb != null) {
            // resultCode here is the HTTP status, such as 200 or 404, or RESULT_ERROR when none
            // was read, never RESULT_OK.
            m_cb.onFinished(this, res, m_resCode);
        }
    }

    @Override
    protected void onCancelled() {
        // After cancel, AsyncTask calls this instead of onPostExecute, so the callback fires once
        // per task and any body fetched is dropped.
        super.onCancelled();

        TRACE("onCancelled");

        TRACE("コンテンツサイズ: %d  total: %d", m_size, m_total);
        TRACE("結果:レスポンスコード %d >> %s", m_resCode, "null");
        TRACE("エラーコード: %d", m_ErrCode);


        // プログレスバーを消す
        if(m_ProgressDialog != null){
            if(m_ProgressDialog.isShowing()){
                m_ProgressDialog.dismiss();
            }
        }

        // コールバック
        if (m_cb != null) {
            m_cb.onFinished(this, null, RESULT_CANCEL);
        }
    }

}
