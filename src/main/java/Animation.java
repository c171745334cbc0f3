import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * A strip of square frames side by side, one per heading
 */
public class Animation {
	Image image;
	int frameSize;
	int frames;
	int frame;

	Animation(Image image) {
		this.image = image;
		frameSize = image.getHeight();
		// A strip narrower than its height still counts as one frame; a strip 2.5 frames wide
		// gives 2, and the leftover pixels are never shown.
		frames = Math.max(1, image.getWidth() / frameSize);
	}

	/*
	 * Loads slot i from image view.frameIndexTable[i]; loadSprite hands over an image already loaded
	 */
	static Animation load(GameView view, int i) throws IOException {
		return new Animation(view.loadSprite(view.frameIndexTable[i]));
	}

	public int frameCount() {
		return frames;
	}

	public void setFrame(int n) {
		// Any count wraps. With 4 frames, setFrame(9) shows frame 1.
		frame = n % frames;
	}

	/*
	 * The current frame centred on x, y
	 */
	public void draw(Graphics g, int x, int y) {
		// Frame k starts k * frameSize pixels in: with 16-pixel frames, frame 2 starts at x 32.
		g.drawRegion(image, frame * frameSize, 0, frameSize, frameSize, 0, x, y, Graphics.HCENTER | Graphics.VCENTER);
	}

	public int getWidth() {
		return frameSize;
	}

	public int getHeight() {
		return frameSize;
	}

	public Image getImage(int n) {
		return image;
	}
}
