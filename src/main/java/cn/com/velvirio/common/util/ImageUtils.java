package cn.com.velvirio.common.util;

import cn.com.velvirio.common.exception.BusinessException;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import net.coobird.thumbnailator.Thumbnails;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageUtils {
	private static final Logger log = LoggerFactory.getLogger(ImageUtils.class);
	/**
	 * 图片缩方法
	 * @title scale
	 * @param source
	 * @param target
	 * @param width
	 * @param height
	 * @param aspectRatio
	 * @param quality
	 * @throws BusinessException
	 */
	public static void scale(File source, File target, int width, int height, boolean aspectRatio, float quality)
			throws BusinessException {
		try {
			// With aspectRatio true, the result fits inside width x height rather than filling it.
			// Thumbnailator expects quality between 0 and 1.
			Thumbnails.of(source).size(width, height).keepAspectRatio(aspectRatio).outputQuality(quality).toFile(target);
		} catch (IOException e) {
			log.error("图片缩放出错：" + e.getMessage(), e);
			// Only IOException is mapped to code 1000. Runtime exceptions from Thumbnailator pass
			// through unchanged.
			throw new BusinessException(1000, "图片缩放出错!");
		}
	}

	/**
	 * Returns {width, height} in pixels. A read failure, or a file that is no image, becomes a
	 * BusinessException with code 1202.
	 */
	public static int[] getSize(File img) throws BusinessException {
		BufferedImage image = null;
		try {
			image = ImageIO.read(img);
			// A file in no format that ImageIO can decode gives null.
			if (image == null) {
				throw new IOException("Unsupported image format: " + img);
			}
		} catch (IOException e) {
			log.error("图片读取出错：" + e.getMessage(), e);
			throw new BusinessException(1202, "图片读取出错!");
		}
		return new int[] { image.getWidth(), image.getHeight() };
	}
}
