package dravedor.os.web.model;

/**
 * 域接口请求的基类
 */
public class Request {
}
