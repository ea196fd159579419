// Stand-in for the master domain's MIX message-notify app (/MIX/web/apps/dravedor.os.msgnotify on the MIX
// port): the 16 endpoints MessageNotifyAPP posts to (WorkWeChat and DingTalk text, template, image/file paths,
// image and file uploads; Mail with attachments; AliMessage SMS; AliVMS voice; SysMessage). Nothing is sent on:
// each accepted message is recorded (channel, account, recipients, content or file names) in memory
// (received()), as a log line, and, when configured, as a line of a JSON lines file.
package dravedor.stubs.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

public final class MixMsgNotifyApp {
    private static final Logger log = Logger.getLogger("platform-services.mix.msgnotify");
    static final String BASE = "/MIX/web/apps/dravedor.os.msgnotify";

    /** Every message accepted by any msgnotify stand-in in this JVM, oldest first. */
    private static final List<ReceivedMessage> RECEIVED = new CopyOnWriteArrayList<>();

    private final Path messagesFile;

    MixMsgNotifyApp(Path messagesFile) {
        this.messagesFile = messagesFile;
    }

    /** A snapshot of the messages received so far (all msgnotify stand-ins of this JVM). */
    public static List<ReceivedMessage> received() {
        return new ArrayList<>(RECEIVED);
    }

    public static void clearReceived() {
        RECEIVED.clear();
    }

    void handle(HttpExchange exchange, String path, String sender) throws IOException {
        Http.requireMethod(exchange, "POST");
        String[] parts = path.substring(1).split("/");
        if (parts.length != 2) {
            throw new Http.Failure(404, "接口不存在：" + BASE + path);
        }
        ReceivedMessage m = new ReceivedMessage();
        m.sender = sender;
        m.channel = parts[0];
        m.action = parts[1];
        boolean chat = m.channel.equals("WorkWeChat") || m.channel.equals("DingTalk");
        String endpoint = chat ? "chat/" + m.action : path.substring(1);
        switch (endpoint) {
            case "chat/sendTextMessage":
            case "SysMessage/sendMessage": {
                JSONObject body = jsonBody(exchange, m);
                m.title = body.getString("title");
                m.content = require(body.getString("content"), "消息内容不能为空");
                break;
            }
            case "chat/sendModelMessage": {
                JSONObject body = jsonBody(exchange, m);
                m.modelId = require(body.getString("modelId"), "模板编号不能为空");
                JSONObject params = body.getJSONObject("params");
                m.params = params == null ? null : params.getInnerMap();
                break;
            }
            case "chat/sendImagesMessage":
            case "chat/sendFilesMessage": {
                JSONObject body = jsonBody(exchange, m);
                JSONArray paths = body.getJSONArray("filePaths");
                if (paths == null || paths.isEmpty()) {
                    throw new Http.Failure(400, "文件路径不能为空");
                }
                m.filePaths.addAll(paths.toJavaList(String.class));
                break;
            }
            case "AliMessage/sendTextMessage":
            case "AliVMS/sendTextMessage": {
                JSONObject body = jsonBody(exchange, m);
                JSONObject params = body.getJSONObject("templateParams");
                if (params == null) {
                    throw new Http.Failure(400, "模板参数不能为空");
                }
                m.templateParams = params.getInnerMap();
                break;
            }
            case "chat/sendImage":
            case "chat/sendFiles":
            case "Mail/sendFileMessage":
                multipartBody(exchange, m, endpoint);
                break;
            default:
                throw new Http.Failure(404, "接口不存在：" + BASE + path);
        }
        record(m);
        JSONObject reply = new JSONObject(true);
        reply.put("success", true);
        reply.put("message", "发送成功");
        Http.json(exchange, 200, reply);
    }

    private static JSONObject jsonBody(HttpExchange exchange, ReceivedMessage m) throws IOException {
        JSONObject body;
        try {
            body = JSON.parseObject(new String(Http.body(exchange), StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            throw new Http.Failure(400, "请求体不是有效的JSON：" + e.getMessage());
        }
        if (body == null) {
            throw new Http.Failure(400, "请求体为空");
        }
        m.account = require(body.getString("account"), "消息账户不能为空");
        m.recipients.addAll(recipients(body.getJSONArray("userList")));
        return body;
    }

    private static void multipartBody(HttpExchange exchange, ReceivedMessage m, String endpoint) throws IOException {
        String fileName = null;
        for (Http.Part part : Http.multipart(exchange)) {
            switch (String.valueOf(part.name)) {
                case "account":
                    m.account = part.text();
                    break;
                case "title":
                    m.title = part.text();
                    break;
                case "content":
                    m.content = part.text();
                    break;
                case "fileName":
                    fileName = part.text();
                    break;
                case "userList":
                    m.recipients.addAll(recipients(JSON.parseArray(part.text())));
                    break;
                case "ccUserList":
                    JSONArray cc = JSON.parseArray(part.text());
                    if (cc != null) {
                        m.ccRecipients.addAll(cc.toJavaList(String.class));
                    }
                    break;
                case "file":
                case "files":
                    String name = endpoint.equals("chat/sendImage") && fileName != null ? fileName : part.fileName;
                    m.files.put(name, part.data.length);
                    break;
                default:
                    break;
            }
        }
        require(m.account, "消息账户不能为空");
        if (m.recipients.isEmpty()) {
            throw new Http.Failure(400, "接收人不能为空");
        }
        if (!endpoint.equals("Mail/sendFileMessage") && m.files.isEmpty()) {
            throw new Http.Failure(400, "发送文件不能为空");
        }
    }

    private static List<String> recipients(JSONArray users) {
        if (users == null || users.isEmpty()) {
            throw new Http.Failure(400, "接收人不能为空");
        }
        return users.toJavaList(String.class);
    }

    private static String require(String value, String message) {
        if (value == null || value.trim().isEmpty()) {
            throw new Http.Failure(400, message);
        }
        return value;
    }

    private void record(ReceivedMessage m) throws IOException {
        RECEIVED.add(m);
        log.info("received " + m);
        if (messagesFile != null) {
            synchronized (MixMsgNotifyApp.class) {
                Files.write(messagesFile, (m + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
        }
    }
}
