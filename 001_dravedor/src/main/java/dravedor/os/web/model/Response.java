/*
 * Base response holding an errcode and an errmsg. success sets errcode 200 and leaves errmsg null,
 * while a fresh instance has errcode 0.
 */
package dravedor.os.web.model;

/**
 * 接口响应：errcode 200为成功
 */
public class Response {
    private int errcode;
    private String errmsg;

    public static Response success() {
        Response response = new Response();
        response.setErrcode(200);
        return response;
    }

    public int getErrcode() {
        return errcode;
    }

    public void setErrcode(int errcode) {
        this.errcode = errcode;
    }

    public String getErrmsg() {
        return errmsg;
    }

    public void setErrmsg(String errmsg) {
        this.errmsg = errmsg;
    }
}
