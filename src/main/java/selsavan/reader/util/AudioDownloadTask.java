/*
 * Posts an AUDIO_DOWNLOAD request for one audio id and device mac on a background thread, picks
 * the endpoint from a network type, and reads the reply's code. params must hold the audio id, the
 * type and the mac in that order. Type "0" returns before any request. Every path returns null,
 * which onPostExecute passes to onAudioDownloaded, and that method does nothing here.
 */
package selsavan.reader.util;

import android.os.AsyncTask;

import org.json.JSONObject;

import selsavan.reader.config.UrlConfig;
import selsavan.reader.net2.HttpClient2;

public class AudioDownloadTask extends AsyncTask<String, Object, String> {

    private String audioId;
    private String type;
    private String mac;

    @Override
    protected String doInBackground(String... params) {
        return downloadAudio(params);
    }
    @Override
    protected void onPostExecute(String result) {
        onAudioDownloaded(result);
    }
    protected String downloadAudio(String... params) {
        try {

            audioId = params[0];
            type = params[1];
            mac = params[2];

            if(type.equals("0"))//no network
                return null;

            // Type "1" selects UrlConfig.URL_AUDIO and "2" selects UrlConfig.DOMAIN_URL_AUDIO; no
            // other value sets url.
            String url = null;
            if(type.equals("1"))    //venue network
                url = UrlConfig.URL_AUDIO;
            else if(type.equals("2"))//external network
                url = UrlConfig.DOMAIN_URL_AUDIO;

            String reply = null;
            try {
                String json = "{\"head\":{\"method\":\"AUDIO_DOWNLOAD\"},\"body\":{\"audioId\":\""+audioId+"\",\"mac\":\""+mac+"\"}}";

                reply = HttpClient2.post(url, json);

                System.out.println("RETURN JSON====" + reply);
            } catch (Exception e) {
                if (e.getMessage().indexOf("No address associated with hostname") >= 0) {
                }
            }

            // If the post threw, reply is still null and parsing throws, as it does for a reply
            // that is not JSON; the outer catch prints the exception.
            JSONObject replyJson = new JSONObject(reply);

            String rcode = replyJson.get("code").toString();
            int code = Integer.parseInt(rcode);

            if (code == 0) {
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

    protected void onAudioDownloaded(String result) {
    }
}
