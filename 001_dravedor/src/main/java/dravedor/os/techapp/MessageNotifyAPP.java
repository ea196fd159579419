/*
 * Sends WeChat Work, DingTalk, email, Aliyun SMS, Aliyun voice and system notifications by making
 * HTTP POST calls to a message service on the master domain. Each nested channel class checks the
 * account, picks an endpoint path under the shared base URL and passes the payload to one of four
 * private sendHttpPost overloads. These overloads send either a JSON body or a multipart form with
 * text fields, a JSON user list and binary file parts. All of them share one static HttpClient and
 * the base URL, both built once in the static initializer, and add a per-request token. Any status
 * other than 200, and any transport IOException, is thrown to the caller as an ERPException.
 */
package dravedor.os.techapp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.security.UserSession;
import dravedor.os.domain.DomainInfo;
import dravedor.os.utils.DomainUtils;
import dravedor.os.utils.DravedorOSUtils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

/**
 * @Description: <p> 消息通知客户端，通过主域上的消息服务发送企业微信、钉钉、邮件、短信、语音及系统消息
 */
public class MessageNotifyAPP {

	/**
	 * A single client shared by every send in the process and never closed here; the timeouts set
	 * on it apply to all requests.
	 */
	private static CloseableHttpClient httpClient;
	/**
	 * Built once at class load, so later changes to the master domain's address or port are not
	 * picked up until the class is loaded again.
	 */
	private static String baseUrl;

	// 创建一个HttpClient，连接超时与读取超时均为5s
	static {
		// Both values are in milliseconds: a connect or socket read that goes past 5000 ms raises
		// an IOException, which the send methods wrap in an ERPException.
		RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout(5000).setConnectTimeout(5000).build();
		httpClient = HttpClientBuilder.create().setDefaultRequestConfig(requestConfig).build();

		// The port comes from the first two digits of the master domain port followed by "000", so
		// 18080 becomes "18000". A port with fewer than two digits makes substring throw, which
		// fails class initialization and makes every later use of the class fail too.
		DomainInfo info = DomainUtils.getMasterDomain();
		// 基本URL，端口取主域端口前两位再补"000"
		baseUrl = String.format("http://%s:%s/MIX/web/apps/dravedor.os.msgnotify", info.getIp(),
				String.valueOf(info.getPort()).substring(0, 2) + "000");

	}

	/**
	 * @Description:<p> 企业微信消息
	 */
	public static class Wechart {

		/**
		 * @Description: <p> 发送企业微信文本消息
		 * @param account
		 *            消息通知类型,消息通道账户
		 * @param content
		 *            消息正文
		 * @param users
		 *            接收人
		 */
		public static void sendTextMsg(String account, String content, List<String> users) {

			// StringUtils.isBlank treats null, "" and whitespace-only text alike, so a missing
			// account is rejected before any token is generated or any request is made; every
			// sender in this file runs this check first.
			if (StringUtils.isBlank(account)) {
				throw new ERPException("消息账户不能为空");
			}

			// Endpoints are baseUrl plus a channel prefix and an action, for example
			// ".../dravedor.os.msgnotify/WorkWeChat/sendTextMessage".
			String url = baseUrl + "/WorkWeChat/sendTextMessage";
			JSONObject obj = new JSONObject();
			obj.put("account", account);
			obj.put("content", content);
			// The list is serialized into a JSON array under "userList"; content and users are
			// passed through without checks, so validating them is left to the service.
			obj.put("userList", users);
			sendHttpPost(url, obj);
		}

		/**
		 * @Description:<p> 发送企业微信模板消息
		 * @param account
		 *            消息通知类型
		 * @param modelId
		 *            模板id
		 * @param params
		 *            模板参数
		 * @param users
		 *            接收人员
		 */
		public static void sendTemplateMsg(String account, String modelId, Map<String, Object> params,
				List<String> users) {

			if (StringUtils.isBlank(account)) {
				throw new ERPException("消息账户不能为空");
			}

			// The params map is serialized as a nested JSON object under "params" next to the
			// template id.
			String url = baseUrl + "/WorkWeChat/sendModelMessage";
			JSONObject obj = new JSONObject();
			obj.put("account", account);
			obj.put("modelId", modelId);
			obj.put("params", params);
			obj.put("userList", users);
			sendHttpPost(url, obj);
		}

		/**
		 * @Description: <p> 发送协同消息图片
		 * @param account
		 *            消息通知类型
		 * @param shortFileNames
		 *            图片列表
		 * @param users
		 *            发送目标
		 */
		public static void sendOSImageMsg(String account, List<String> shortFileNames, List<String> users) {

			if (StringUtils.isBlank(account)) {
				throw new ERPException("消息账户不能为空");
			}

			// Only file paths are sent here, not file bytes, so the paths must be ones the service
			// itself can resolve.
			String url = baseUrl + "/WorkWeChat/sendImagesMessage";
			JSONObject obj = new JSONObject();
			obj.put("account", account);
			// The body has the same shape as sendOSFileMsg; only the endpoint path decides whether
			// the paths are treated as images or as files.
			obj.put("filePaths", shortFileNames);
			obj.put("userList", users);
			sendHttpPost(url, obj);
		}

		/**
		 * 发送图片
		 *
		 * @param account
		 * @param fileName
		 * @param file
		 * @param users
		 */
		public static void sendImageMsg(String account, String fileName, byte[] file, List<String> users) {

			if (StringUtils.isBlank(account)) {
				throw new ERPException("消息账户不能为空");
			}

			String url = baseUrl + "/WorkWeChat/sendImage";
			// Serializing the list and parsing it back turns it into a JSONArray, which the
			// multipart overload writes out again as the "userList" JSON part.
			JSONArray obj = JSONArray.parseArray(JSON.toJSONString(users));
			// This uses the single-file multipart overload: the account and file name go as UTF-8
			// text fields and the bytes go as the "file" part.
			sendHttpPost(url, file, fileName, account, obj);
		}

		/**
		 * @Description: <p> 根据OS项目的文件路径来发送文件消息
		 * @param account
		 *            消息通知类型
		 * @param shortFileNames
		 *            文件路径集合
		 * @param users
		 *            接收人们
		 */
		public static void sendOSFileMsg(String account, List<String> shortFileNames, List<String> users) {

			if (StringUtils.isBlank(account)) {
				throw new ERPException("消息账户不能为空");
			}

			String url = baseUrl + "/WorkWeChat/sendFilesMessage";
			JSONObject obj = new JSONObject();
			obj.put("account", account);
			obj.put("filePaths", shortFileNames);
			obj.put("userList", users);
			sendHttpPost(url, obj);
		}

		/**
		 * 单文件
		 *
		 * @param account
		 * @param file
		 * @param fileName
		 * @param users
		 */
		public static void sendFileMsg(String account, byte[] file, String fileName, List<String> users) {
			// Wrapping one file in a one-entry map lets it share the multi-file path; that map is
			// never empty, so the empty check below passes even with a null name.
			Map<String, byte[]> file_map = new HashMap<String, byte[]>();
			file_map.put(fileName, file);
			sendFileMsg(account, file_map, users);
		}

		/**
		 * @Description: 发送多文件
		 * @param account
		 *            消息通知类型
		 * @param file_map
		 *            文件名 - 文件byte字节数组
		 * @param users
		 *            接收人
		 */
		public static void sendFileMsg(String account, Map<String, byte[]> file_map, List<String> users) {

			if (StringUtils.isBlank(account)) {
				throw new ERPException("消息账户不能为空");
			}

			// Runs after the account check, so a blank account is reported first; a null map would
			// fail here on isEmpty before any request is made.
			if (file_map.isEmpty()) {
				throw new ERPException("发送内容不允许为空");
			}

			String url = baseUrl + "/WorkWeChat/sendFiles";
			// The users are converted the same way as in sendImageMsg so the multipart overload
			// can write them as a JSON part.
			JSONArray obj = JSONArray.parseArray(JSON.toJSONString(users));
			sendHttpPost(url, file_map, account, obj);

		}

	}

	/**
	 * @Description:<p> 钉钉消息
	 */
	public static class DingTalk {

		/**
		 * @Description: <p> 发送钉钉文本消息
		 * @param account
		 *            消息通知类型,消息通道账户
		 * @param content
		 *            消息正文
		 * @param users
		 *            接收人
		 */
		public static void sendTextMsg(String account, String content, List<String> users) {

			// The DingTalk methods build the same bodies as their WeChat counterparts and differ
			// only in the "/DingTalk" path prefix.
			if (StringUtils.isBlank(account)) {
				throw new ERPException("消息账户不能为空");
			}

			String url = baseUrl + "/DingTalk/sendTextMessage";
			JSONObject obj = new JSONObject();
			obj.put("account", account);
			obj.put("content", content);
			obj.put("userList", users);
			sendHttpPost(url, obj);
		}

		/**
		 * @Description:<p> 发送钉钉模板消息
		 * @param account
		 *            消息通知类型
		 * @param modelId
		 *            模板id
		 * @param params
		 *            模板参数
		 * @param users
		 *            接收人员
		 */
		public static void sendTemplateMsg(String account, String modelId, Map<String, Object> params,
				List<String> users) {

			if (StringUtils.isBlank(account)) {
				throw new ERPException("消息账户不能为空");
			}

			String url = baseUrl + "/DingTalk/sendModelMessage";
			JSONObject obj = new JSONObject();
			obj.put("account", account);
			obj.put("modelId", modelId);
			obj.put("params", params);
			obj.put("userList", users);
			sendHttpPost(url, obj);
		}

		/**
		 * @Description: <p> 发送协同消息图片
		 * @param account
		 *            消息通知类型
		 * @param shortFileNames
		 *            图片列表
		 * @param users
		 *            发送目标
		 */
		public static void sendOSImageMsg(String account, List<String> shortFileNames, List<String> users) {

			if (StringUtils.isBlank(account)) {
				throw new ERPException("消息账户不能为空");
			}

			String url = baseUrl + "/DingTalk/sendImagesMessage";
			JSONObject obj = new JSONObject();
			obj.put("account", account);
			obj.put("filePaths", shortFileNames);
			obj.put("userList", users);
			sendHttpPost(url, obj);
		}

		/**
		 * 发送图片
		 *
		 * @param account
		 * @param file
		 * @param fileName
		 * @param users
		 */
		public static void sendImageMsg(String account, byte[] file, String fileName, List<String> users) {

			// The argument order is account, file, fileName here, while the WeChat sendImageMsg
			// takes fileName before file; callers switching channels must reorder them.
			if (StringUtils.isBlank(account)) {
				throw new ERPException("消息账户不能为空");
			}

			String url = baseUrl + "/DingTalk/sendImage";
			JSONArray obj = JSONArray.parseArray(JSON.toJSONString(users));
			sendHttpPost(url, file, fileName, account, obj);

		}

		/**
		 * @Description: <p> 根据OS项目的文件路径来发送文件消息
		 * @param account
		 *            消息通知类型
		 * @param shortFileNames
		 *            文件路径集合
		 * @param users
		 *            接收人们
		 */
		public static void sendOSFileMsg(String account, List<String> shortFileNames, List<String> users) {

			if (StringUtils.isBlank(account)) {
				throw new ERPException("消息账户不能为空");
			}

			String url = baseUrl + "/DingTalk/sendFilesMessage";
			JSONObject obj = new JSONObject();
			obj.put("account", account);
			obj.put("filePaths", shortFileNames);
			obj.put("userList", users);
			sendHttpPost(url, obj);
		}

		/**
		 * 单文件
		 *
		 * @param account
		 * @param fileName
		 * @param file
		 * @param users
		 */
		public static void sendFileMsg(String account, String fileName, byte[] file, List<String> users) {
			// This takes fileName before file, the reverse of the WeChat single-file sendFileMsg.
			Map<String, byte[]> file_map = new HashMap<String, byte[]>();
			file_map.put(fileName, file);
			sendFileMsg(account, file_map, users);
		}

		/**
		 * @Description: <p> 多文件
		 * @param account
		 *            消息通知类型
		 * @param file_map
		 *            文件名 - 文件byte字节数组
		 * @param users
		 *            接收人
		 */
		public static void sendFileMsg(String account, Map<String, byte[]> file_map, List<String> users) {

			if (StringUtils.isBlank(account)) {
				throw new ERPException("消息账户不能为空");
			}

			// An empty map is rejected before any request is made, as on the WeChat side, with its
			// own message text.
			if (file_map.isEmpty()) {
				throw new ERPException("发送文件不能为空");
			}

			String url = baseUrl + "/DingTalk/sendFiles";
			JSONArray obj = JSONArray.parseArray(JSON.toJSONString(users));
			sendHttpPost(url, file_map, account, obj);
		}

	}

	/**
	 * @Description:<p> 邮件消息
	 */
	public static class Email {

		/**
		 * @Description: <p> 邮件
		 * @param account
		 *            消息通知类型
		 * @param title
		 *            邮件标题
		 * @param content
		 *            邮件内容
		 * @param file_map
		 *            邮件附件,以map形式<filename, byte[]>
		 * @param users
		 *            收件人
		 * @param ccUsers
		 *            抄送人
		 */
		public static void sendEmail(String account, String title, String content, Map<String, byte[]> file_map,
				List<String> users, List<String> ccUsers) {

			if (StringUtils.isBlank(account)) {
				throw new ERPException("消息账户不能为空");
			}

			// Email always goes as multipart, even with no attachments: an empty file_map adds no
			// file parts, but the map must not be null because its entries are iterated.
			String url = baseUrl + "/Mail/sendFileMessage";
			JSONArray obj = JSONArray.parseArray(JSON.toJSONString(users));
			// The cc list is converted the same way as the recipients and sent as its own
			// "ccUserList" JSON part.
			JSONArray ccObj = JSONArray.parseArray(JSON.toJSONString(ccUsers));
			sendHttpPost(url, file_map, title, content, account, obj, ccObj);

		}
	}

	/**
	 * @Description:<p> 阿里云短信
	 */
	public static class ShortMsg {

		/**
		 * @param account
		 *            消息账户
		 * @param templateParams
		 *            模板参数 key 为模板中的占位符，value 为需要填充的字符串； <br/>
		 *            样例 <br/>
		 *            {"code":"1234","product":"dysms"}
		 * @param users
		 *            目标用户
		 */
		public static void sendAliyunShortMsg(String account, Map<String, Object> templateParams, List<String> users) {

			if (StringUtils.isBlank(account)) {
				throw new ERPException("消息账户不能为空");
			}

			// templateParams is sent as a nested JSON object whose keys match the template
			// placeholders, for example {"code":"1234"}.
			String url = baseUrl + "/AliMessage/sendTextMessage";
			JSONObject obj = new JSONObject();
			obj.put("account", account);
			obj.put("templateParams", templateParams);
			obj.put("userList", users);
			sendHttpPost(url, obj);
		}

	}

	/**
	 * @Description:<p> 阿里云语音消息
	 */
	public static class VoiceMsg {

		/**
		 * @Description: <p> 阿里云语音
		 * @param account
		 *            消息账户
		 * @param templateParams
		 *            模板变量
		 * @param users
		 *            目标用户
		 */
		public static void sendAliyunVoiceMsg(String account, Map<String, Object> templateParams, List<String> users) {

			if (StringUtils.isBlank(account)) {
				throw new ERPException("消息账户不能为空");
			}

			// The body has the same shape as the SMS request; only the "/AliVMS" path tells the
			// service to place a voice call.
			String url = baseUrl + "/AliVMS/sendTextMessage";
			JSONObject obj = new JSONObject();
			obj.put("account", account);
			obj.put("templateParams", templateParams);
			obj.put("userList", users);
			sendHttpPost(url, obj);
		}

	}

	/**
	 * @Description:<p> 系统消息
	 */
	public static class ChatTools {

		/**
		 * @Description: <p> 发送系统消息
		 * @param account
		 *            消息账户
		 * @param title
		 *            消息标题
		 * @param content
		 *            消息内容
		 * @param users
		 *            目标用户
		 */
		public static void sendMsg(String account, String title, String content, List<String> users) {

			if (StringUtils.isBlank(account)) {
				throw new ERPException("消息账户不能为空");
			}

			// The system message is the only JSON sender with a title, which goes next to the
			// content.
			String url = baseUrl + "/SysMessage/sendMessage";
			JSONObject obj = new JSONObject();
			obj.put("account", account);
			obj.put("title", title);
			obj.put("content", content);
			obj.put("userList", users);
			sendHttpPost(url, obj);
		}

	}

	/**
	 * 以JSON请求体发送消息
	 *
	 * @param url
	 * @param obj
	 */
	private static void sendHttpPost(String url, JSONObject obj) {

		// The response is declared outside the try so that the finally block can close it on
		// success, on an error status and on IOException alike.
		CloseableHttpResponse response = null;
		try {
			// HttpPost对象设置参数
			HttpPost httpPost = new HttpPost(url);
			// This is the only overload that sets the content type by hand; the multipart
			// overloads leave it to the entity, which adds its own boundary.
			httpPost.addHeader("content-type", "application/json");
			// A token is generated per request from the current session's user id, so these
			// methods run where UserSession.current() gives the sending user.
			httpPost.addHeader("token", DravedorOSUtils.generateToken(UserSession.current().getUserId()));
			// The charset is given explicitly so that non-ASCII message text reaches the service
			// as UTF-8.
			httpPost.setEntity(new StringEntity(obj.toJSONString(), "utf-8"));

			// Post请求
			response = httpClient.execute(httpPost);
			// 获取响应消息
			HttpEntity entity = response.getEntity();
			// A status other than 200 reaches the caller as an ERPException with the server message,
			// as does an IOException from the transport.
			if (response.getStatusLine().getStatusCode() != 200) {
				if (entity != null) {
					// The response body is read only on this error path, to put the server message
					// into the exception.
					throw new ERPException(String.format("消息服务网络请求错误：url=%s，code=%s，message=%s", url,
							response.getStatusLine().getStatusCode(), EntityUtils.toString(entity)));
				} else {
					throw new ERPException(String.format("消息服务网络请求错误：url=%s， code=%s", url, response.getStatusLine().getStatusCode()));
				}
			}

		} catch (IOException e) {
			// This also catches an IOException thrown by EntityUtils.toString while reading an
			// error body, so that case is reported as a communication error rather than a status
			// error.
			throw new ERPException("消息发送网络通信错误：" + url, e);
		} finally {
			// Closing releases the connection back to the shared client; an IOException from close
			// is ignored, so it never replaces a result or exception already reached.
			if (response != null) {
				try {
					response.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * @Description:<p> 图片消息
	 * @param url
	 * @param uploadFile
	 * @param fileName
	 * @param robotName
	 *            消息账户
	 * @param users
	 */
	private static void sendHttpPost(String url, byte[] uploadFile, String fileName, String robotName,
			JSONArray users) {
		CloseableHttpResponse response = null;
		try {
			HttpPost httpPost = new HttpPost(url);
			// No content-type header is added here, so the one from the multipart entity, with its
			// boundary, is used.
			httpPost.addHeader("token", DravedorOSUtils.generateToken(UserSession.current().getUserId()));

			// MultipartEntityBuilder管理一组multipart/form形式的实体
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			// 设置字符集
			ContentType contentType = ContentType.create("text/plain", Charset.forName("UTF-8"));
			// 上传普通表单参数
			builder.addTextBody("account", robotName, contentType);
			// 文件名，防止乱码
			builder.addTextBody("fileName", fileName, contentType);
			// The user list is sent as a JSON-typed part, not as a text field, so the service
			// receives an array.
			builder.addPart("userList", new StringBody(users.toJSONString(), ContentType.APPLICATION_JSON));
			// The bytes go in a single "file" part with the caller's name as its filename; this
			// builder keeps the default strict mode, which is why the name is also sent as the
			// UTF-8 text field above.
			builder.addBinaryBody("file", uploadFile, ContentType.DEFAULT_BINARY, fileName);
			HttpEntity multipart = builder.build();
			httpPost.setEntity(multipart);

			// Post请求
			response = httpClient.execute(httpPost);
			// 获取响应消息
			HttpEntity entity = response.getEntity();
			// Only exactly 200 counts as success; other 2xx codes such as 204 are also thrown as
			// errors.
			if (response.getStatusLine().getStatusCode() != 200) {
				if (entity != null) {
					throw new ERPException(String.format("消息服务网络请求错误：url=%s，code=%s，message=%s", url,
							response.getStatusLine().getStatusCode(), EntityUtils.toString(entity)));
				} else {
					throw new ERPException(String.format("消息服务网络请求错误：url=%s， code=%s", url, response.getStatusLine().getStatusCode()));
				}
			}
		} catch (IOException e) {
			throw new ERPException("消息发送网络通信错误：" + url, e);
		} finally {
			if (response != null) {
				try {
					response.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 *
	 * @param url
	 * @param files
	 * @param account
	 * @param users
	 */
	private static void sendHttpPost(String url, Map<String, byte[]> files, String account, JSONArray users) {
		CloseableHttpResponse response = null;
		try {
			HttpPost httpPost = new HttpPost(url);
			httpPost.addHeader("token", DravedorOSUtils.generateToken(UserSession.current().getUserId()));
			// MultipartEntityBuilder管理一组multipart/form形式的实体
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			// RFC6532 mode writes part headers as UTF-8, so non-ASCII file names survive in the
			// filename of each file part.
			builder.setMode(HttpMultipartMode.RFC6532);

			// 设置字符集
			ContentType contentType = ContentType.create("text/plain", Charset.forName("UTF-8"));
			// 上传普通表单参数
			builder.addTextBody("account", account, contentType);
			// The account and user list are the only form fields; unlike the image overload, no
			// separate fileName field is sent, because each file part carries its own name.
			builder.addPart("userList", new StringBody(users.toJSONString(), ContentType.APPLICATION_JSON));

			// Each entry becomes another part under the same field name "files", in the map's
			// iteration order; a HashMap from the single-file wrappers has no defined order.
			for (Map.Entry<String, byte[]> e : files.entrySet()) {
				String file_name = e.getKey();
				byte[] file = e.getValue();
				builder.addBinaryBody("files", file, ContentType.DEFAULT_BINARY, file_name);
			}

			HttpEntity multipart = builder.build();
			httpPost.setEntity(multipart);

			// Post请求
			response = httpClient.execute(httpPost);
			// 获取响应消息
			HttpEntity entity = response.getEntity();
			if (response.getStatusLine().getStatusCode() != 200) {
				if (entity != null) {
					throw new ERPException(String.format("消息服务网络请求错误：url=%s，code=%s，message=%s", url,
							response.getStatusLine().getStatusCode(), EntityUtils.toString(entity)));
				} else {
					throw new ERPException(String.format("消息服务网络请求错误：url=%s， code=%s", url, response.getStatusLine().getStatusCode()));
				}
			}
		} catch (IOException e) {
			throw new ERPException("消息发送网络通信错误：" + url, e);
		} finally {
			if (response != null) {
				try {
					response.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 *
	 * @param url
	 * @param files
	 * @param title
	 * @param content
	 * @param account
	 * @param users
	 *            目标用户
	 * @param cc_users
	 *            抄送用户
	 */
	private static void sendHttpPost(String url, Map<String, byte[]> files, String title, String content,
			String account, JSONArray users, JSONArray cc_users) {
		CloseableHttpResponse response = null;
		try {
			HttpPost httpPost = new HttpPost(url);
			httpPost.addHeader("token", DravedorOSUtils.generateToken(UserSession.current().getUserId()));
			// MultipartEntityBuilder管理一组multipart/form形式的实体
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			// The mode is set to RFC6532 for the same reason as in the multi-file overload, so
			// UTF-8 attachment names are kept.
			builder.setMode(HttpMultipartMode.RFC6532);

			// 设置字符集
			ContentType contentType = ContentType.create("text/plain", Charset.forName("UTF-8"));
			// 上传普通表单参数
			builder.addTextBody("title", title, contentType);
			// The title, content and account are sent as UTF-8 text parts; a null title or content
			// is passed to addTextBody unchecked.
			builder.addTextBody("content", content, contentType);
			builder.addTextBody("account", account, contentType);
			builder.addPart("userList", new StringBody(users.toJSONString(), ContentType.APPLICATION_JSON));
			// Both recipient arrays must be non-null, since toJSONString is called on each of
			// them.
			builder.addPart("ccUserList", new StringBody(cc_users.toJSONString(), ContentType.APPLICATION_JSON));

			// Attachments are added as repeated "files" parts; an empty map simply produces a mail
			// without attachments.
			for (Map.Entry<String, byte[]> e : files.entrySet()) {
				String file_name = e.getKey();
				byte[] file = e.getValue();
				builder.addBinaryBody("files", file, ContentType.DEFAULT_BINARY, file_name);
			}

			HttpEntity multipart = builder.build();
			httpPost.setEntity(multipart);

			// Post请求
			response = httpClient.execute(httpPost);
			// 获取响应消息
			HttpEntity entity = response.getEntity();
			// The status handling is the same as in the other overloads: a non-200 reply becomes
			// an ERPException, with the response body included when one is present.
			if (response.getStatusLine().getStatusCode() != 200) {
				if (entity != null) {
					throw new ERPException(String.format("消息服务网络请求错误：url=%s，code=%s，message=%s", url,
							response.getStatusLine().getStatusCode(), EntityUtils.toString(entity)));
				} else {
					throw new ERPException(String.format("消息服务网络请求错误：url=%s， code=%s", url, response.getStatusLine().getStatusCode()));
				}
			}
		} catch (IOException e) {
			throw new ERPException("消息发送网络通信错误：" + url, e);
		} finally {
			if (response != null) {
				try {
					response.close();
				} catch (IOException e) {
				}
			}
		}
	}

}
