// Stand-in record (no product counterpart): one message that the MIX message-notify stand-in received,
// as a test or a person reads it back (MixMsgNotifyApp.received(), the log, or the JSON lines file).
package dravedor.stubs.services;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ReceivedMessage {
    final long time = System.currentTimeMillis();
    /** The user of the request's token. */
    String sender;
    /** WorkWeChat, DingTalk, Mail, AliMessage, AliVMS or SysMessage. */
    String channel;
    /** The endpoint under the channel, e.g. sendTextMessage. */
    String action;
    String account;
    List<String> recipients = new ArrayList<>();
    List<String> ccRecipients = new ArrayList<>();
    String title;
    String content;
    String modelId;
    Map<String, Object> params;
    Map<String, Object> templateParams;
    /** Server-side paths named by sendImagesMessage / sendFilesMessage. */
    List<String> filePaths = new ArrayList<>();
    /** Uploaded file name -> size in bytes, in upload order. */
    Map<String, Integer> files = new LinkedHashMap<>();

    public String getSender() {
        return sender;
    }

    public String getChannel() {
        return channel;
    }

    public String getAction() {
        return action;
    }

    public String getAccount() {
        return account;
    }

    public List<String> getRecipients() {
        return Collections.unmodifiableList(recipients);
    }

    public List<String> getCcRecipients() {
        return Collections.unmodifiableList(ccRecipients);
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getModelId() {
        return modelId;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public Map<String, Object> getTemplateParams() {
        return templateParams;
    }

    public List<String> getFilePaths() {
        return Collections.unmodifiableList(filePaths);
    }

    /** Names of the uploaded files (for sendImage the UTF-8 "fileName" field). */
    public List<String> getFileNames() {
        return new ArrayList<>(files.keySet());
    }

    public Map<String, Integer> getFileSizes() {
        return Collections.unmodifiableMap(files);
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject(true);
        json.put("time", time);
        json.put("sender", sender);
        json.put("channel", channel);
        json.put("action", action);
        json.put("account", account);
        json.put("recipients", recipients);
        if (!ccRecipients.isEmpty()) {
            json.put("ccRecipients", ccRecipients);
        }
        json.put("title", title);
        json.put("content", content);
        json.put("modelId", modelId);
        json.put("params", params);
        json.put("templateParams", templateParams);
        if (!filePaths.isEmpty()) {
            json.put("filePaths", filePaths);
        }
        if (!files.isEmpty()) {
            json.put("files", files);
        }
        return json;
    }

    @Override
    public String toString() {
        return toJSON().toJSONString();
    }
}
