/*
 * Generic response envelope with a numeric code, a message and a payload. ok leaves code at the
 * int default of 0, while error sets code -1 with a message and no data.
 */
package dravedor.os.web.model;

/**
 * 域接口响应：code 0为成功
 */
public class DomainResponse<T> {
    private int code;
    private String message;
    private T data;

    public static <T> DomainResponse<T> ok() {
        // Delegates with null data, so the result has code 0, no message and no payload.
        return ok(null);
    }

    public static <T> DomainResponse<T> ok(T data) {
        DomainResponse<T> response = new DomainResponse<>();
        response.setData(data);
        return response;
    }

    public static <T> DomainResponse<T> error(String message) {
        DomainResponse<T> response = new DomainResponse<>();
        // -1 is the only failure code these factories produce.
        response.setCode(-1);
        response.setMessage(message);
        return response;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
