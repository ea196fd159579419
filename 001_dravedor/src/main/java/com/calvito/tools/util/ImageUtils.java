/*
 * Decodes image bytes, rescales them to an exact width and height, and re-encodes the result as
 * PNG.
 */
package com.calvito.tools.util;

import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * 图片处理工具类
 */
public class ImageUtils {

	/**
	 * 缩放图片并输出为PNG
	 */
	public static byte[] zoomToPNGImage(byte[] sourceImge, int width, int height) throws IOException {
		// ImageIO.read returns null when no reader recognizes the bytes, and the next line then
		// throws NullPointerException.
		BufferedImage bufferedImage = ImageIO.read(new ByteArrayInputStream(sourceImge));
		// The axes scale independently, so aspect ratio is not kept. For example, 200x100 scaled
		// to 100x100 gives rates 0.5 and 1.0.
		double widthRate = (width * 1.0) / bufferedImage.getWidth();
		double heightRate = (height * 1.0) / bufferedImage.getHeight();
		AffineTransformOp affineTransformOp = new AffineTransformOp(AffineTransform.getScaleInstance(widthRate, heightRate), null);
		BufferedImage targetImage = affineTransformOp.filter(bufferedImage, null);

		ByteArrayOutputStream imageOutputStream = new ByteArrayOutputStream();
		ImageIO.write(targetImage, "PNG", imageOutputStream);

		return imageOutputStream.toByteArray();
	}
}
