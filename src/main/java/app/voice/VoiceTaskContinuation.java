/*
 * A single Function0 whose behaviour is picked by kind. 0 passes payload to the Function1 in
 * target, and 1 does the same with payload cast to Exception. 2 shrinks and uploads a photo for a
 * MainActivity and returns the file id, and any other value fetches the device agent's voice list
 * through DeviceApi.signedGet. Every branch runs synchronously inside invoke, and throwables leave
 * through rethrow without wrapping.
 */
package app.voice;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.io.CloseableKt;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.garrolin.aivoice.MainActivity;
import com.garrolin.aivoice.VoiceListActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public final class VoiceTaskContinuation implements Function0 {

    public final int kind;

    /**
     * Per kind, this is a Function1, a MainActivity or DeviceCredentials; payload is then the
     * value, the File, or the VoiceListActivity.
     */
    public final Object target;

    public final Object payload;

    public VoiceTaskContinuation(Object target, int kind, Object payload) {
        super();
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final Object invoke() {
        try {
            switch (kind) {
                case 0:
                    ((Function1) target).invoke(payload);
                    return Unit.INSTANCE;

                case 1:
                    ((Function1) target).invoke((Exception) payload);
                    return Unit.INSTANCE;

                case 2: {
                    // 上传照片：先尽量缩到约 1024px 的 JPEG（质量 82），失败就传原图；返回 fileId
                    MainActivity activity = (MainActivity) target;
                    File original = (File) payload;
                    File file = original;

                    try {
                        // 第一遍只读尺寸
                        BitmapFactory.Options bounds = new BitmapFactory.Options();
                        bounds.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(original.getAbsolutePath(), bounds);
                        // Integer division by 1024 on the longer side: 4000x3000 gives 3, while
                        // anything up to 2047px gives 1, as does a failed bounds read whose sizes
                        // stay negative.
                        int factor = Math.max(1, Math.max(bounds.outWidth, bounds.outHeight) / 1024);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = factor;
                        Bitmap bmp = BitmapFactory.decodeFile(original.getAbsolutePath(), options);

                        // decodeFile returns null for a file it cannot decode; then no copy is
                        // made and the original is uploaded.
                        if (bmp != null) {
                            File parent = original.getParentFile();
                            File dir = parent == null ? activity.getCacheDir() : parent;
                            String name = original.getName();
                            // Strips the last extension: IMG_1.png becomes IMG_1, so the copy is
                            // IMG_1_small.jpg next to the original, or in the cache directory when
                            // there is no parent.
                            int dot = name.lastIndexOf(".", name.length() - 1);
                            if (dot != -1) {
                                name = name.substring(0, dot);
                            }
                            file = new File(dir, name.concat("_small.jpg"));

                            FileOutputStream out = new FileOutputStream(file);
                            Throwable writeFailure = null;
                            try {
                                bmp.compress(Bitmap.CompressFormat.JPEG, 82, out);
                            } catch (Throwable t) {
                                writeFailure = t;
                                throw t;
                            } finally {
                                CloseableKt.closeFinally(out, writeFailure);
                            }

                            // Frees the decoded pixels once they have been written out.
                            bmp.recycle();
                            Log.d("DemoAssistant", "照片压缩 " + original.length() / 1024L + "KB → " + file.length() / 1024L + "KB");
                        }
                    } catch (Exception ex) {
                        Log.w("DemoAssistant", "压缩失败，直接传原图", ex);
                        file = original;
                    }

                    String fileId;
                    try {
                        MultipartBody.Builder multipart = new MultipartBody.Builder();
                        multipart.setType(MultipartBody.FORM);
                        String name = file.getName();
                        MediaType jpeg = MediaType.get("image/jpeg");
                        // The form field is named file and carries the chosen file's own name.
                        multipart.addFormDataPart("file", name, RequestBody.create(file, jpeg));
                        MultipartBody upBody = multipart.build();

                        Request.Builder builder = new Request.Builder();
                        builder.url("https://api.coze.cn/v1/files/upload");
                        builder.addHeader("Authorization", "Bearer " + activity.uploadToken);
                        builder.method("POST", upBody);
                        // Tagged with the activity's taskRunner tag so cancelPending can stop the
                        // upload when the screen exits.
                        builder.tag(Object.class, activity.taskRunner.tag);
                        Request upReq = builder.build();

                        OkHttpClient client = ClientHolder.getClient();
                        Response upResp = client.newCall(upReq).execute();

                        String upText;
                        Throwable readFailure = null;
                        // The body is read and the response closed before parsing, so a JSON error
                        // cannot leave the response open.
                        try {
                            ResponseBody body = upResp.body();
                            upText = body != null ? body.string() : null;
                        } catch (Throwable t) {
                            readFailure = t;
                            throw t;
                        } finally {
                            CloseableKt.closeFinally(upResp, readFailure);
                        }
                        if (upText == null) {
                            upText = "";
                        }

                        JSONObject data = new JSONObject(upText).optJSONObject("data");
                        // optString gives an empty string for a missing id, so a missing data
                        // object and a missing id both end as an empty fileId.
                        String id = data != null ? data.optString("id") : null;
                        fileId = id != null ? id : "";

                        Log.d("DemoAssistant", "照片上传 fileId=" + fileId + " (" + file.length() / 1024 + "KB)");

                        if (fileId.length() == 0) {
                            // The message keeps at most the first 200 characters of the body; a
                            // 500-character reply is cut to 200.
                            throw new IllegalStateException("上传失败：".concat(upText.substring(0, Math.min(200, upText.length()))));
                        }
                    } catch (Throwable t) {
                        // 压缩产物用完即删
                        if (!file.equals(original) && file.delete()) {
                            Log.d("DemoAssistant", "压缩临时文件已删 " + file.getName());
                        }
                        throw t;
                    }

                    // file differs from original only when a compressed copy was made, so the
                    // user's photo is never deleted; the same cleanup runs on the failure path
                    // above.
                    if (!file.equals(original) && file.delete()) {
                        Log.d("DemoAssistant", "压缩临时文件已删 " + file.getName());
                    }

                    return fileId;
                }

                default: {
                    // 从机智云取设备名下智能体的可用音色，按名字去重
                    Models.DeviceCredentials creds = (Models.DeviceCredentials) target;
                    // The voice screen's tag goes to signedGet, so leaving that screen cancels the
                    // request.
                    Object tag = ((VoiceListActivity) payload).taskRunner.tag;
                    // botId comes from MainActivity.botId. Empty means "use the agent
                    // flagged is_default".
                    String botId = MainActivity.botId;

                    // signedGet throws unless msg is OK; a missing data array then yields an empty
                    // list.
                    JSONArray agentList = DeviceApi.signedGet(creds, tag, "/v3/devices/" + creds.deviceId + "/agents").optJSONArray("data");

                    Iterable result = CollectionsKt.emptyList();

                    if (agentList == null) {
                        return result;
                    }

                    // 找 bot_id 匹配的智能体；没配置 botId 时取默认智能体
                    JSONObject agent = null;
                    int agentCount = agentList.length();
                    for (int i = 0; i < agentCount; i++) {
                        JSONObject opt = agentList.optJSONObject(i);
                        // The first match wins: a set botId must equal bot_id, while an empty
                        // botId takes the first agent with is_default true.
                        if (opt != null && (botId.length() != 0 && opt.optString("bot_id").equals(botId) || botId.length() == 0 && opt.optBoolean("is_default"))) {
                            agent = opt;
                            break;
                        }
                    }

                    JSONArray json = agent != null ? agent.optJSONArray("voices") : null;
                    // No matching agent, or an agent without a voices array, also returns the
                    // empty list.
                    if (json == null) {
                        return result;
                    }

                    ArrayList<VoiceInfo> voiceInfos = new ArrayList<>();
                    result = voiceInfos;

                    Set<String> seen = new LinkedHashSet<>();

                    int voiceCount = json.length();
                    for (int i2 = 0; i2 < voiceCount; i2++) {
                        JSONObject opt2 = json.optJSONObject(i2);
                        if (opt2 != null) {
                            String voiceId = opt2.optString("voice_id");
                            String name = opt2.optString("name");
                            // Entries lacking voice_id or name are skipped before seen.add runs,
                            // so they do not reserve a name; of two voices that share a name, only
                            // the first in array order is kept.
                            if (voiceId.length() != 0 && name.length() != 0 && seen.add(name)) {
                                String sampleUrl = opt2.optString("sample_url");
                                String language = opt2.optString("language");
                                if (language.length() == 0) {
                                    language = "zh";
                                }
                                voiceInfos.add(new VoiceInfo(voiceId, name, sampleUrl, language));
                            }
                        }
                    }

                    // A limit of -1 lists every voice with no truncation.
                    Log.d("DemoAssistant", new StringBuilder("智能体 ").append(botId).append(" 可用音色 ")
                            .append(voiceInfos.size()).append(" 个：")
                            .append(CollectionsKt.joinToString(result, ", ", "", "", -1, "...", VoiceTextMapper.INSTANCE)).toString());

                    return result;
                }
            }
        } catch (Throwable t) {
            // Checked exceptions from signedGet or file I/O leave invoke unwrapped.
            throw rethrow(t);
        }
    }

    // 受检异常原样抛给调用方
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
