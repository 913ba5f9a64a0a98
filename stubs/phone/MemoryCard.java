/*
 * Stand-in for a phone's memory card with photos on it. MicroEmulator's JSR-75 file system (microemu-jsr-75,
 * started with --impl org.microemu.cldc.file.FileSystem) shows the folders of <user.home>/.microemulator/filesystem
 * as the phone's roots (c/, e/). The build (pom.xml, phase compile) runs this with that folder: it puts two
 * photos in c/Pictures/, generated JPEGs, made once and never overwritten.
 */
package phone;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public final class MemoryCard {
	private MemoryCard() {
	}

	public static void main(String[] args) throws IOException {
		File pictures = new File(args[0], "c/Pictures");
		new File(args[0], "e").mkdirs();
		if (!pictures.isDirectory() && !pictures.mkdirs())
			throw new IOException("cannot make " + pictures);
		photo(new File(pictures, "beach.jpg"), new Color(0x3d7fd6), new Color(0xe8cf8f), new Color(0xffd21f));
		photo(new File(pictures, "night.jpg"), new Color(0x0b1030), new Color(0x23301f), new Color(0xf2f2e6));
	}

	/** A landscape 176x144: the sky, the ground, a sun or moon. */
	private static void photo(File file, Color sky, Color ground, Color sun) throws IOException {
		if (file.exists())
			return;
		BufferedImage picture = new BufferedImage(176, 144, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = picture.createGraphics();
		g.setPaint(new GradientPaint(0, 0, sky, 0, 96, sky.brighter().brighter()));
		g.fillRect(0, 0, 176, 96);
		g.setColor(sun);
		g.fillOval(116, 18, 30, 30);
		g.setPaint(new GradientPaint(0, 96, ground, 0, 144, ground.darker()));
		g.fillRect(0, 96, 176, 48);
		g.dispose();
		if (!ImageIO.write(picture, "jpg", file))
			throw new IOException("no JPEG writer");
	}
}
