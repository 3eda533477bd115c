/*
 * Checks ImageUtils on generated images in a temporary directory. Scaling a 40x20 image into a
 * 10x10 box keeps the ratio as 10x5 when asked and stretches it to 10x10 otherwise. A missing or
 * non-image file becomes a BusinessException with an error code.
 */
package cn.com.velvirio.common.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import cn.com.velvirio.common.exception.BusinessException;

public class ImageUtilsTest {

	@TempDir
	File dir;

	@Test
	public void scalesToFitTarget() throws Exception {
		File source = new File(dir, "source.png");
		// A blank RGB image is enough, since only the dimensions are checked.
		ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", source);
		File kept = new File(dir, "kept.png");
		File stretched = new File(dir, "stretched.png");

		ImageUtils.scale(source, kept, 10, 10, true, 0.8f);
		ImageUtils.scale(source, stretched, 10, 10, false, 0.8f);

		assertArrayEquals(new int[] { 40, 20 }, ImageUtils.getSize(source));
		// Keeping the ratio, the factor 10/40 = 0.25 applied to both sides turns 40x20 into 10x5.
		assertArrayEquals(new int[] { 10, 5 }, ImageUtils.getSize(kept));
		assertArrayEquals(new int[] { 10, 10 }, ImageUtils.getSize(stretched));
	}

	@Test
	public void unreadableFileIsBusinessException() throws Exception {
		File missing = new File(dir, "missing.png");
		File text = Files.write(new File(dir, "text.png").toPath(), "no image".getBytes()).toFile();

		// getSize reports 1202 for both a missing and an undecodable file, while scale on a
		// missing source reports 1000.
		assertEquals(1202, assertThrows(BusinessException.class, () -> ImageUtils.getSize(missing)).getCode());
		assertEquals(1202, assertThrows(BusinessException.class, () -> ImageUtils.getSize(text)).getCode());
		assertEquals(1000, assertThrows(BusinessException.class,
				() -> ImageUtils.scale(missing, new File(dir, "t.png"), 10, 10, true, 1f)).getCode());
	}
}
